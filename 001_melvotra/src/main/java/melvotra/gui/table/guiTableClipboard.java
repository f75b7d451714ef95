package melvotra.gui.table;

/**
 * How a column of a guiTable takes pasted values.
 */
public interface guiTableClipboard
{
	/**
	 * Pastes data (a value copied from a table, or text) into the cell.
	 * @return false when the data does not fit the cell
	 */
	public boolean pasteObject(guiTable table, Object data, int row, int col);
}
