package melvotra.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.function.Predicate;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import melvotra.Intl;
import melvotra.gui.format.UnitDoubleFormat;
import melvotra.util.ValueRange;

/**
 * A text field holding a value written and read by a Format, and accepted only when the filter
 * (if any) accepts it. An empty text is the value null, when null is allowed.
 * <p>
 * Its value changes (property "value") when an edit is committed: by Enter, by leaving the field,
 * by validateData(.., true), or on each valid edit with setCommitOnValidEdit(true). A committed
 * edit marks the field modified; a value shown with setValue leaves the flag as it was.
 */
public class guiFormattedFld<T> extends JFormattedTextField implements Modifiable, Validateable
{
	private static final long serialVersionUID = 1L;

	/** Reads and writes the text of the field through its Format and filter. */
	public class Formatter extends DefaultFormatter
	{
		private static final long serialVersionUID = 1L;

		private boolean d_nullAllowed = false;

		public Formatter()
		{
			// Insert mode, so typed characters do not replace the ones after the caret.
			setOverwriteMode(false);
			// A valid edit is committed only on Enter or on leaving the field, unless
			// setCommitOnValidEdit turns this on.
			setCommitsOnValidEdit(false);
		}

		public void setNullAllowed(boolean nullAllowed)
		{
			d_nullAllowed = nullAllowed;
		}

		public boolean isNullAllowed()
		{
			return d_nullAllowed;
		}

		@Override
		public Object stringToValue(String text) throws ParseException
		{
			// An alias is read before any other check, so the filter never sees its value.
			if (text != null && d_format instanceof UnitDoubleFormat
				&& ((UnitDoubleFormat) d_format).isAlias(text))
				return ((UnitDoubleFormat) d_format).aliasValue(text);
			// Whitespace counts as blank; a blank entry is null only when null is allowed.
			if (text == null || text.trim().isEmpty())
			{
				if (d_nullAllowed)
					return null;
				throw new ParseException(Intl.intl("A value is required."), 0);
			}
			ParsePosition pos = new ParsePosition(0);
			String trimmed = text.trim();
			Object value = d_format.parseObject(trimmed, pos);
			// The whole trimmed text must parse; "12abc" stops at index 2 and is rejected. The
			// error offset is never negative.
			if (value == null || pos.getIndex() != trimmed.length())
				throw new ParseException(Intl.intl("The entry is not a valid value."),
					Math.max(0, pos.getErrorIndex()));
			@SuppressWarnings("unchecked")
			T tval = (T) value;
			// The filter sees only parsed, non-null values.
			if (d_filter != null && !d_filter.test(tval))
				throw new ParseException(Intl.intl("The entry is out of range."), 0);
			return value;
		}

		@Override
		public String valueToString(Object value) throws ParseException
		{
			if (d_format instanceof UnitDoubleFormat)
			{
				String alias = ((UnitDoubleFormat) d_format).aliasText((melvotra.units.UnitDouble) value);
				if (alias != null)
					return alias;
			}
			return value == null ? "" : d_format.format(value);
		}
	}

	private Format d_format;
	private Predicate<T> d_filter;
	private boolean d_modified = false;

	public guiFormattedFld(Format format, Predicate<T> filter)
	{
		d_format = format;
		d_filter = filter;
		// The inner Formatter reads d_format and d_filter at each call, so setFormat and setFilter
		// take effect without a new formatter.
		setFormatterFactory(new DefaultFormatterFactory(new Formatter()));
		// A wrong entry stays in the field when the focus leaves, for OK's check to report.
		setFocusLostBehavior(COMMIT);
		// Property changes do not fire for equal values, so committing an unchanged value does not
		// mark the field.
		addPropertyChangeListener("value", e -> d_modified = true);
		addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				// Deferred so the selection is made after the focus event has been handled.
				javax.swing.SwingUtilities.invokeLater(guiFormattedFld.this::selectAll);
			}
		});
	}

	public guiFormattedFld(Format format, Predicate<T> filter, T value)
	{
		this(format, filter);
		setValue(value);
		d_modified = false;
	}

	public Format getFormat()
	{
		return d_format;
	}

	/** Writes and reads the value with another format from now on. */
	public void setFormat(Format format)
	{
		T value = getValue();
		d_format = format;
		// setValue keeps the modified flag, so changing the format never marks the field.
		setValue(null);
		setValue(value);
	}

	public Predicate<T> getFilter()
	{
		return d_filter;
	}

	public void setFilter(Predicate<T> filter)
	{
		d_filter = filter;
	}

	@Override
	public void setValue(Object value)
	{
		boolean modified = d_modified;
		// super.setValue fires "value", which sets the flag; restoring it keeps a value set from
		// code from marking the field.
		super.setValue(value);
		d_modified = modified;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T getValue()
	{
		return (T) super.getValue();
	}

	/** The Formatter of the field. */
	public Formatter getTextFormatter()
	{
		return (Formatter) getFormatter();
	}

	public void setCommitOnValidEdit(boolean commit)
	{
		getTextFormatter().setCommitsOnValidEdit(commit);
	}

	public void addValueChangeListener(java.beans.PropertyChangeListener l)
	{
		addPropertyChangeListener("value", l);
	}

	public void removeValueChangeListener(java.beans.PropertyChangeListener l)
	{
		removePropertyChangeListener("value", l);
	}

	/** True when the text is blank. */
	public boolean isEmpty()
	{
		return getText().trim().isEmpty();
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}

	/**
	 * Checks the text. With showWarn a wrong entry is reported to the user and the field gets
	 * the focus; with allowModify a good entry becomes the value of the field.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		Object value;
		String shown;
		try
		{
			value = getTextFormatter().stringToValue(getText());
			// The current value as it would be displayed, used to tell an edited text from the
			// shown one.
			shown = getTextFormatter().valueToString(super.getValue());
		}
		catch (ParseException e)
		{
			if (showWarn)
			{
				guiDialog.showInvalidEntryMessage(this, describeError());
				// Gaining the focus selects the whole text, through the listener added in the
				// constructor.
				requestFocusInWindow();
			}
			return false;
		}
		if (allowModify)
		{
			// For example, with a format showing three decimals, a value of 1.23456 shown as
			// "1.235" stays 1.23456 until the text is edited.
			Object old = super.getValue();
			// A text left as the value is shown (perhaps rounded) leaves the value as it is.
			if ((old == null ? value != null : !old.equals(value)) && !getText().equals(shown))
			{
				setValue(value);
				// setValue keeps the old flag, so the edit is marked here.
				d_modified = true;
			}
		}
		return true;
	}

	/** The message for a wrong entry, naming the accepted range where there is one. */
	protected String describeError()
	{
		String msg = String.format(Intl.intl("The entry \"%s\" is invalid."), getText());
		// Only a filter that is a ValueRange can describe its range; other filters get the bare
		// message.
		if (d_filter instanceof ValueRange)
			msg += "\n" + String.format(Intl.intl("Please enter %s."),
				((ValueRange<?>) d_filter).describeRange());
		return msg;
	}
}
