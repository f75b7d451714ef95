package melvotra.gui.table;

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
		return fixedColumnTable(headers, classes, 0, Integer.MAX_VALUE, options);
	}

	/**
	 * @param rows the rows the table starts with
	 * @param maxRows the most rows the table may hold
	 * @param options the guiTable options
	 */
	public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes, int rows, int maxRows,
		int options)
	{
		// Not resizable, so rows are held to maxRows and the columns to the number of headers.
		guiDefaultTableModel model = new guiDefaultTableModel(rows, headers.length, false,
			maxRows, false, headers.length);
		model.setColumnIdentifiers(headers);
		// Columns beyond the classes given keep the class Object.
		for (int i = 0; i < classes.length; i++)
			model.setColumnClass(i, classes[i]);
		return new guiTable(model, options);
	}

	/** The cell's number (0 for an empty cell). */
	public static double getDouble(TableModel model, int row, int col)
	{
		Object v = model.getValueAt(row, col);
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		if (v == null)
			return 0.0;
		String s = v.toString().trim();
		if (s.isEmpty())
			return 0.0;
		// Text that is not a number throws NumberFormatException.
		return Double.parseDouble(s);
	}
}
