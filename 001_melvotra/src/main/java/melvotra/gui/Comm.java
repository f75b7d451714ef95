package melvotra.gui;

import java.util.Observable;
import java.util.Observer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Change channel of an editor: parts of the editor touch it when their value changes, and the
 * observers (other panels, dialogs) hear of it. A Comm also observes other observables and passes
 * their notices on, and the edits of text documents it listens to.
 */
@SuppressWarnings("deprecation")
public class Comm extends Observable implements Observer, DocumentListener
{
	public Comm()
	{
	}

	/** Notifies every observer that something changed, with arg as the cause. */
	public void touch(Object arg)
	{
		// Observable.notifyObservers does nothing unless the changed flag is set; it clears the
		// flag again after notifying.
		setChanged();
		notifyObservers(arg);
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// The argument is passed on, not o, so observers down the chain see the original cause.
		touch(arg);
	}

	// A Comm listening to a text document is touched by each edit of the text.

	@Override
	public void insertUpdate(DocumentEvent e)
	{
		touch(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		touch(e);
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
	}
}
