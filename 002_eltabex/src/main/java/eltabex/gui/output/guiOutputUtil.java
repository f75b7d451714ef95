package eltabex.gui.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.Tasks;

import melvotra.util.CompositeTask;
import melvotra.util.Task;

/**
 * Helpers for the output dialogs.
 */
public class guiOutputUtil {

	/**
	 * Returns a convenience task that adds all items in newObjs that are not already
	 * in root, and removes all things in root that aren't in newObjs.
	 */
	public static <T extends IPyroObject> Task taskReplaceObjs(Composite<T> root, Collection<? extends T> newObjs ) {
		// A snapshot of root is taken before the task runs. Membership is tested with contains,
		// that is equals, so equal new objects keep the old instance and are neither removed nor
		// added.
		List<T> oldObjs = new ArrayList<>(root.flatten());
		List<T> removed = new ArrayList<>();
		List<T> added = new ArrayList<>();
				
		for ( T oldObj : oldObjs ) {
			if ( !newObjs.contains(oldObj) ) removed.add(oldObj);
		}
		
		for ( T newObj : newObjs ) {
			if ( !oldObjs.contains(newObj) ) added.add( newObj );
		}
		
		CompositeTask task = new CompositeTask<>(root.getDomain());
		// Empty lists add no subtask, so an unchanged list gives an empty composite task. Deletes
		// are queued before adds.
		if ( !removed.isEmpty() ) task.addTask( Tasks.delete(removed) );
		if ( !added.isEmpty() ) task.addTask( new AddTask<>(root, added ) );
		return task;
	}
	
}
