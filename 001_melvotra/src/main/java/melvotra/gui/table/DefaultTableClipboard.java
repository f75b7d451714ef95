package melvotra.gui.table;

import java.lang.reflect.Constructor;

/**
 * Pastes a value that fits the column's class as it is, and text into String, number and
 * Boolean columns (read from the text) or into classes with a String constructor.
 */
public class DefaultTableClipboard implements guiTableClipboard
{
	@Override
	public boolean pasteObject(guiTable table, Object data, int row, int col)
	{
		Object value = convert(data, table.getColumnClass(col));
		// Data that could not be converted is refused rather than pasted as an empty cell.
		if (value == null && data != null)
			return false;
		// A null paste empties the cell only where the table allows nulls.
		if (value == null && !table.getNullValuesAllowed())
			return false;
		table.setValueAt(value, row, col);
		return true;
	}

	/** data as a value of clazz, or null when it cannot be one. */
	protected Object convert(Object data, Class<?> clazz)
	{
		// Null passes through here; pasteObject decides whether it fits.
		if (data == null || clazz.isInstance(data))
			return data;
		String text = data.toString().trim();
		try
		{
			if (clazz == String.class || clazz == Object.class)
				return text;
			if (clazz == Double.class)
				return Double.valueOf(text);
			if (clazz == Integer.class)
				return Integer.valueOf(text);
			// Never fails: any text but "true" in any case gives false.
			if (clazz == Boolean.class)
				return Boolean.valueOf(text);
			// Other classes need a public constructor taking a String; without one, or if it
			// throws, the result is null.
			Constructor<?> ctor = clazz.getConstructor(String.class);
			return ctor.newInstance(text);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
