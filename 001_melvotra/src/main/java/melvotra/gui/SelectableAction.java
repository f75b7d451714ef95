package melvotra.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

/**
 * An action with a selected state (Action.SELECTED_KEY), shown by check box or radio button menu
 * items and toggle buttons. Subclasses hear each change of the state in stateChanged().
 */
public abstract class SelectableAction extends guiAction implements ItemListener, PropertyChangeListener
{
	private static final long serialVersionUID = 1L;

	public SelectableAction(String name, boolean selected)
	{
		this(name, selected, null);
	}

	public SelectableAction(String name, boolean selected, Icon icon)
	{
		super(name, icon);
		// super.putValue is used so that stateChanged never runs from the constructor, before the
		// subclass has set itself up.
		super.putValue(SELECTED_KEY, selected);
	}

	public boolean isSelected()
	{
		// Null, or any value that is not a Boolean, counts as not selected.
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean selected)
	{
		putValue(SELECTED_KEY, selected);
	}

	@Override
	public void putValue(String key, Object newValue)
	{
		Object old = getValue(key);
		super.putValue(key, newValue);
		// stateChanged runs only on a real change, and an old null counts as false. Setting false
		// over null calls nothing, while a newValue that is not a Boolean always counts as a
		// change.
		if (SELECTED_KEY.equals(key) && !Boolean.valueOf(Boolean.TRUE.equals(old)).equals(newValue))
			stateChanged();
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		// DESELECTED gives false.
		setSelected(e.getStateChange() == ItemEvent.SELECTED);
	}

	/** Follows the selected state of a button or item that forwards its property changes. */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Listens both for the action key and for a component's "selected" property. Any value
		// that is not a Boolean is ignored.
		if ((SELECTED_KEY.equals(evt.getPropertyName()) || "selected".equals(evt.getPropertyName()))
			&& evt.getNewValue() instanceof Boolean)
			setSelected((Boolean) evt.getNewValue());
	}

	/** Called after the selected state changed. */
	protected void stateChanged()
	{
	}
}
