package melvotra.gui.table;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

/**
 * The table model of the editors: rows and columns may be fixed in number or grow up to a
 * maximum, and each column has a class (Object unless set). Rows grow as cells below them are set.
 */
public class guiDefaultTableModel extends DefaultTableModel implements ResizableTableModel
{
	private static final long serialVersionUID = 1L;

	private final boolean d_rowsResizable;
	private final int d_maxRows;
	private final boolean d_colsResizable;
	private final int d_maxCols;
	private Class<?> d_defColumnClass = Object.class;
	private final Map<Integer, Class<?>> d_columnClasses = new HashMap<>();

	/** A model without rows or columns that may grow without limit. */
	public guiDefaultTableModel()
	{
		this(0, 0, true, Integer.MAX_VALUE, true, Integer.MAX_VALUE);
	}

	/**
	 * @param rowsResizable rows may be added and removed beyond maxRows
	 * @param maxRows the most rows (when not resizable)
	 * @param colsResizable columns may be added beyond maxCols
	 * @param maxCols the most columns (when not resizable)
	 */
	public guiDefaultTableModel(int rows, int cols, boolean rowsResizable, int maxRows,
		boolean colsResizable, int maxCols)
	{
		super(rows, cols);
		d_rowsResizable = rowsResizable;
		d_maxRows = maxRows;
		d_colsResizable = colsResizable;
		d_maxCols = maxCols;
	}

	@Override
	public int getMaxRows()
	{
		// A resizable model has no row limit, whatever maxRows says.
		return d_rowsResizable ? Integer.MAX_VALUE : d_maxRows;
	}

	/** Sets the class of every column (those set one by one stay). */
	public void setColumnClass(Class<?> clazz)
	{
		d_defColumnClass = clazz;
	}

	public void setColumnClass(int column, Class<?> clazz)
	{
		d_columnClasses.put(column, clazz);
	}

	/** Setting a cell below the last row adds rows up to it (within the most rows). */
	@Override
	public void setValueAt(Object value, int row, int column)
	{
		// Only rows below getMaxRows are added; e.g. setting row 5 of a model with 3 rows grows it
		// to 6 rows.
		if (row >= getRowCount() && row < getMaxRows())
			setRowCount(row + 1);
		super.setValueAt(value, row, column);
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		Class<?> c = d_columnClasses.get(column);
		// A class set for one column wins over the class set for all columns.
		return c != null ? c : d_defColumnClass;
	}
}
