/*
 * Adds one radio item for each scheme the ColorMgr has at construction; choosing an item makes its
 * scheme current. A listener on the manager selects the matching item again after each colour
 * change.
 */
package melvotra.gui.colorscheme;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;

import melvotra.gui.guiMenu;

/**
 * A menu choosing the colour scheme of a ColorMgr (one radio item a scheme).
 */
public class ColorMgrMenu extends guiMenu
{
	private static final long serialVersionUID = 1L;

	private final ColorMgr d_mgr;

	public ColorMgrMenu(String name, ColorMgr mgr)
	{
		super(name);
		d_mgr = mgr;
		ButtonGroup group = new ButtonGroup();
		for (ColorScheme s : mgr.getSchemes())
		{
			// Only the scheme in use starts out selected.
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(s.getName(), s == mgr.getCurrentColorScheme());
			item.addActionListener(e -> d_mgr.setCurrentColorScheme(s));
			group.add(item);
			add(item);
		}
		mgr.addColorChangedListener(e -> {
			// Items are matched to the event's scheme by name.
			for (int i = 0; i < getItemCount(); i++)
				getItem(i).setSelected(getItem(i).getText().equals(e.getScheme().getName()));
		});
	}
}
