package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import melvotra.util.AUndoableTask;

/**
 * Moves objects into a group at a position; objects from other groups are taken out of them.
 * Undo puts every object back in its old group at its old place.
 */
public class ReorderObjectsTask extends AUndoableTask {
	private final Composite<?> d_target;
	private final int d_index;
	private final List<IPyroObject> d_objs;
	private List<IPyroObject> d_oldParents;
	private int[] d_oldIndices;

	public ReorderObjectsTask(Composite<?> target, int index, Collection<? extends IPyroObject> objs) {
		d_target = target;
		d_index = index;
		d_objs = new ArrayList<>(objs);
	}

	public ReorderObjectsTask(Composite<?> target, int index, IPyroObject... objs) {
		this(target, index, Arrays.asList(objs));
	}

	@Override
	public void run() {
		PyroMod domain = d_target.getDomain();
		if (domain != null) domain.pauseUpdates();
		d_oldParents = new ArrayList<>(d_objs.size());
		d_oldIndices = new int[d_objs.size()];
		// the place among the members that stay
		int pos = 0, ix = 0;
		for (IPyroObject member : d_target.getMembers()) {
			// This counts the members before d_index that do not move. With A, B, C, D, index 3
			// and B moved, pos is 2, so B lands between C and D.
			if (ix++ >= d_index) break;
			if (!d_objs.contains(member)) pos++;
		}
		// All old parents and indexes are recorded before any removal, so each index is the
		// original one.
		for (int m = 0; m < d_objs.size(); m++) {
			IPyroObject obj = d_objs.get(m);
			IPyroObject parent = obj.getParent();
			d_oldParents.add(parent);
			// -1 marks an object with no group. Such an object is neither removed here nor put
			// back on undo.
			d_oldIndices[m] = parent instanceof Composite ? ((Composite<?>)parent).indexOf(obj) : -1;
		}
		for (int m = d_objs.size() - 1; m >= 0; m--)
			if (d_oldParents.get(m) instanceof Composite)
				((Composite<?>)d_oldParents.get(m)).remove(d_objs.get(m));
		d_target.insert(d_objs, Math.min(pos, d_target.getMembers().size()));
		if (domain != null) domain.resumeUpdates();
	}

	@Override
	public void undo() {
		PyroMod domain = d_target.getDomain();
		if (domain != null) domain.pauseUpdates();
		// The objects leave the target first, so the old indexes refer to groups without them.
		d_target.removeAll(d_objs);
		// back in the order of their old places, so each index counts the ones put back before it
		List<Integer> order = new ArrayList<>();
		for (int m = 0; m < d_objs.size(); m++)
			order.add(m);
		order.sort((a, b) -> Integer.compare(d_oldIndices[a], d_oldIndices[b]));
		for (int m : order) {
			IPyroObject parent = d_oldParents.get(m);
			if (!(parent instanceof Composite)) continue;
			Composite<?> comp = (Composite<?>)parent;
			// The index is clamped to the current size of the group, so the insert cannot go out
			// of range.
			int ix = Math.max(0, Math.min(d_oldIndices[m], comp.getMembers().size()));
			comp.insert(Arrays.asList(d_objs.get(m)), ix);
		}
		if (domain != null) domain.resumeUpdates();
	}
}
