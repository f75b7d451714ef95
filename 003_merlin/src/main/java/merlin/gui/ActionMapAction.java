package merlin.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * An action that runs the action bound under a key in a component's {@link javax.swing.ActionMap},
 * with that component as the event's source (e.g. a scroll bar's "positiveUnitIncrement").
 */
public class ActionMapAction extends AbstractAction
{
	private final JComponent d_comp;
	private final String d_key;

	/**
	 * @param name the action's name
	 * @param comp the component whose action map holds the action
	 * @param key the key of the action in that map
	 */
	public ActionMapAction(String name, JComponent comp, String key)
	{
		super(name);
		d_comp = comp;
		d_key = key;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The action is looked up on every call, so a later change to the map is picked up. A key
		// with no action does nothing.
		Action action = d_comp.getActionMap().get(d_key);
		if (action != null)
		{
			// The bound action gets the component as its source. The time and modifiers are copied
			// from the event that triggered this action.
			action.actionPerformed(new ActionEvent(d_comp, ActionEvent.ACTION_PERFORMED, d_key,
					e.getWhen(), e.getModifiers()));
		}
	}
}
