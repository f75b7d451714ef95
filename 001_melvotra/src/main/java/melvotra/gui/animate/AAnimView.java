package melvotra.gui.animate;

import java.awt.EventQueue;

import melvotra.animate.IAnimSession;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Base of the animation views: while connected it hears the events of the session (or of its
 * mediator) and shows the session anew on the Swing thread.
 */
abstract class AAnimView implements IAnimView, IEventObserver
{
	protected final Events d_events;
	protected final IAnimSession d_session;

	protected AAnimView(Events events, IAnimSession session)
	{
		d_events = events;
		d_session = session;
	}

	@Override
	public void connect()
	{
		d_events.addObserver(this);
		// Shows the current state at once rather than waiting for the next event.
		sync();
	}

	@Override
	public void disconnect()
	{
		d_events.removeObserver(this);
	}

	/** Shows the session's current state. */
	public abstract void sync();

	@Override
	public void update(Events events)
	{
		// Events can arrive on any thread. sync always runs on the dispatch thread, at once when
		// already on it.
		if (EventQueue.isDispatchThread())
			sync();
		else
			EventQueue.invokeLater(this::sync);
	}

	/** The time as text, e.g. "12.5 s". */
	protected static String formatTime(double seconds)
	{
		// One decimal in the default locale: 12.46 gives "12.5 s".
		return String.format("%.1f s", seconds);
	}
}
