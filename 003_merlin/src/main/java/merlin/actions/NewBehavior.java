/*
 * Adds a new named Behavior to the model after a modal naming dialog. The main-menu instance never
 * registers for selection events and keeps its default enabled state. The context-menu instance is
 * enabled only while the selection passes isSingleExclusive for BehaviorRoot. The dialog runs
 * under a read lock, and the behavior is then added, recorded for undo and selected under a write
 * lock.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.GotoExits;
import merlin.gui.NewDlg;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class NewBehavior extends AMerlinOp implements IEventObserver {
	/**
	 * Main menu hook for this operation
	 */
	public static final UIHook MENU_HOOK =
			new UIHook(new NewBehavior(true),Intl.intl("Add a Behavior..."));

	/**
	 * Context menu hook for this operation
	 */
	public static final UIHook CONTEXT_HOOK =
			new UIHook(new NewBehavior(false),Intl.intl("Add a Behavior..."));

	/**
	 * True for the main-menu instance, which skips selection tracking.
	 */
	private final boolean d_mainMenu;

	/**
	 * Ctor for {@link #MENU_HOOK} and {@link #CONTEXT_HOOK}.
	 * @param mainMenu true for the main menu hook
	 */
	public NewBehavior(boolean mainMenu) {
		d_mainMenu = mainMenu;
		if (!d_mainMenu) {
			SelectionObserver.add(this, IMerlinObj.class);
			update(null);
		}
	}

	@Override
	public void update(Events events) {
		MerlinData md = MerlinApp.getApp().getData();
		setEnabled(md.selection.isSingleExclusive(BehaviorRoot.class));
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		Behavior newBehavior = null;
		md.beginRead();
		try {
			NewDlg<Behavior> nd = new NewDlg<Behavior>(app.getActiveFrame(), md, Intl.intl("New Behavior"), Intl.intl("Behavior"), Behavior.class);
			// Any result other than 1 cancels without touching the data.
			if (nd.doModal() != 1)
				return;

			String name = nd.getName();
			Behavior baseBehavior = nd.getBaseObject();
			// Copies from the base behavior the user picked; when none is picked, a new GotoExits
			// is passed in its place.
			if (baseBehavior != null)
				newBehavior = new Behavior(name, baseBehavior);
			else
				newBehavior = new Behavior(name, new GotoExits());
		} finally {
			md.endRead();
		}

		md.beginWrite();
		try {
			Undo.begin(Intl.intl("New Behavior"));
			// The undo entry names md.behaviors and the new behavior and is recorded before the
			// add.
			Undo.insertUndoEntry_delete(md, md.behaviors, newBehavior);

			md.behaviors.add(newBehavior);
			// Clears the selection first, so the new behavior ends up as the only selected object.
			md.selection.clear();
			md.selection.select(newBehavior);

			Undo.end(md);
		} finally {
			md.endWrite();
		}
	}

}
