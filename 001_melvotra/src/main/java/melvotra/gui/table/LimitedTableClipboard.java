package melvotra.gui.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Pastes only one of the allowed values of a column (by equality, or by its text).
 */
public class LimitedTableClipboard extends DefaultTableClipboard
{
	private final List<Object> d_options;

	public LimitedTableClipboard(Collection<?> options)
	{
		// Copied, so later changes to the collection passed in do not change the options.
		d_options = new ArrayList<>(options);
	}

	@Override
	public boolean pasteObject(guiTable table, Object data, int row, int col)
	{
		Object match = null;
		for (Object o : d_options)
		{
			// A null option matches only null data; others match by equality or by their text
			// against the trimmed data.
			if (o == null ? data == null : o.equals(data) || data != null && o.toString().equals(data.toString().trim()))
			{
				match = o;
				break;
			}
		}
		if (match == null)
			return false;
		table.setValueAt(match, row, col);
		return true;
	}
}
