package melvotra.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Observable;

/**
 * Runs the tasks that change a model and keeps the undoable ones for undo and redo. Observers are
 * told whenever the undo or redo history changes.
 */
@SuppressWarnings("deprecation")
public class TaskManager extends Observable {
	private static final class Entry {
		final Task task;
		final String desc;

		Entry(Task task, String desc) {
			this.task = task;
			this.desc = desc;
		}
	}

	private final Deque<Entry> d_undo = new ArrayDeque<>();
	private final Deque<Entry> d_redo = new ArrayDeque<>();

	/**
	 * Runs the task. An undoable task is kept for undo (and the redo history is dropped); a task that
	 * cannot be undone is only run.
	 */
	public void exec(Task tsk, String desc) {
		tsk.run();
		if (tsk.canUndo()) {
			d_undo.push(new Entry(tsk, desc));
			d_redo.clear();
		}
		changed();
	}

	/** Runs the task without keeping it for undo. */
	public void run(Task tsk) {
		tsk.run();
	}

	public void undo() {
		if (d_undo.isEmpty())
			return;
		Entry e = d_undo.pop();
		e.task.undo();
		d_redo.push(e);
		changed();
	}

	public void redo() {
		if (d_redo.isEmpty())
			return;
		Entry e = d_redo.pop();
		e.task.run();
		d_undo.push(e);
		changed();
	}

	public boolean canUndo() {
		return !d_undo.isEmpty();
	}

	public boolean canRedo() {
		return !d_redo.isEmpty();
	}

	/** The description of the task that undo would reverse, or null. */
	public String describeUndo() {
		return d_undo.isEmpty() ? null : d_undo.peek().desc;
	}

	/** The description of the task that redo would run again, or null. */
	public String describeRedo() {
		return d_redo.isEmpty() ? null : d_redo.peek().desc;
	}

	public void clearHistory() {
		d_undo.clear();
		d_redo.clear();
		changed();
	}

	private void changed() {
		setChanged();
		notifyObservers();
	}
}
