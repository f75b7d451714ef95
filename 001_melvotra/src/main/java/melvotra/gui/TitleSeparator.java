/*
 * Panel on a GridBagLayout that draws a bold title in column 0 at its natural width and a
 * separator in column 1. The separator has all the horizontal weight, so it stretches to the right
 * edge. The enabled state reaches both children, and the tooltip reaches the label.
 */
package melvotra.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A section title of a form: the title text followed by a line to the right edge.
 */
public class TitleSeparator extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final JLabel d_label;
	private final JSeparator d_separator;

	public TitleSeparator(String title)
	{
		super(new GridBagLayout());
		d_label = new JLabel(title);
		d_label.setFont(d_label.getFont().deriveFont(java.awt.Font.BOLD));
		d_separator = new JSeparator();
		// Weight 0 keeps the label at its preferred size, with a 4-pixel gap before the line.
		add(d_label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 4), 0, 0));
		add(d_separator, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	public String getTitle()
	{
		return d_label.getText();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// JPanel.setEnabled does not pass the state on to children, so the label and the line are
		// set here to dim with the panel.
		d_label.setEnabled(enabled);
		d_separator.setEnabled(enabled);
	}

	@Override
	public void setToolTipText(String text)
	{
		super.setToolTipText(text);
		// The label covers part of the panel, so it gets the same tooltip as the panel.
		d_label.setToolTipText(text);
	}
}
