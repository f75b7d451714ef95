package melvotra.util;

import java.util.ArrayList;
import java.util.List;

import melvotra.gui.Mediator;

/**
 * Tasks run in order as one (with the mediator's updates paused) and undone in reverse order.
 */
public class CompositeTask<M extends Mediator> implements Task {
	private final M d_mediator;
	private final List<Task> d_tasks = new ArrayList<>();
	private boolean d_begun;

	public CompositeTask(M mediator) {
		d_mediator = mediator;
	}

	public M getMediator() {
		return d_mediator;
	}

	public void addTask(Task task) {
		d_tasks.add(task);
	}

	public int size() {
		return d_tasks.size();
	}

	public boolean isEmpty() {
		return d_tasks.isEmpty();
	}

	/**
	 * Adds the tasks that can only be worked out when the task runs; called once, at the start of
	 * the first run (a redo runs the tasks added then again).
	 */
	protected void queueBeginRuntimeTasks() {
	}

	@Override
	public void run() {
		// Pausing holds the mediator's updates so the whole set shows as one change; finally
		// resumes even if a task throws.
		pause();
		try {
			if (!d_begun) {
				// Set before the call, so a later run never queues the runtime tasks twice.
				d_begun = true;
				queueBeginRuntimeTasks();
			}
			for (Task t : d_tasks)
				t.run();
		} finally {
			resume();
		}
	}

	@Override
	public void undo() {
		pause();
		try {
			// Reverse order, so each task is undone against the state its own run left.
			for (int i = d_tasks.size() - 1; i >= 0; i--)
				d_tasks.get(i).undo();
		} finally {
			resume();
		}
	}

	private void pause() {
		if (d_mediator != null)
			d_mediator.pauseUpdates();
	}

	private void resume() {
		if (d_mediator != null)
			d_mediator.resumeUpdates();
	}

	@Override
	public boolean canUndo() {
		// One task that cannot be undone makes the whole unundoable; with no tasks, true.
		for (Task t : d_tasks)
			if (!t.canUndo())
				return false;
		return true;
	}

	@Override
	public int getEst() {
		// With no tasks the estimate is 0.
		int est = 0;
		for (Task t : d_tasks)
			est += t.getEst();
		return est;
	}
}
