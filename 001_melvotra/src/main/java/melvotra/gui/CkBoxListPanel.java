package melvotra.gui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A scrolling list of check boxes, one an item. Observers hear each check (EvtMessage type
 * CHECKED) and uncheck (type UNCHECKED) the user makes, with the row.
 */
@SuppressWarnings("deprecation")
public class CkBoxListPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** The message of a check (type 0) or uncheck (type 1) of a row. */
	public static class EvtMessage
	{
		public static final int CHECKED = 0, UNCHECKED = 1;

		public final int type;
		public final int row;

		public EvtMessage(int type, int row)
		{
			this.type = type;
			this.row = row;
		}
	}

	private final Comm d_comm = new Comm();
	private final JPanel d_boxes = new JPanel();
	private final List<JCheckBox> d_items = new ArrayList<>();

	public CkBoxListPanel()
	{
		super(new BorderLayout());
		d_boxes.setLayout(new BoxLayout(d_boxes, BoxLayout.Y_AXIS));
		JPanel top = new JPanel(new BorderLayout());
		// At NORTH of a border layout the boxes keep their preferred height at the top of the
		// scroll pane instead of being stretched.
		top.add(d_boxes, BorderLayout.NORTH);
		add(new JScrollPane(top), BorderLayout.CENTER);
	}

	public void addObserver(Observer o)
	{
		d_comm.addObserver(o);
	}

	public void removeObserver(Observer o)
	{
		d_comm.deleteObserver(o);
	}

	/** Replaces the items (none checked). */
	public void setItems(Object[] items)
	{
		// The old boxes go with their listeners, and row numbers start again at 0.
		d_boxes.removeAll();
		d_items.clear();
		for (int i = 0; i < items.length; i++)
		{
			final int row = i;
			JCheckBox cb = new JCheckBox(String.valueOf(items[i]));
			// Action events come only from user clicks, not from JCheckBox.setSelected, so a
			// change made through setSelected(row, ...) is told once, by that method.
			cb.addActionListener(e -> d_comm.touch(
				new EvtMessage(cb.isSelected() ? EvtMessage.CHECKED : EvtMessage.UNCHECKED, row)));
			d_items.add(cb);
			d_boxes.add(cb);
		}
		revalidate();
		repaint();
	}

	public int getItemCount()
	{
		return d_items.size();
	}

	/** Whether the row is checked; false for a row the list does not hold (yet). */
	public boolean isSelected(int row)
	{
		// A row outside the list gives false instead of throwing.
		return row >= 0 && row < d_items.size() && d_items.get(row).isSelected();
	}

	/** Checks or unchecks a row, telling the observers when it changes. */
	public void setSelected(int row, boolean selected)
	{
		// Unlike isSelected, a row the list does not hold throws IndexOutOfBoundsException.
		JCheckBox cb = d_items.get(row);
		// No notice when nothing changes, so setSelectedAll reports only the rows it actually
		// flips.
		if (cb.isSelected() == selected)
			return;
		cb.setSelected(selected);
		d_comm.touch(new EvtMessage(selected ? EvtMessage.CHECKED : EvtMessage.UNCHECKED, row));
	}

	public void setSelectedAll(boolean selected)
	{
		// Each changed row sends its own notice; there is no single message for the whole list.
		for (int i = 0; i < d_items.size(); i++)
			setSelected(i, selected);
	}
}
