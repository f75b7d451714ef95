package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

import eltabex.domain.view.View;

import melvotra.util.AUndoableTask;
import melvotra.util.IPropertySet;

/**
 * Sets one property of several views, each to its own value.
 */
public class ViewPropTask<T> extends AUndoableTask {
	private final List<View> d_views;
	private final IPropertySet.Prop<T> d_prop;
	private final List<T> d_newVals = new ArrayList<>();
	private final List<T> d_oldVals = new ArrayList<>();

	private ViewPropTask(Collection<View> views, IPropertySet.Prop<T> prop, BiFunction<View, Integer, T> producer) {
		d_views = new ArrayList<>(views);
		d_prop = prop;
		// The producer runs once, here, so every run applies the same values even if the producer
		// would now give others.
		for (int m = 0; m < d_views.size(); m++)
			d_newVals.add(producer.apply(d_views.get(m), m));
	}

	/** The task that sets the property of each view to the value the producer gives for the view and its index. */
	public static <T> ViewPropTask<T> set(Collection<View> views, IPropertySet.Prop<T> prop,
			BiFunction<View, Integer, T> producer) {
		return new ViewPropTask<>(views, prop, producer);
	}

	@Override
	public void run() {
		// Cleared so that running again records the values as they are then, rather than adding
		// them after the first run's.
		d_oldVals.clear();
		for (int m = 0; m < d_views.size(); m++)
			d_oldVals.add(d_views.get(m).set(d_prop, d_newVals.get(m)));
	}

	@Override
	public void undo() {
		// This restores in reverse of the order run set them. If a view is listed twice, its value
		// from before run is the one restored last.
		for (int m = d_views.size() - 1; m >= 0; m--)
			d_views.get(m).set(d_prop, d_oldVals.get(m));
	}
}
