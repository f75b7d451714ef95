package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.List;

import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.util.NamedSorter;

import melvotra.util.AUndoableTask;

/**
 * Sorts the members of a group by name; undo puts back the old order.
 */
public class SortByNameTask extends AUndoableTask {
	private final Composite<?> d_group;
	private List<IPyroObject> d_oldOrder;

	public SortByNameTask(Composite<?> group) {
		d_group = group;
	}

	@Override
	public void run() {
		// The order is copied on each run, so undo restores the order from just before the sort.
		d_oldOrder = new ArrayList<>(d_group.getMembers());
		List<IPyroObject> sorted = new ArrayList<>(d_oldOrder);
		// Sorting a copy keeps the saved old order intact.
		sorted.sort(new NamedSorter());
		d_group.reorder(sorted);
	}

	@Override
	public void undo() {
		d_group.reorder(d_oldOrder);
	}
}
