package melvotra.gui;

/**
 * An error reported from an exception: its message, or its class when it has none.
 */
public class guiExceptionError extends guiError
{
	private final Throwable d_exception;

	public guiExceptionError(Throwable exception)
	{
		d_exception = exception;
	}

	@Override
	public String getMessage()
	{
		String msg = d_exception.getLocalizedMessage();
		// A null or empty message falls back to the simple class name, for example
		// NullPointerException.
		return msg == null || msg.isEmpty() ? d_exception.getClass().getSimpleName() : msg;
	}
}
