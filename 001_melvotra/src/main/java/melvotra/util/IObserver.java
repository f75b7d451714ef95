package melvotra.util;

/**
 * Told of a change of an {@link IObservable}.
 */
public interface IObserver {
	/**
	 * source says which observable changed, so one observer can watch several.
	 */
	void update(IObservable source, Object arg);
}
