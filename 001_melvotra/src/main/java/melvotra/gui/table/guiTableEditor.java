package melvotra.gui.table;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import melvotra.gui.CmdButton;
import melvotra.gui.guiPanel;

/**
 * A guiTable in a scroll pane, with its row numbers and, for a table that takes new rows, buttons
 * to insert, remove and move rows.
 * <p>
 * Options (guiTable's flags): SHOW_ROW_HEADERS shows the row numbers; CAN_ADD_ROW shows the row
 * buttons.
 */
public class guiTableEditor extends guiPanel
{
	private static final long serialVersionUID = 1L;

	private final guiTable d_table;

	public guiTableEditor(guiTable table)
	{
		this(table, 0);
	}

	public guiTableEditor(guiTable table, int options)
	{
		super(new BorderLayout(0, 4));
		d_table = table;
		JScrollPane sp = new JScrollPane(table);
		// The row numbers come from the table itself.
		if ((options & guiTable.SHOW_ROW_HEADERS) != 0)
			sp.setRowHeaderView(table.getRowHeader());
		add(sp, BorderLayout.CENTER);
		// Both the option and the table must allow new rows for the buttons to show.
		if ((options & guiTable.CAN_ADD_ROW) != 0 && table.canAddRow())
		{
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			buttons.add(new CmdButton(table.getInsertRowCommand()));
			buttons.add(new CmdButton(table.getRemoveRowCommand()));
			buttons.add(new CmdButton(table.getMoveRowUpCommand()));
			buttons.add(new CmdButton(table.getMoveRowDownCommand()));
			add(buttons, BorderLayout.SOUTH);
		}
	}

	public guiTable getTable()
	{
		return d_table;
	}

	@Override
	public boolean isModified()
	{
		// A change in the table counts even when the panel itself is unchanged.
		return super.isModified() || d_table.isModified();
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		// Only the table is checked.
		return d_table.validateData(showWarn, allowModify);
	}
}
