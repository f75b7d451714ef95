package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Given a group of {@link IEgressOccupiable}s, select all {@link EgressAgent}s which
 * may occupy any of those components or any sub-components.
 */
public class SelectOccupants extends AMerlinOp implements IEventObserver {

	public final static UIHook UI_HOOK = new UIHook(
			new SelectOccupants(),
			Intl.intl("Select Occupants")
			);

	public SelectOccupants()  {

		SelectionObserver.add(this, IEgressOccupiable.class);
		update(null);
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		// select all agents that may exist in the selected components

		Set<IEgressOccupiable> ieComps = md.selection.getDeepSelected(IEgressOccupiable.class);
		Set<EgressAgent> occs = getOccupantsInNodes(md, ieComps);
		// Replaces the selection; if the selected components have no occupants, the result is an
		// empty selection.
		md.selection.clear();
		md.selection.selectAll(occs);


	}

	public static Set<EgressAgent> getOccupantsInNodes(MerlinData md, Set<IEgressOccupiable> nodes) {

		// add all agents from these components
		Set<EgressAgent> occs = new LinkedIdentityHashSet();
		for (IEgressOccupiable room : nodes) {
			occs.addAll(room.getOccupants());
		}
		return occs;

	}

	@Override
	public void update(Events events) {
		MerlinApp app = MerlinApp.getApp();
		MerlinData data = app.getData();
		MerlinSelectionModel sel = data.selection;
		setEnabled(!sel.isDeepEmpty(IEgressOccupiable.class));
	}


}
