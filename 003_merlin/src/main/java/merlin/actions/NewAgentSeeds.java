/*
 * Gives every deep-selected occupant a new profile seed as one undoable step. The action is
 * enabled only while the deep selection contains an EgressAgent. Before any seed changes, run
 * records an undo entry whose restorer captures each agent's current seed, and undo later sets
 * those seeds back.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;

/**
 * Generate new occupant parameter seeds
 */
public class NewAgentSeeds extends AMerlinOp implements IEventObserver {
	/**
	 * The 'main menu' hook
	 */
	public static final UIHook UI_HOOK = new UIHook(new NewAgentSeeds(),
													Intl.intl("Randomize,-,Generate new random seeds for occupant profiles"));

	/**
	 * Ctor for {@link #UI_HOOK}.
	 */
	public NewAgentSeeds() {
		// Re-evaluates the enabled state on EgressAgent selection changes; the direct call sets it
		// at construction.
		SelectionObserver.add(this, EgressAgent.class);
		update(null);
	}

	@Override
	public void update(Events events) {
		MerlinData data = MerlinApp.getApp().getData();
		MerlinSelectionModel sel = data.selection;
		setEnabled(!sel.isDeepEmpty(EgressAgent.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		md.beginWrite();
		try {
			Undo.begin(Intl.intl("Randomize"));

			// get selected agents
			Set<EgressAgent> selObjs = md.selection.getDeepSelected(EgressAgent.class);
			// With no agents selected, nothing is changed, and the finally block still releases
			// the write lock.
			if (selObjs.isEmpty())
				return;

			// once we know objects are selected, we know for sure that we will not exit w/o making undo entry, since seed restorer actually gets seeds
			Undo.insertUndoEntry_restore(md, new SeedRestorer(selObjs));

			for (EgressAgent agent: selObjs) {
				agent.newProfileSeed();
			}
			Undo.end(md);
		} finally {
			md.endWrite();
		}
	}

	/**
	 * Undo support holding the agents whose seeds are about to change.
	 */
	private static class SeedRestorer implements IRestorable {
		Collection<EgressAgent> d_selAgents;

		public SeedRestorer(Collection<EgressAgent> selAgents) {
			d_selAgents = selAgents;
		}

		@Override
		public Object getRestoreObj() {
			// A snapshot keyed by agent identity. Because it is taken before newProfileSeed runs,
			// it holds the old seeds that undo restores.
			LinkedIdentityHashMap<EgressAgent, Long> oldSeeds = new LinkedIdentityHashMap<EgressAgent, Long>();
			for (EgressAgent agent: d_selAgents) {
				long oldSeed = agent.getProfileSeed();
				oldSeeds.put(agent, oldSeed);
			}
			return oldSeeds;
		}

		@Override
		public void restoreFrom(Object obj) {
			// Expects the map built by getRestoreObj and writes each stored seed back to its
			// agent.
			assert obj instanceof Map;
			@SuppressWarnings("unchecked")
			Map<EgressAgent, Long> oldSeeds = (Map<EgressAgent, Long>)obj;
			for (Map.Entry<EgressAgent, Long> entry: oldSeeds.entrySet()) {
				entry.getKey().setProfileSeed(entry.getValue());
			}
		}
	}
}
