package melvotra.gui.table;

/**
 * Checks the whole content of a table model (e.g. rules across rows).
 */
public interface TableModelValidator
{
	/** @return true when the table's data is valid */
	public boolean validate(guiTable table, boolean showWarn);
}
