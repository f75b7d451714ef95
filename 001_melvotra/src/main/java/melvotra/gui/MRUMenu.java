package melvotra.gui;

import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import melvotra.io.MRUFileList;

/**
 * The menu of the most recently used files: the first entries of an MRUFileList, newest first,
 * numbered "1 name" to give each a mnemonic. Choosing one tells the listener; the file then comes
 * first, or leaves the list when the listener could not use it. The number of items shown is kept
 * in the program's preferences, under the menu's title.
 */
public class MRUMenu extends JMenu
{
	private static final long serialVersionUID = 1L;

	public static final int DEF_NUM_ITEMS = 4;

	private final MRUFileList d_list;
	private final MRUListener d_listener;
	private final String d_numItemsKey;
	private int d_numItems = DEF_NUM_ITEMS;

	public MRUMenu(String title, MRUFileList list, MRUListener listener)
	{
		super(title);
		d_list = list;
		d_listener = listener;
		// The key holds the title, so menus with different titles keep separate counts.
		d_numItemsKey = "MRUMenu.numItems." + title;
		Application app = Application.getApp();
		// Without a running application the default of 4 items is used and nothing is stored.
		if (app != null)
			d_numItems = app.getPrefs().getInt(d_numItemsKey, DEF_NUM_ITEMS);
		rebuild();
	}

	/** Puts the file first in the list and the menu. */
	public void usedFile(String filename)
	{
		d_list.usedFile(filename);
		rebuild();
	}

	public int getNumMenuItems()
	{
		return d_numItems;
	}

	/** The number of recent files shown (the list may keep more). */
	public void setNumMenuItems(int n)
	{
		// A negative count becomes 0, which shows no items and disables the menu.
		d_numItems = Math.max(0, n);
		Application app = Application.getApp();
		if (app != null)
			app.getPrefs().set(d_numItemsKey, d_numItems);
		rebuild();
	}

	/** Makes the items again from the list. */
	public void rebuild()
	{
		removeAll();
		int n = Math.min(d_numItems, d_list.getNumEntries());
		for (int i = 0; i < n; i++)
		{
			final int index = i;
			final String name = d_list.getFilename(i);
			String label = (i + 1) + " " + new File(name).getName();
			JMenuItem item = new JMenuItem(label);
			// Only items 1 to 9 get a mnemonic, as a single digit key.
			if (i < 9)
				item.setMnemonic('1' + i);
			item.setToolTipText(name);
			item.addActionListener(e -> {
				// a file that could not be used (e.g. is gone) leaves the list
				if (d_listener.itemSelected(index, name))
					d_list.usedFile(name);
				else
					d_list.removeFile(name);
				rebuild();
			});
			add(item);
		}
		// A menu with no items is disabled.
		setEnabled(n > 0);
	}
}
