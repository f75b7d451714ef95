/*
 * Builds undoable tasks that make a dependent swap one depended-on domain object for another. When
 * the dependent is not itself a domain object, the task is wrapped so that the nearest domain
 * objects above it in a snapshot get changed events.
 */
package eltabex.domain.dependencies;

import java.util.Collection;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import melvotra.util.ATask;
import melvotra.util.Task;

public class DepUtil {

	/**
	 * Returns {@code dep.taskReplaceDep(old,repl)} with an additional wrapper that fires changed events on all parent
	 * domain objects.
	 */
	public static Task getReplacementTask(DepSnapshot deps, IDirectDependent dep, IPyroObject old, IPyroObject repl) {
		Task baseTask = dep.taskReplaceDep(old,repl);
		// Dependents that are domain objects get the bare task, with no added events.
		if(dep instanceof IPyroObject) return baseTask;
		// The ancestor walk stops at the first domain object on each path, so only the nearest
		// ones are collected.
		Set<IPyroObject> domainParents = deps.getAncestors(IPyroObject.class,dep);
		return new ReplacementTask(baseTask,domainParents);
	}

	private static class ReplacementTask extends ATask {
		private final Task d_baseTask;
		private final IPyroObject[] d_domainParents;
		public ReplacementTask(Task baseTask, Collection<? extends IPyroObject> domainParents) {
			d_baseTask = baseTask;
			d_domainParents = domainParents.toArray(new IPyroObject[domainParents.size()]);
		}
		@Override public boolean canUndo() { return d_baseTask.canUndo(); }
		/**
		 * Updates are paused around the change, and each parent fires its event while updates are
		 * still paused.
		 */
		@Override public void run() {
			pauseEvts();
			d_baseTask.run();
			fireEvts();
			resumeEvts();
		}
		@Override
		public void undo() {
			pauseEvts();
			d_baseTask.undo();
			fireEvts();
			resumeEvts();
		}

		private void pauseEvts() {
			PyroMod domain = domain();
			if(domain!=null) domain.pauseUpdates();
		}
		private void resumeEvts() {
			PyroMod domain = domain();
			if(domain!=null) domain.resumeUpdates();
		}
		/**
		 * The domain comes from the first parent. With no parents, pausing and resuming are
		 * skipped.
		 */
		private PyroMod domain() { return d_domainParents.length > 0 ? d_domainParents[0].getDomain() : null; }
		private void fireEvts() { for(IPyroObject obj : d_domainParents) obj.changedEvt(); }
	}

}
