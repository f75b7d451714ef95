package melvotra.gui;

import javax.swing.JLabel;

/**
 * The message line of a status bar (the tools tell the user there what to do next).
 */
public class guiStatusMessage extends JLabel
{
	private static final long serialVersionUID = 1L;

	public guiStatusMessage()
	{
		// A single space keeps the label's height while there is no message.
		super(" ");
	}

	public void setMessage(String message)
	{
		setText(message == null || message.isEmpty() ? " " : message);
	}

	public String getMessage()
	{
		// The trim turns that space back into "".
		return getText().trim();
	}
}
