package melvotra.gui;

import melvotra.util.IntVR;

/**
 * A field holding a whole number, optionally within a range.
 */
public class guiIntField extends guiValueField<Integer>
{
	private static final long serialVersionUID = 1L;

	public guiIntField()
	{
		this(0, null);
	}

	public guiIntField(int value)
	{
		this(value, null);
	}

	/** Starts at the value of the range nearest 0. */
	public guiIntField(IntVR range)
	{
		// The start is 0 when the range holds 0, otherwise clampValue(0).
		this(range.test(0) ? 0 : range.clampValue(0), range);
	}

	public guiIntField(int value, IntVR range)
	{
		super(value, range);
	}

	@Override
	protected Integer parse(String text)
	{
		// Spaces around the number are ignored; any other text that is not a whole number throws
		// NumberFormatException.
		return Integer.parseInt(text.trim());
	}

	@Override
	protected String format(Integer value)
	{
		return Integer.toString(value);
	}
}
