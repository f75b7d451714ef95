package melvotra.gui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import melvotra.Intl;

/**
 * The text field used in the editors. Any edit of its text marks it modified; a value shown with
 * setValue leaves the flag as it was. With the range check on, validateData rejects a text (trimmed)
 * shorter than the minimum number of characters.
 */
public class guiTextField extends guiField
{
	private static final long serialVersionUID = 1L;

	private boolean d_rangeCheck = false;
	/**
	 * With the range check on, the default of 1 rejects empty or blank text.
	 */
	private int d_minChars = 1;

	public guiTextField()
	{
		this("");
	}

	public guiTextField(String text)
	{
		super();
		setText(text);
		getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				d_modified = true;
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				d_modified = true;
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
			}
		});
		// A new field starts unmodified, whatever text it was given.
		d_modified = false;
	}

	public guiTextField(String text, int columns)
	{
		this(text);
		setColumns(columns);
	}

	public String getValue()
	{
		return getText();
	}

	public void setValue(String value)
	{
		// setText marks the field modified through the listener, so the earlier flag is put back.
		boolean modified = d_modified;
		setText(value);
		d_modified = modified;
	}

	/** Turns the check of the text length in validateData on or off. */
	public void setRangeCheck(boolean check)
	{
		d_rangeCheck = check;
	}

	/** The fewest characters a valid (trimmed) text has, when the range check is on. */
	public void setMinChars(int minChars)
	{
		d_minChars = minChars;
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		// The text is trimmed first, so spaces only count as empty; with 3 as minimum, " ab "
		// fails.
		if (d_rangeCheck && getText().trim().length() < d_minChars)
		{
			if (showWarn)
			{
				guiDialog.showInvalidEntryMessage(this, d_minChars == 1
					? Intl.intl("A value is required.")
					: String.format(Intl.intl("Please enter at least %d characters."), d_minChars));
				// Focus moves to the field only when the warning is shown.
				requestFocusInWindow();
			}
			return false;
		}
		return true;
	}
}
