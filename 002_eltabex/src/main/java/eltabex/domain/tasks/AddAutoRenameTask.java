package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

import melvotra.util.AUndoableTask;
import melvotra.util.theUtil;

/**
 * Adds objects to a group, first giving the named ones names no other object of the model holds
 * (so pasted or imported objects do not clash).
 */
public class AddAutoRenameTask<V> extends AUndoableTask {
	private final IPyroObject d_parent;
	private final List<V> d_objs;
	private AddTask<IPyroObject> d_add;
	private AutoRenameTask<INamed> d_rename;

	@SafeVarargs
	public AddAutoRenameTask(IPyroObject parent, V... objs) {
		this(parent, Arrays.asList(objs));
	}

	public AddAutoRenameTask(IPyroObject parent, Collection<? extends V> objs) {
		d_parent = parent;
		d_objs = new ArrayList<>(objs);
	}

	@Override
	public void run() {
		// The subtasks are built on the first run only, so a redo repeats the same names and the
		// same adds.
		if (d_add == null) {
			PyroMod domain = d_parent.getDomain();
			// Without a model no rename task is made, and the objects are added with their own
			// names.
			if (domain != null)
				d_rename = new AutoRenameTask<>(domain, theUtil.filter(d_objs, INamed.class));
			d_add = new AddTask<>(d_parent, theUtil.filter(d_objs, IPyroObject.class));
		}
		// Renaming comes before adding, so the objects never sit in the model under a clashing
		// name.
		if (d_rename != null) d_rename.run();
		d_add.run();
	}

	@Override
	public void undo() {
		// Undo goes the other way: remove first, then give back the old names.
		d_add.undo();
		if (d_rename != null) d_rename.undo();
	}
}
