package melvotra.gui;

/**
 * An error to report to the user (Application.error).
 */
public abstract class guiError
{
	public abstract String getMessage();

	@Override
	public String toString()
	{
		// An error shown as an object shows its message.
		return getMessage();
	}
}
