package melvotra.util;

/**
 * Something that tells its observers when it changes.
 */
public interface IObservable {
	/** @param weakRef if true, the observer is held weakly and dropped once collected */
	void addObserver(IObserver observer, boolean weakRef);

	void deleteObserver(IObserver observer);
}
