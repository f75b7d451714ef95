/*
 * Replaces the selected composites with all of their deep members, under a write lock.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Expand the subitems of the current selection.
 */
public class SelectSubitems extends AMerlinOp implements IEventObserver {

	public final static UIHook UI_HOOK = new UIHook(
			new SelectSubitems(),
			Intl.intl("Select Subitems")
			);

	public SelectSubitems()  {
		SelectionObserver.add(this, Composite.class);
		// The private no-argument update is shared by this constructor and the event callback.
		update();
	}
	
	@Override
	public void update(Events events) {
        update();
	}
	
    private void update() {
		setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(Composite.class));
	}
    
	@Override
	public void run(MerlinApp app, MerlinData md) {
		md.beginWrite();
		try {
			// Only directly selected composites are expanded, although the enabled check looks at
			// deeply selected ones.
			Collection<Composite> selObjs = md.selection.getSelected(Composite.class);
			// Clearing first means the composites themselves end up deselected, leaving only their
			// members.
			md.selection.clear();
			for (Composite<?> selObj : selObjs) {
				md.selection.selectAll(selObj.getDeepMembers());
			}
		} finally {
			md.endWrite();
		}
	}

}
