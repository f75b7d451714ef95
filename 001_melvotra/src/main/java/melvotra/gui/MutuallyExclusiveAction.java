package melvotra.gui;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * One of a set of actions of which one is selected at a time (radio button items). Performing it
 * selects it; the button group of its items deselects the others.
 */
public abstract class MutuallyExclusiveAction extends SelectableAction
{
	private static final long serialVersionUID = 1L;

	public MutuallyExclusiveAction(String name, boolean selected)
	{
		super(name, selected);
	}

	public MutuallyExclusiveAction(String name, boolean selected, Icon icon)
	{
		super(name, selected, icon);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Only selects; performing it again leaves it selected, and the others are deselected by
		// the group.
		setSelected(true);
	}
}
