package merlin.actions;

import java.util.Collection;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class SelectConflictingComps extends AMerlinOp implements IEventObserver {


	public final static UIHook UI_HOOK = new UIHook(new SelectConflictingComps(),
			Intl.intl("Select Conflicting Components"));


	/**
	 * Keep track of events so we can detect when components are modified
	 */
	public SelectConflictingComps() {
		// Listens to all model events, not only selection changes, because conflicts can change
		// when any component is edited.
		MerlinApp.getApp().getData().getEvents().addObserver(this);

		update(null);
	}

	public static Predicate<IEgressComp> getFilter() {
		return new Predicate<IEgressComp>() {
			@Override
			public boolean test(IEgressComp o) {
				return !o.getConflicts().isEmpty();
			}
		};
	}

	/**
	 * Recompute enabled state when components change
	 */
	@Override
	public void update(Events events) {


		// A null event set comes from the constructor's initial call.
		if (events == null) {
			// No initial event set -- check everything
			// but only do a cheap comparison!
			updateEnabled();
			return;
		}

		IEventRecord<IEgressComp> evts = events.getEvents(IEgressComp.class, new Class[0]);

		// just do a cheap test (no exhaustive checking).
		
		if (evts.isModified()) {
			// Any modification might affect this operation.
			// Just do it unconditionally.
			updateEnabled();
			return;
		}

	}

	protected void updateEnabled() {
		MerlinData md = MerlinApp.getApp().getData();
		Collection<IEgressComp> comps = md.selection.getDeepSelected(IEgressComp.class);
		comps = theUtil.filter(comps, getFilter());
		setEnabled(!comps.isEmpty());
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {

		md.beginWrite();
		try {
			// The selection is read before it is cleared, because the loop below needs it.
			Collection<IEgressComp> comps = MerlinApp.getApp().getData().selection.getDeepSelected(IEgressComp.class);
			comps = theUtil.filter(comps, getFilter());
			
			md.selection.clear();
			
			for (IEgressComp comp : comps) {
				for (Pair<IEgressComp, IEgressComp.ConflictType> conflict : comp.getConflicts()) {
					// Only the other component of each conflict pair is selected; the original
					// components stay deselected unless they conflict with each other.
					md.selection.select((Object)conflict.v1);
				}
			}
		} finally {
			md.endWrite();
		}
	}


}
