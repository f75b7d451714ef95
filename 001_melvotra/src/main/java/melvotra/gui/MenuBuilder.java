package melvotra.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Collects menu entries (actions, separators, groups of exclusive actions) and builds a popup
 * menu or a menu from them. Selectable actions get check box items; mutually exclusive ones radio
 * items in one group. Separators are never doubled nor left at either end.
 */
public class MenuBuilder
{
	private static final Object SEPARATOR = new Object();

	private final List<Object> d_entries = new ArrayList<>();

	public MenuBuilder()
	{
	}

	public void add(Action action)
	{
		d_entries.add(action);
	}

	public void add(JMenuItem item)
	{
		d_entries.add(item);
	}

	/** Adds a text (e.g. the title of the entries after it); it cannot be chosen. */
	public void add(String text)
	{
		JMenuItem item = new JMenuItem(text);
		item.setEnabled(false);
		d_entries.add(item);
	}

	public void addSeparator()
	{
		d_entries.add(SEPARATOR);
	}

	/** Adds actions of which one is selected at a time. */
	public void addMutuallyExclusive(SelectableAction... actions)
	{
		d_entries.add(actions);
	}

	public void addMutuallyExclusive(List<? extends SelectableAction> actions)
	{
		d_entries.add(actions.toArray(new SelectableAction[actions.size()]));
	}

	public boolean isEmpty()
	{
		for (Object e : d_entries)
			if (e != SEPARATOR)
				return false;
		return true;
	}

	public JPopupMenu buildPopupMenu()
	{
		JPopupMenu menu = new JPopupMenu();
		build(menu);
		return menu;
	}

	public JMenu buildMenu(String name)
	{
		JMenu menu = new guiMenu(name);
		// Entries go into the menu's popup, so they are added just as for a popup menu.
		build(menu.getPopupMenu());
		return menu;
	}

	private void build(JComponent menu)
	{
		boolean pendingSep = false;
		boolean any = false;
		for (Object e : d_entries)
		{
			if (e == SEPARATOR)
			{
				// A separator waits until another entry follows and only after some entry, so none
				// leads, none trails and a run of them gives one.
				pendingSep = any;
				continue;
			}
			if (pendingSep)
				menu.add(new JPopupMenu.Separator());
			pendingSep = false;
			any = true;
			// A SelectableAction[] is one exclusive group: each action gets a radio item in a new
			// ButtonGroup of its own.
			if (e instanceof SelectableAction[])
			{
				ButtonGroup group = new ButtonGroup();
				for (SelectableAction a : (SelectableAction[]) e)
					menu.add(guiUtil.initMenuItem(new JRadioButtonMenuItem(a), a, group));
			}
			else if (e instanceof JMenuItem)
				menu.add((JMenuItem) e);
			else if (e instanceof SelectableAction)
			{
				SelectableAction a = (SelectableAction) e;
				menu.add(guiUtil.initMenuItem(new JCheckBoxMenuItem(a), a, null));
			}
			else
			{
				Action a = (Action) e;
				menu.add(guiUtil.initMenuItem(new JMenuItem(a), a, null));
			}
		}
	}
}
