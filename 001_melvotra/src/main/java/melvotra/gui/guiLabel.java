/*
 * A JLabel whose four constructors pass text, icon and alignment straight to JLabel, adding
 * nothing else.
 */
package melvotra.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * The label used in the editors.
 */
public class guiLabel extends JLabel
{
	private static final long serialVersionUID = 1L;

	public guiLabel()
	{
		super();
	}

	public guiLabel(String text)
	{
		super(text);
	}

	public guiLabel(Icon icon)
	{
		super(icon);
	}

	public guiLabel(String text, int horizontalAlignment)
	{
		super(text, horizontalAlignment);
	}
}
