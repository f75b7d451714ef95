/*
 * A shared task that does nothing when run or undone, counts as undoable and estimates no work.
 */
package melvotra.util;

/**
 * A task that does nothing.
 */
public final class EmptyTask implements Task {
	public static final EmptyTask INSTANCE = new EmptyTask();

	private EmptyTask() {
	}

	@Override
	public void run() {
	}

	@Override
	public void undo() {
	}

	@Override
	public boolean canUndo() {
		return true;
	}

	@Override
	public int getEst() {
		return 0;
	}
}
