package melvotra.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A named piece of work that an editor offers (menus, context menus).
 */
public interface Command
{
	/** The name shown to the user, also the key of Application.getCommand. */
	public String name();

	/** The classpath of the icon (relative to melvotra/gui), or null. */
	public String iconPath();

	public boolean isEnabled();

	public boolean isSelected();

	public void execute();

	public String helpText();

	/** The commands of a, then those of b not already in a. */
	public static Command[] merge(Command[] a, Command[] b)
	{
		// contains uses equals. Duplicates within a are kept, while a command repeated in b is
		// added only once, and a keeps its order in front.
		List<Command> all = new ArrayList<>(Arrays.asList(a));
		for (Command c : b)
			if (!all.contains(c))
				all.add(c);
		return all.toArray(new Command[all.size()]);
	}
}
