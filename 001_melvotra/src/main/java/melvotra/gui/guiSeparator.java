package melvotra.gui;

import javax.swing.JSeparator;

/**
 * A horizontal line between the parts of a form.
 */
public class guiSeparator extends JSeparator
{
	private static final long serialVersionUID = 1L;

	public guiSeparator()
	{
		// Always horizontal; no constructor takes an orientation.
		super(HORIZONTAL);
	}
}
