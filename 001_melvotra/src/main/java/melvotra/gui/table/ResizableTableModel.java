package melvotra.gui.table;

import javax.swing.table.TableModel;

/**
 * A table model whose rows can be inserted and removed (by a guiTable's row commands).
 */
public interface ResizableTableModel extends TableModel
{
	/** The most rows the model may hold. */
	public int getMaxRows();

	/**
	 * Inserts a row at index row holding the cells of rowData.
	 */
	public void insertRow(int row, Object[] rowData);

	public void removeRow(int row);
}
