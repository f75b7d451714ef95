package eltabex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.view.View;
import eltabex.treeview.TVEntryPoints;

import melvotra.gui.CrashCatcher;
import melvotra.util.CompositeTask;
import melvotra.util.EmptyTask;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.IdentityHashSet;
import melvotra.util.Task;
import melvotra.util.TaskManager;

/**
 * Wraps every model edit in the model lock, the write-protect check, update pausing and optional
 * camera/tool changes, and expands each task so dependents of changed objects are updated within
 * the same undo step.
 */
public class PyroTaskManager extends TaskManager {
	private final PyroMod d_pyMod;

	/**
	 * Option flags are distinct bits and may be OR-ed together; each is tested with test().
	 */
	public static final int OPT_RETAIN_CURR_TOOL = 1;
	public static final int OPT_RESET_CAMERA = 2;
	public static final int OPT_IGNORE_WRITE_PROTECT = 4;
	public static final int OPT_RETAIN_VIEW_CAMERA = 8;
	public static final int OPT_BYPASS_UNDO = 16;
	public static final int OPT_SELECT_SELECTION_TOOL = 32;

	public PyroTaskManager(PyroMod pyMod) {
		d_pyMod = pyMod;
	}

	/**
	 * Updates stay paused while the runner executes, so listeners see one batch of changes; camera
	 * reset and tool switch only happen after updates resume.
	 */
	public void run(int options, final Runnable runner) {
		synchronized (d_pyMod.getLockObj()) {
			// A write-protected model rejects the whole operation with a dialog unless
			// OPT_IGNORE_WRITE_PROTECT is set; the runner is not called.
			if (d_pyMod.isWriteProtected() && !test(options, OPT_IGNORE_WRITE_PROTECT)) {
				showPreventModsError();
				return;
			}

			// cancel the current tool if it is a modeless tool and it isn't
			// being retained
			if ((options & OPT_RETAIN_CURR_TOOL) != OPT_RETAIN_CURR_TOOL) cancelModelessOps();
			d_pyMod.pauseUpdates();
			runner.run();
			d_pyMod.resumeUpdates();

			// reset the camera, if specified
			if (test(options, OPT_RESET_CAMERA)) resetCurrentCamera(test(options, OPT_RETAIN_VIEW_CAMERA));

			// switch to the selection tool, if specified
			if (test(options, OPT_SELECT_SELECTION_TOOL)) selectTool(View.NavTool.SELECT);
		}
	}

	/**
	 * True only when every bit of option is set in options.
	 */
	private static boolean test(int options, int option) { return (options & option) == option; }

	@Override
	public void exec(Task tsk, String desc) {
		String logName = getCallSourceName(0);
		exec(tsk, desc, logName, 0);
	}

	public void exec(Task tsk, String desc, String logName) { exec(tsk, desc, logName, 0); }

	public void exec(Task tsk, String desc, int options) {
		String logName = getCallSourceName(0);
		exec(tsk, desc, logName, options);
	}

	/**
	 * Joins up to three caller frames, one per line, as the action name logged for the task;
	 * returns an empty string if the frames cannot be found.
	 */
	private static String getCallSourceName(int offset) {
		List<StackTraceElement> st = getCallSources(offset+1, 3);
		if (st.isEmpty()) return "";

		StringBuilder sb = new StringBuilder();
		for (StackTraceElement el : st) {
			if (sb.length() > 0) sb.append("\n");
			sb.append(el.toString());
		}
		return sb.toString();
	}

