package melvotra.util;

/**
 * A task that can be undone.
 */
public abstract class AUndoableTask extends ATask {
	protected AUndoableTask() {
		// Same as ATask's no-argument constructor, but states the undoable choice outright.
		super(true);
	}
}
