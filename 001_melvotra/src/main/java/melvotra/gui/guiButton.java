package melvotra.gui;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * The push button used in the editors.
 */
public class guiButton extends JButton
{
	private static final long serialVersionUID = 1L;

	public guiButton()
	{
		super();
	}

	public guiButton(String text)
	{
		super(text);
	}

	public guiButton(Action action)
	{
		super(action);
	}
}
