package melvotra.gui.table;

import java.awt.Dimension;

import javax.swing.table.TableModel;

/**
 * Helpers for building and reading guiTables.
 */
public class guiTableUtil
{
	private guiTableUtil()
	{
	}

	/** A table with the given columns, no rows, rows added and removed by the user. */
	public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes)
	{
		return fixedColumnTable(headers, classes, guiTable.CAN_ADD_ROW | guiTable.CAN_REMOVE_ROW);
	}

	/** A table with the given columns and guiTable options, no rows. */
	public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes, int options)
	{
		return fixedColumnTable(headers, classes, options, 0, 0);
	}

	/**
	 * @param rows the rows the table starts with
	 * @param visibleRows rows shown without scrolling (0 for the default)
	 */
	public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes, int options,
		int rows, int visibleRows)
	{
		guiDefaultTableModel model = new guiDefaultTableModel(rows, headers.length, true,
			Integer.MAX_VALUE, false, headers.length);
		model.setColumnIdentifiers(headers);
		for (int i = 0; i < classes.length; i++)
			model.setColumnClass(i, classes[i]);
		guiTable table = new guiTable(model, options);
		if (visibleRows > 0)
		{
			Dimension d = table.getPreferredScrollableViewportSize();
			table.setPreferredScrollableViewportSize(new Dimension(d.width, visibleRows * table.getRowHeight()));
		}
		return table;
	}

	/** The cell's number (0 for an empty cell). */
	public static double getDouble(TableModel model, int row, int col)
	{
		Object v = model.getValueAt(row, col);
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		if (v == null)
			return 0.0;
		return Double.parseDouble(v.toString().trim());
	}
}
