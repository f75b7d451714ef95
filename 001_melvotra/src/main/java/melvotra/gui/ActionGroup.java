package melvotra.gui;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * Selectable actions of which at most one is selected: selecting one deselects the others.
 */
public class ActionGroup
{
	private final List<SelectableAction> d_actions = new ArrayList<>();

	public void add(SelectableAction action)
	{
		d_actions.add(action);
		// Only a change to selected clears the others, so deselecting an action can leave none
		// selected. The setSelected(false) calls below fire changes with the new value false,
		// which this listener ignores, so they do not cascade.
		PropertyChangeListener l = e -> {
			if (Action.SELECTED_KEY.equals(e.getPropertyName()) && Boolean.TRUE.equals(e.getNewValue()))
				for (SelectableAction other : d_actions)
					if (other != action && other.isSelected())
						other.setSelected(false);
		};
		action.addPropertyChangeListener(l);
	}

	public List<SelectableAction> getActions()
	{
		// This is the group's own list. An action added to it directly gets no listener and does
		// not clear the others.
		return d_actions;
	}

	/** The selected action, or null. */
	public SelectableAction getSelected()
	{
		for (SelectableAction a : d_actions)
			if (a.isSelected())
				return a;
		return null;
	}
}
