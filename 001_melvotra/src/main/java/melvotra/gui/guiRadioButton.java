package melvotra.gui;

import javax.swing.JRadioButton;

/**
 * The radio button used in the editors. It is marked modified whenever the user selects it.
 */
public class guiRadioButton extends JRadioButton implements Modifiable
{
	private static final long serialVersionUID = 1L;

	private boolean d_modified = false;

	public guiRadioButton()
	{
		this("", false);
	}

	public guiRadioButton(String text)
	{
		this(text, false);
	}

	public guiRadioButton(String text, boolean selected)
	{
		super(text, selected);
		// Only a click marks the button modified; selection by code, or the deselection caused by
		// another button of the group, does not.
		addActionListener(e -> d_modified = true);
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
}
