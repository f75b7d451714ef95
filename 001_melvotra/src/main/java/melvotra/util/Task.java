package melvotra.util;

/**
 * One change to a model, run by a {@link TaskManager}; an undoable task can be reversed by {@link #undo()}
 * and run again.
 */
public interface Task extends Runnable {
	@Override
	void run();

	/** Reverses {@link #run()}; only called if {@link #canUndo()}. */
	void undo();

	/**
	 * Asked after run(); a task that answers false is run but never kept for undo.
	 */
	boolean canUndo();

	/** An estimate of the work, in steps. */
	int getEst();
}
