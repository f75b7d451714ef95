/*
 * Shows a numbered column beside a guiTable, with no rows of its own: its model asks the guiTable
 * for the row count and the add-row test on every call. It copies the table's row height once, at
 * construction. It revalidates and repaints whenever the table's model fires an event. Its cells
 * are painted like header cells and cannot take the focus or be selected.
 */
package melvotra.gui.table;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The row numbers shown beside a guiTable (1, 2, ...; "*" for its add row): a one-column table
 * with the same rows, whose heights guiTable keeps equal to its own.
 */
public class guiRowHeader extends JTable
{
	private static final long serialVersionUID = 1L;

	private final guiTable d_table;

	public guiRowHeader(guiTable table)
	{
		d_table = table;
		setModel(new AbstractTableModel()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount()
			{
				return d_table.getRowCount();
			}

			@Override
			public int getColumnCount()
			{
				return 1;
			}

			@Override
			public Object getValueAt(int row, int col)
			{
				// Numbers start at 1, so row 0 shows "1"; the table's add row shows "*" in place
				// of a number.
				return d_table.isAddRow(row) ? "*" : Integer.toString(row + 1);
			}
		});
		setFocusable(false);
		setRowSelectionAllowed(false);
		setRowHeight(table.getRowHeight());
		setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
				boolean hasFocus, int row, int column)
			{
				// Passing false for selection and focus keeps the header cells from being
				// highlighted.
				super.getTableCellRendererComponent(t, value, false, false, row, column);
				setHorizontalAlignment(SwingConstants.CENTER);
				setBorder(UIManager.getBorder("TableHeader.cellBorder"));
				setBackground(UIManager.getColor("TableHeader.background"));
				return this;
			}
		});
		getColumnModel().getColumn(0).setPreferredWidth(32);
		setPreferredScrollableViewportSize(new Dimension(32, 0));
		// Without this listener the header would keep its old row count when rows are added to or
		// removed from the table's model.
		table.getModel().addTableModelListener(e -> {
			revalidate();
			repaint();
		});
	}
}
