package melvotra.gui;

import javax.swing.AbstractAction;

/**
 * A command that is also a Swing action: executing it performs the action.
 */
public abstract class CommandAction extends AbstractAction implements Command
{
	private static final long serialVersionUID = 1L;

	private final String d_iconPath;

	/**
	 * @param iconPath classpath of the icon relative to melvotra/gui, or null or "" for none
	 */
	public CommandAction(String name, String iconPath)
	{
		super(name);
		// An empty path is stored as null, so iconPath() gives null for both, and callers need
		// test only for null.
		d_iconPath = iconPath == null || iconPath.isEmpty() ? null : iconPath;
		if (d_iconPath != null)
			putValue(SMALL_ICON, guiUtil.loadIcon("melvotra/gui/" + d_iconPath));
	}

	@Override
	public String name()
	{
		return (String) getValue(NAME);
	}

	@Override
	public String iconPath()
	{
		return d_iconPath;
	}

	@Override
	public boolean isSelected()
	{
		return false;
	}

	@Override
	public void execute()
	{
		// actionPerformed is called with a null event, so subclasses must accept one.
		actionPerformed(null);
	}

	@Override
	public String helpText()
	{
		Object help = getValue(LONG_DESCRIPTION);
		// Without a LONG_DESCRIPTION the name serves as help text.
		return help != null ? help.toString() : name();
	}
}
