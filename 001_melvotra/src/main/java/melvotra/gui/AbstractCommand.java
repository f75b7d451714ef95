package melvotra.gui;

/**
 * Base of the commands: a name and an icon. execute() clears d_breakCommandChain; a subclass sets
 * it when the commands after it must not run.
 */
public abstract class AbstractCommand implements Command
{
	private final String d_name;
	private final String d_iconPath;
	/**
	 * Subclasses set this in execute after calling super.execute().
	 */
	protected boolean d_breakCommandChain = false;

	public AbstractCommand(String name, String iconPath)
	{
		d_name = name;
		d_iconPath = iconPath;
	}

	@Override
	public String name()
	{
		return d_name;
	}

	@Override
	public String iconPath()
	{
		return d_iconPath;
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}

	@Override
	public boolean isSelected()
	{
		return false;
	}

	@Override
	public void execute()
	{
		// The flag is cleared on every run, so a break from an earlier run does not carry over.
		d_breakCommandChain = false;
	}

	@Override
	public String helpText()
	{
		return d_name;
	}

	@Override
	public String toString()
	{
		return d_name;
	}
}
