/*
 * Inserts a fixed list of objects into a Composite at an index; undo removes those same objects.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import melvotra.util.AUndoableTask;

/**
 * Inserts objects into a group at a position.
 */
public class InsertTask<V extends IPyroObject> extends AUndoableTask {
	private final Composite<?> d_parent;
	private final int d_index;
	private final List<V> d_objs;

	@SafeVarargs
	public InsertTask(Composite<?> parent, int index, V... objs) {
		this(parent, index, Arrays.asList(objs));
	}

	public InsertTask(Composite<?> parent, int index, Collection<? extends V> objs) {
		d_parent = parent;
		d_index = index;
		d_objs = new ArrayList<>(objs);
	}

	@Override
	public void run() {
		// An index past the end is clamped to the current member count, so index 10 into a group
		// of 3 members appends the objects.
		d_parent.insert(d_objs, Math.min(d_index, d_parent.getMembers().size()));
	}

	@Override
	public void undo() {
		d_parent.removeAll(d_objs);
	}
}
