package melvotra.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Observable;

import melvotra.Intl;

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
		// Runs before anything is recorded, so a task that throws is not kept and the redo history
		// stays.
		tsk.run();
		if (tsk.canUndo()) {
			d_undo.push(new Entry(tsk, desc));
			// A new change starts a new branch of history, so the undone tasks can no longer be
			// redone.
			d_redo.clear();
		}
		// Observers are told even when the task was not kept.
		changed();
	}

	/** Runs the task without keeping it for undo. */
	public void run(Task tsk) {
		// Changes neither history nor observers.
		tsk.run();
	}

	public void undo() {
		if (d_undo.isEmpty())
			return;
		Entry e = d_undo.pop();
		// Undo and redo move one entry between the two stacks, newest first.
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

	/** The label of the undo command: "Undo" and the description of the task it would reverse. */
	public String describeUndo() {
		return label(Intl.intl("Undo"), d_undo);
	}

	/** The label of the redo command: "Redo" and the description of the task it would run again. */
	public String describeRedo() {
		return label(Intl.intl("Redo"), d_redo);
	}

	private static String label(String command, Deque<Entry> history) {
		// An empty history, or a task with no description, gives the bare command, e.g. "Undo".
		return history.isEmpty() || history.peek().desc == null ? command : command + " " + history.peek().desc;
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
