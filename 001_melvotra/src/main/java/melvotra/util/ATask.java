package melvotra.util;

/**
 * A task that says at its construction whether it can be undone.
 */
public abstract class ATask implements Task {
	private final boolean d_canUndo;

	/** An undoable task. */
	protected ATask() {
		this(true);
	}

	protected ATask(boolean canUndo) {
		d_canUndo = canUndo;
	}

	@Override
	public boolean canUndo() {
		return d_canUndo;
	}

	@Override
	public int getEst() {
		// Default estimate of one unit of work; CompositeTask sums these estimates.
		return 1;
	}
}