	/**
	 * Locates this method's own frame instead of assuming a fixed depth, then skips offset+2
	 * frames: this method's caller and the public exec that made the call. For example, exec(tsk,
	 * desc) passes 0, getCallSourceName adds 1, and this adds 2, so the first frame kept is the
	 * caller of exec.
	 */
	private static List<StackTraceElement> getCallSources(int offset, int maxCount) {
		offset += 2;
		try {
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			for (int m=0; m<stackTrace.length; ++m) {
				StackTraceElement el = stackTrace[m];
				if (el.getClassName().equals(PyroTaskManager.class.getName())
						&& el.getMethodName().equals("getCallSources")) {
					List<StackTraceElement> elements = new ArrayList<>();
					// Stops at the end of the stack, so fewer than maxCount frames may come back.
					for (int n=m+offset; n<m+offset+maxCount && n<stackTrace.length; ++n)
						elements.add(stackTrace[n]);
					return elements;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return Collections.emptyList();
	}

	/**
	 * Logs the action, then runs it under run(). With OPT_BYPASS_UNDO the wrapped task runs
	 * without being recorded as an undoable step.
	 */
	public void exec(final Task tsk, final String desc, final String logName, final int options) {
		CrashCatcher.logAction(logName);
		run(options,
			new Runnable() {
				@Override
				public void run() {
					// The wrapper carries the dependent updates, so a single undo reverses the
					// base change together with everything it cascaded into.
					Task runTask = new RunWithDependenciesTask(d_pyMod, tsk);
					if (test(options, OPT_BYPASS_UNDO))
						PyroTaskManager.super.run(runTask);
					else
						PyroTaskManager.super.exec(runTask, desc);
				}
		});
	}

	/**
	 * Redo and undo pass options of 0, so they respect write protection and cancel the current
	 * modeless tool just like a normal edit.
	 */
	@Override
	public void redo() {
		CrashCatcher.logAction("Redo");
		run(0,
			new Runnable() {
				@Override
				public void run() {
					PyroTaskManager.super.redo();
				}
		});
	}

	@Override
	public void undo() {
		CrashCatcher.logAction("Undo");
		run(0,
			new Runnable() {
				@Override
				public void run() {
					PyroTaskManager.super.undo();
				}
		});
	}

	private void cancelModelessOps() {
		if (EltaBex.getApp().get3DView() != null)
			EltaBex.getApp().get3DView().cancelCurrentTool();
	}

	/**
	 * When asked to retain the view camera, a reset still happens if the active view has no stored
	 * camera.
	 */
	private void resetCurrentCamera(boolean retainViewCamera) {
		// reset the camera and refresh the screen as long as the
		// application has been initialized as a GUI and we're
		// not told to preserve the existing view camera
		if ((EltaBex.getApp().get3DView() != null) &&
				(!retainViewCamera || (d_pyMod.getViews().getActiveView().get(View.PROP_CAMERA) == null)))
			EltaBex.getApp().get3DView().resetCurrentCamera();
	}

	private void selectTool(View.NavTool tool) {
		if (EltaBex.getApp().get3DView() != null)
			EltaBex.getApp().get3DView().setNavTool(tool);
	}

	private void showPreventModsError() {
		EltaBex app = EltaBex.getApp();
		JFrame mainFrame = app.getMainFrame();
		JOptionPane.showMessageDialog(mainFrame,
			"This model is write-protected. Operation aborted.");
	}

	public interface BypassWriteProtection {}

	/**
	 * Runs the base task, then repeatedly runs update tasks for direct dependents of objects
	 * changed in the previous pass until nothing more changes, keeping each pass's composite task
	 * so it can be undone.
	 */
	private static class RunWithDependenciesTask implements Task {
		private final PyroMod d_domain;
		private final Task d_baseTask;
		private List<Task> d_updateTasks;

		public RunWithDependenciesTask(PyroMod domain, Task baseTask) {
			d_domain = domain;
			d_baseTask = baseTask;
			d_updateTasks = new ArrayList<>();
		}

		@Override
		public boolean canUndo() { return d_baseTask.canUndo(); }

		@Override
		public int getEst() { return d_baseTask.getEst(); }

		@Override
		public void run() {
			d_updateTasks.clear();
			Events events = d_domain.getEvents();
			Set<IPyroObject> closedObjs = Collections.emptySet();
			Task task = d_baseTask;
			// Caps the cascade so cyclic dependencies cannot loop forever; reaching the cap is
			// reported below.
			final int MAX_ITER = 10;
			int m;
			for (m=0; m<MAX_ITER; ++m) {
				task.run();
				d_domain.updateGeom();

				// this may get quite complicated.  in event of a model change
				// (i.e., the domain is set to something else), we can't run
				// all this stuff anyway.
				if (events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED)) break;

				// find changed objects that we haven't already looked at and
				// see if they think they might have updated dependents.
				List<IPyroObject> changedObjs = new ArrayList<>();
				IEventRecord<IPyroObject> pyroEvents = events.getEvents(IPyroObject.class);
				// Changes that are only selection changes are not treated as edits.
				for (IPyroObject obj : pyroEvents.getChangedNotOfType(PyroMod.EVT_SEL)) {
					// An object already handled in an earlier pass is not revisited, which limits
					// repeated updates between mutually dependent objects.
					if (closedObjs.contains(obj)) continue;
					if (TVEntryPoints.ep(obj).getDependentsMayNeedUpdate(d_domain, obj))
						changedObjs.add(obj);
				}
				if (changedObjs.isEmpty()) break;

				// for each changed object, we want to find direct dependents that
				// may need to be updated.
				List<Task> updateTasks = new ArrayList<>();
				DepSnapshot ds = d_domain.getDependencies(changedObjs);
				for (IPyroObject changedObj : changedObjs) {
					Set<IDirectDependent> dependents = ds.findAllDependents(IDirectDependent.class, changedObj);
					if (dependents.isEmpty()) continue;

					// get changes for user object
					List<Object> objChanges = new ArrayList<>();
					pyroEvents.getChanges(changedObj, objChanges);

					// request a task to update the dependent.  it's important to
					// remember that the task has to work with the dep fields as
					// they currently stand (not as-is what they were prior to
					// performing the original action).
					for (IDirectDependent dep : dependents) {
						Task updateDepTask = dep.taskUpdateDep(changedObj, objChanges);
						// Dependents that need nothing return the shared EmptyTask instance, and
						// those are skipped.
						if (updateDepTask == EmptyTask.INSTANCE) continue;

						// record the update task
						updateTasks.add(updateDepTask);
					}
				}

				// no more updates
				if (updateTasks.isEmpty()) break;

				// run updates
				CompositeTask<PyroMod> ct = new CompositeTask<>(d_domain);
				for (Task t : updateTasks) ct.addTask(t);

				// make this the current task and continue.
				task = ct;

				// retain update tasks and closed objects for undo operation
				if (m==0) closedObjs = new IdentityHashSet<>();
				closedObjs.addAll(changedObjs);
				d_updateTasks.add(task);
			}
			if (System.getProperty("dev") != null)
				System.out.println("num update iterations = " + m);
			// The loop only ends with m equal to MAX_ITER when every pass produced more updates.
			if (m == MAX_ITER) {
				assert(false);
				System.err.println("Dependency update halted early - took too many iterations.");
			}
		}

		@Override
		public void undo() {
			// Update passes are undone newest first and the base task last, the reverse of the
			// order they ran.
			for (int m=d_updateTasks.size()-1; m>=0; --m) d_updateTasks.get(m).undo();
			d_baseTask.undo();
		}
	}
}
