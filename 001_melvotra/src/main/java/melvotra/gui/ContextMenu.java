package melvotra.gui;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Builds context menus from commands.
 */
public class ContextMenu
{
	private ContextMenu()
	{
	}

	/** A menu with one item a command; an item runs its command. Actions keep their key. */
	public static JPopupMenu menuFromCommands(Command[] commands)
	{
		JPopupMenu menu = new JPopupMenu();
		for (Command c : commands)
		{
			JMenuItem item;
			// An action item takes its name, icon and selection from the action itself and runs it
			// directly.
			if (c instanceof Action)
				item = new JMenuItem((Action) c);
			else
			{
				// A selected command shows as a checked item, while an unselected one shows as a
				// plain item, not an empty check box.
				item = c.isSelected() ? new JCheckBoxMenuItem(c.name(), true) : new JMenuItem(c.name());
				if (c.iconPath() != null)
				{
					Icon icon = guiUtil.loadIcon("melvotra/gui/" + c.iconPath());
					if (icon != null)
						item.setIcon(icon);
				}
				item.addActionListener(e -> c.execute());
			}
			// The enabled state is read once, when the menu is built; the item does not follow
			// later changes of a non-action command.
			item.setEnabled(c.isEnabled());
			menu.add(item);
		}
		return menu;
	}
}
