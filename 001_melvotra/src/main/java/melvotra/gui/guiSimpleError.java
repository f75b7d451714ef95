package melvotra.gui;

/**
 * An error reported with a plain message.
 */
public class guiSimpleError extends guiError
{
	private final String d_message;

	public guiSimpleError(String message)
	{
		d_message = message;
	}

	@Override
	public String getMessage()
	{
		// Exactly the text given to the constructor, null included.
		return d_message;
	}
}
