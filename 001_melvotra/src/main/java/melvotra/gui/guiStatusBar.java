package melvotra.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * The status bar at the bottom of a view: the status message first, then further panes (each
 * with a horizontal weight) that can be shown and hidden by index (the message is pane 0).
 */
public class guiStatusBar extends JPanel
{
	private static final long serialVersionUID = 1L;

	public static final Border BEVEL_BORDER = BorderFactory.createLoweredBevelBorder();
	public static final Border ETCHED_BORDER = BorderFactory.createEtchedBorder();

	/**
	 * d_panes and d_weights run in parallel: the weight of a pane has the pane's index.
	 */
	private final List<Component> d_panes = new ArrayList<>();
	private final List<Double> d_weights = new ArrayList<>();
	private Border d_labelBorder = ETCHED_BORDER;

	public guiStatusBar()
	{
		super(new GridBagLayout());
	}

	/** The border given to each pane. */
	public void setLabelBorder(Border border)
	{
		d_labelBorder = border;
		for (Component c : d_panes)
			if (c instanceof JComponent)
				((JComponent) c).setBorder(border);
	}

	/** Puts the message in the first pane, taking the free width. */
	public void setStatusMessage(guiStatusMessage message)
	{
		// The first message becomes pane 0 with weight 1.0; a later one replaces pane 0 and keeps
		// its weight.
		if (d_panes.isEmpty())
			addPane(message, 1.0);
		else
		{
			d_panes.set(0, message);
			relayout();
		}
	}

	/** Adds a pane at the end; returns its index. */
	public int addPane(Component c, double weight)
	{
		if (c instanceof JComponent)
			((JComponent) c).setBorder(d_labelBorder);
		d_panes.add(c);
		d_weights.add(weight);
		relayout();
		return d_panes.size() - 1;
	}

	/** Adds a pane after the message (before the others); returns its index. */
	public int addNextPane(Component c, double weight)
	{
		if (c instanceof JComponent)
			((JComponent) c).setBorder(d_labelBorder);
		// Index 1, or 0 on an empty bar; every later pane moves up one, so indexes returned before
		// no longer match.
		int ix = Math.min(1, d_panes.size());
		d_panes.add(ix, c);
		d_weights.add(ix, weight);
		relayout();
		return ix;
	}

	public Component getPane(int index)
	{
		return d_panes.get(index);
	}

	public void removePane(int index)
	{
		// Every later pane moves down one index.
		d_panes.remove(index);
		d_weights.remove(index);
		relayout();
	}

	public void togglePane(int index, boolean visible)
	{
		d_panes.get(index).setVisible(visible);
		// A hidden pane keeps its place and index, so no relayout is needed.
		revalidate();
	}

	private void relayout()
	{
		// Everything is added again, so each pane's grid column equals its list index.
		removeAll();
		for (int i = 0; i < d_panes.size(); i++)
		{
			GridBagConstraints gc = new GridBagConstraints(i, 0, 1, 1, d_weights.get(i), 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, i == 0 ? 0 : 2, 1, 0), 0, 0);
			add(d_panes.get(i), gc);
		}
		revalidate();
		repaint();
	}
}
