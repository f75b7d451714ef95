package melvotra.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * A button group built from its buttons in one call.
 */
public class guiButtonGroup extends ButtonGroup
{
	private static final long serialVersionUID = 1L;

	public guiButtonGroup(AbstractButton... buttons)
	{
		// Buttons join in the order given; an empty call makes an empty group.
		for (AbstractButton b : buttons)
			add(b);
	}
}
