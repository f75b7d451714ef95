package melvotra.gui;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.util.EventObject;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * The value entry field of the editors (made by ValueFields). Besides the value changes
 * (VAL_CHANGE) its listeners hear when the user commits an entry, with Enter or by leaving the
 * field (VAL_COMMIT), and when the user cancels it with Escape (VAL_CANCEL), which brings back the
 * last value.
 */
public class ValueField<T> extends guiFormattedFld<T>
{
	private static final long serialVersionUID = 1L;

	/** Property of the value changes. */
	public static final String VAL_CHANGE = "value";
	/** Property fired when the user commits a valid entry. */
	public static final String VAL_COMMIT = "ValueField.commit";
	/** Property fired when the user cancels an entry. */
	public static final String VAL_CANCEL = "ValueField.cancel";

	private Consumer<EventObject> d_defaultCommand;

	public ValueField(Format format, Predicate<T> filter, T value)
	{
		super(format, filter, value);
		setColumns(8);

		// The Enter and Escape bindings are WHEN_FOCUSED, so they take the key before any binding
		// of the dialog around the field.
		getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), VAL_COMMIT);
		getActionMap().put(VAL_COMMIT, new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Only a valid entry goes on to the default command or the default button. A wrong
				// entry stays in the field as typed.
				if (!commit())
					return;
				// A default command takes the place of the default button. That button is clicked
				// only when it is enabled.
				if (d_defaultCommand != null)
					d_defaultCommand.accept(e);
				else if (getRootPane() != null && getRootPane().getDefaultButton() != null
					&& getRootPane().getDefaultButton().isEnabled())
					getRootPane().getDefaultButton().doClick();
			}
		});
		getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), VAL_CANCEL);
		getActionMap().put(VAL_CANCEL, new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});
		addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
				// A temporary loss of focus, such as a popup, commits nothing. The entry is first
				// tested without being taken in, so leaving with wrong text keeps it in the field
				// and fires nothing.
				if (!e.isTemporary() && validateData(false, false))
					commit();
			}
		});
	}

	/** Takes in a valid entry and tells the VAL_COMMIT listeners; false for a wrong entry. */
	public boolean commit()
	{
		if (!validateData(false, true))
			return false;
		// An old value of null and a new Object always differ, so this event fires on every
		// commit, even for an unchanged value.
		firePropertyChange(VAL_COMMIT, null, new Object());
		return true;
	}

	/** Brings back the last value and tells the VAL_CANCEL listeners. */
	public void cancel()
	{
		// Setting the stored value again puts its text back over what was typed.
		setValue(getValue());
		firePropertyChange(VAL_CANCEL, null, new Object());
	}

	/** Null (an empty field) is a valid value. */
	public void setNullAllowed(boolean allowed)
	{
		getTextFormatter().setNullAllowed(allowed);
	}

	/** The work Enter does after committing (e.g. close a popup), instead of the dialog's default button. */
	public void setDefaultCommand(Consumer<EventObject> command)
	{
		d_defaultCommand = command;
	}

	public void addValueListener(String property, PropertyChangeListener l)
	{
		addPropertyChangeListener(property, l);
	}

	public void removeValueListener(String property, PropertyChangeListener l)
	{
		removePropertyChangeListener(property, l);
	}

	public void addValueCommitListener(PropertyChangeListener l)
	{
		addValueListener(VAL_COMMIT, l);
	}

	public void removeValueCommitListener(PropertyChangeListener l)
	{
		removeValueListener(VAL_COMMIT, l);
	}

	public PropertyChangeListener[] getValueCommitListeners()
	{
		return getPropertyChangeListeners(VAL_COMMIT);
	}
}
