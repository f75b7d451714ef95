package melvotra.util;

/**
 * Told of the events that a batch of model changes raised.
 */
public interface IEventObserver {
	/**
	 * One call per batch, holding all of that batch's events.
	 */
	void update(Events events);
}
