package melvotra.gui;

import javax.swing.JCheckBox;

/**
 * The check box used in the editors. It is marked modified whenever the user changes it.
 */
public class guiCheckBox extends JCheckBox implements Modifiable
{
	private static final long serialVersionUID = 1L;

	private boolean d_modified = false;

	public guiCheckBox()
	{
		this("", false);
	}

	public guiCheckBox(String text)
	{
		this(text, false);
	}

	public guiCheckBox(String text, boolean selected)
	{
		super(text, selected);
		// Only user clicks and doClick fire action events, so setSelected from code leaves the
		// flag as it was.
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
