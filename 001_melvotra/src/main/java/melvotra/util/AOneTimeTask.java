package melvotra.util;

/**
 * A task that is run once and cannot be undone.
 */
public abstract class AOneTimeTask extends ATask {
	protected AOneTimeTask() {
		// Passes false, so canUndo reports that this task cannot be undone.
		super(false);
	}

	@Override
	public void undo() {
		throw new UnsupportedOperationException();
	}
}
