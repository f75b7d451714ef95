package melvotra.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Keeps a button (menu item) showing the selected state of an action, and the action following
 * the button.
 */
public class SelectableActionListener implements PropertyChangeListener
{
	private final AbstractButton d_button;

	public SelectableActionListener(AbstractButton button, SelectableAction action)
	{
		d_button = button;
		// The button takes the action's state before the two are linked.
		button.setSelected(action.isSelected());
		action.addPropertyChangeListener(this);
		// Each side only fires on a real change, so setting the same state back ends the round
		// trip.
		button.addItemListener(action);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (Action.SELECTED_KEY.equals(evt.getPropertyName()))
			d_button.setSelected(Boolean.TRUE.equals(evt.getNewValue()));
	}
}
