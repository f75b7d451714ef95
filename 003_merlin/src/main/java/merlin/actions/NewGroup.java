/*
 * Offers a new-group-node action in a menu variant and a context variant; only the context variant
 * watches Composite selections and enables itself when exactly one selected composite passes the
 * shared filter. Running it collects candidate parents (filtered top-level children of the data,
 * then all floors) and picks a default parent. It then shows a modal dialog under the read lock.
 * After confirmation it takes the write lock, creates the group on the chosen parent, records
 * undo, makes the group the working group when it sits under the active floor, and selects it.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.gui.NewGroupDlg;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.theUtil;

public class NewGroup extends AMerlinOp implements IEventObserver
{
	public static final UIHook MENU_HOOK = new UIHook(new NewGroup(false), Intl.intl("New Group Node...,-,Add a new group node"));
	public static final UIHook CONTEXT_HOOK = new UIHook(new NewGroup(true), Intl.intl("New Group Node...,-,Add a new group node"));

	private final boolean d_context;

	public NewGroup(boolean context)
	{
		d_context = context;
		if (d_context)
		{
			SelectionObserver.add(this, Composite.class);
			// Sets the enabled state before any selection event arrives.
			update(null);
		}
	}

	/**
	 * One rule, shared by update, run and the dialog, decides which composites may receive a new
	 * group.
	 */
	private final static Predicate<Composite> s_filter = c -> c.canAddGroup();

	@Override
	public void update(Events events)
	{
		if (d_context)
		{
			MerlinData md = MerlinApp.getApp().getData();
			setEnabled(md.selection.getSelectionCount() == 1
					&& md.selection.isExclusive(Composite.class)
					&& s_filter.test(md.selection.getSelected(Composite.class).iterator().next()));
		}
	}

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Composite<?> defRoot = null;
		if (d_context)
		{
			defRoot = md.selection.getSelected(Composite.class).iterator().next();
		}

		List<Composite> roots = new ArrayList<>();
		roots.addAll(theUtil.filter(md.getChildren(), Composite.class, s_filter));
		roots.addAll(md.floors.getMembers(Floor.class));
		if (defRoot == null)
		{
			defRoot = roots.iterator().next();
		}

		addNewGroup(app, md, roots, defRoot);
	}

	public static void addNewGroup(MerlinApp app, MerlinData md, Collection<? extends Composite> roots, Composite<?> defRoot)
	{
		md.beginRead();
		NewGroupDlg<Composite> dlg;
		try
		{
			dlg = new NewGroupDlg<Composite>(app.getMainFrame(), md, roots,
					defRoot, Composite.class, s_filter, Intl.intl("Group Node"));
			// Any dialog result other than 1 returns with nothing changed; the finally still
			// releases the read lock.
			if (dlg.doModal() != 1) return;
		}
		finally
		{
			md.endRead();
		}

		md.beginWrite();
		try
		{
			Composite<?> parentGroup = dlg.getParentGroup();
			String newName = dlg.getNewGroupName();
			Composite<?> group = parentGroup.newGroup(newName);
			// Returning here comes before Undo.begin, so a null group leaves no empty undo step.
			if (group == null) return;
			Undo.begin(Intl.intl("New Group Node"));
			// The undo entry is a delete of the group from its parent, so undoing removes the
			// added group.
			Undo.insertUndoEntry_delete(md, parentGroup, group);
			parentGroup.add(group);
			// Only groups under the active floor become the working group, and the cast requires
			// such a group to be a GeomComposite.
			if (md.hierarchy.isDescendent(md.activeFloor(), group))
			{
				SetWorkingGroup.setWorkingGroup(md, md.activeFloor(), (GeomComposite) group);
			}
			md.selection.set(group);
			Undo.end(md);
		}
		finally
		{
			md.endWrite();
		}
	}
}
