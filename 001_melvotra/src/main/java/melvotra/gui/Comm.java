package melvotra.gui;

import java.util.Observable;
import java.util.Observer;

/**
 * Change channel of an editor: parts of the editor touch it when their value changes, and the
 * observers (other panels, dialogs) hear of it. A Comm also observes other observables and passes
 * their notices on.
 */
@SuppressWarnings("deprecation")
public class Comm extends Observable implements Observer
{
	public Comm()
	{
	}

	/** Notifies every observer that something changed, with arg as the cause. */
	public void touch(Object arg)
	{
		setChanged();
		notifyObservers(arg);
	}

	@Override
	public void update(Observable o, Object arg)
	{
		touch(arg);
	}
}
