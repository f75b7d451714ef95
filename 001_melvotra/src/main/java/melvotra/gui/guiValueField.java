package melvotra.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import melvotra.Intl;
import melvotra.util.ValueRange;

/**
 * A text field holding a value of type NT. The text is read into the value by validateData (and
 * when the user presses Enter or leaves the field); a value outside the range is refused. Some
 * texts may stand for special values (aliases); an empty text is null when empty is allowed.
 */
public abstract class guiValueField<NT> extends guiField
{
	private static final long serialVersionUID = 1L;

	private NT d_value;
	private Predicate<NT> d_range;
	private boolean d_emptyAllowed = false;
	/** Texts standing for a value; for each value the first of its texts is shown. */
	private final Map<String, NT> d_aliases = new LinkedHashMap<>();

	protected guiValueField(NT value, Predicate<NT> range)
	{
		d_range = range;
		setColumns(8);
		// This calls the subclass's format before the subclass's own fields are set.
		setValue(value);
		// Enter and a permanent focus loss read the text into the value without warnings.
		addActionListener(e -> validateData(false, true));
		addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				// A temporary loss, as to a popup menu, leaves the text unread.
				if (!e.isTemporary())
					validateData(false, true);
			}
		});
	}

	/** The value written in the text. */
	protected abstract NT parse(String text) throws IllegalArgumentException;

	/** The text of a (non-null) value. */
	protected abstract String format(NT value);

	public NT getValue()
	{
		return d_value;
	}

	public void setValue(NT value)
	{
		d_value = value;
		super.setText(textOf(value));
	}

	private String textOf(NT value)
	{
		// A value with an alias is always shown as its first text, never as format gives it.
		for (Map.Entry<String, NT> e : d_aliases.entrySet())
			if (Objects.equals(e.getValue(), value))
				return e.getKey();
		return value == null ? "" : format(value);
	}

	public Predicate<NT> getValueRange()
	{
		return d_range;
	}

	/** Limits the values to range; the current value is brought into it. */
	@SuppressWarnings("unchecked")
	public void setValueRange(ValueRange range)
	{
		d_range = range;
		// A null value stays null, whatever the range.
		if (d_value != null && !range.test(d_value))
			setValue((NT) range.clampValue(d_value));
	}

	public void setEmptyAllowed(boolean allowed)
	{
		d_emptyAllowed = allowed;
	}

	/** Lets texts stand for value; the first of them is shown for it. */
	public void aliasValue(NT value, String... texts)
	{
		// Texts are stored trimmed because validateData looks them up by the trimmed text.
		for (String t : texts)
			d_aliases.put(t.trim(), value);
		if (Objects.equals(d_value, value))
			super.setText(textOf(value));
	}

	public void addSpecialValue(String text, NT value)
	{
		aliasValue(value, text);
	}

	public void removeSpecialValue(String text)
	{
		d_aliases.remove(text.trim());
	}

	/** A text typed but not yet read into the value (as on Enter in a key binding) counts too. */
	@Override
	public boolean isModified()
	{
		return d_modified || !getText().equals(textOf(d_value));
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if (!shouldValidate())
			return true;
		String text = getText().trim();
		NT newValue;
		// Aliases are checked first, so an alias text is taken even outside the range, and an
		// empty alias wins over the empty-allowed rule.
		if (d_aliases.containsKey(text))
			newValue = d_aliases.get(text);
		else if (text.isEmpty() && d_emptyAllowed)
			newValue = null;
		else
		{
			try
			{
				newValue = parse(text);
			}
			catch (IllegalArgumentException e)
			{
				if (showWarn)
				{
					showMessageBox(describeError(Intl.intl("The entry \"%s\" is invalid.")));
					requestFocusHack();
				}
				return false;
			}
			// A null range accepts every parsed value.
			if (d_range != null && !d_range.test(newValue))
			{
				if (showWarn)
				{
					showMessageBox(describeError(Intl.intl("The entry \"%s\" is out of range.")));
					requestFocusHack();
				}
				return false;
			}
		}
		// A text left as setValue showed it (perhaps rounded) leaves the value as it is.
		if (allowModify && !Objects.equals(newValue, d_value) && !getText().equals(textOf(d_value)))
		{
			setValue(newValue);
			d_modified = true;
			d_comm.touch(this);
		}
		return true;
	}

	private String describeError(String what)
	{
		// The message quotes the text as typed, untrimmed.
		String msg = String.format(what, getText());
		if (d_range instanceof ValueRange)
			msg += "\n" + String.format(Intl.intl("Please enter %s."),
				((ValueRange<?>) d_range).describeRange());
		return msg;
	}
}
