/*
 * Makes one new movement group from every deep-selected agent, once it has checked that they share
 * a single movement behavior.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.EgressAgent;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class CreateSingleGroupAction extends AMerlinOp implements IEventObserver
{
	public static final String actionName = Intl.intl("New Movement Group from Selection");
	public static final UIHook UI_HOOK = new UIHook(new CreateSingleGroupAction(), actionName);

	public CreateSingleGroupAction()
	{
		SelectionObserver.add(this, EgressAgent.class);
		update(null);
	}

	/**
	 * The agent set is read under the read lock and reused after it is released to build the
	 * group.
	 */
	public void run(MerlinApp app, MerlinData md)
	{
		// make sure selected agents all have same movement behavior
		md.beginRead();
		Set<EgressAgent> agents = md.selection.getDeepSelected(EgressAgent.class);
		if (!CreateGroupsAction.verifySingleBehavior(agents, app))
		{
			// The read lock is released before the early return, because the lock calls are not
			// paired in a finally block.
			md.endRead();
			return;
		}
		md.endRead();

		// create new occ group
		md.beginWrite();
		OccGroupObj newGroup = OccGroupObj.newGroup(md.occGroupNameGen.nextName(), agents, null, null);
		Undo.begin(actionName);
		// The new group is appended after the existing groups inside the undo step, so undo
		// removes it.
		AddObject.add(md, md.occGroups, md.occGroups.getChildren().size(), new OccGroupObj[] { newGroup });
		Undo.end(md);
		md.endWrite();
	}

	@Override
	public void update(Events events)
	{
		MerlinApp app = MerlinApp.getApp();
		MerlinData data = app.getData();
		MerlinSelectionModel sel = data.selection;

		// Enabled as soon as any agent is found anywhere in the selection.
		this.setEnabled(!sel.isDeepEmpty(EgressAgent.class));
	}
}
