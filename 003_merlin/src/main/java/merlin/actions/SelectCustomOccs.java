/*
 * Narrows the current selection to the occupants whose profile has local customizations.
 * getCustomAgents flattens the selected objects down to EgressAgent instances with a nonzero
 * getNumLocal count. update uses it to enable the action when occupant selection changes, and run
 * uses it to replace the selection under a write lock.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.util.MerlinUtil;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Select the customized occupants within the current selection.
 */
public class SelectCustomOccs extends AMerlinOp implements IEventObserver {

	public final static UIHook UI_HOOK = new UIHook(
			new SelectCustomOccs(),
			Intl.intl("Select Customized Occupants")
			);

	public SelectCustomOccs() {
		// recompute enabled when occupants are selected/deselected
		SelectionObserver.add(this, EgressAgent.class);
		update(null);
	}
	
	@Override
	public void update(Events events) {
		Collection<EgressAgent> customAgents = getCustomAgents(MerlinApp.getApp().getData().selection.getSelected(IMerlinObj.class));
		setEnabled(!customAgents.isEmpty());
	}
	
	private static Collection<EgressAgent> getCustomAgents(Collection<? extends IMerlinObj> objs) {
		return MerlinUtil.flatten(objs, EgressAgent.class, new Predicate<EgressAgent>() {
			@Override
			public boolean test(EgressAgent o) {
				// Any nonzero count of local entries marks the agent as customized.
				return o.getProfile().getNumLocal() != 0;
			}
		});
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {

		md.beginWrite();
		try {
			// The result is copied into a list first, so set receives a snapshot taken before the
			// selection changes.
			Collection<EgressAgent> agents = new ArrayList<>(getCustomAgents(md.selection.getSelected(IMerlinObj.class)));
			md.selection.set(agents);
		} finally {
			md.endWrite();
		
		}

		
	}
	

}
