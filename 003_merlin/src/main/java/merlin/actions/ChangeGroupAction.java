/*
 * Moves the selected composite elements under a different group node, picked in a dialog, as
 * undoable steps. update enables the action only when getValidChangeGroups finds a candidate. That
 * search starts from the top of the path from the selection's common parent and groups the deep
 * nodes by their filter predicate. It keeps the groups whose filter accepts every selected element
 * and drops the selected groups with their descendants. After the dialog, move records each
 * element's old parent and index, then applies MoveOp and RemoveGroupLeaderOp and stores the
 * inverse each returns as an undo entry.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressBlockage;
import merlin.gui.guiUtil;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.SortCache;
import melvotra.util.theUtil;

public class ChangeGroupAction extends AMerlinOp implements IEventObserver {

	public static final UIHook UI_HOOK = new UIHook(new ChangeGroupAction(), Intl.intl("Change &Group Node..."));

	public ChangeGroupAction() {
		// Listening to every selection change, not just one type, lets update recompute the
		// candidates whenever anything is selected or deselected.
		SelectionObserver.add(this, Object.class);
		update(null);
	}

	public void update(Events events) {
		MerlinApp app = MerlinApp.getApp();
		MerlinData data = app.getData();
		Set<ICompElement> sel = data.selection.getSelected(ICompElement.class);
		Set<Composite<?>> changeGroups = getValidChangeGroups(data, sel);
		setEnabled(!changeGroups.isEmpty());
	}

	private static boolean isValidMoveSet(MerlinData data, Collection<?> objs, Object commonParent) {
		// The set is valid only if some element is neither a Floor nor an EgressBlockage, a common
		// parent exists, and that parent is not the data root. A selection of only floors is
		// therefore rejected.
		return isMovable(objs) && commonParent != null && commonParent != data;
	}

	private static class MoveFilter implements Predicate<Object> {
		@Override
		public boolean test(Object o) {
			// A mix passes as long as one object is not a Floor or EgressBlockage.
			return !(o instanceof Floor) && !(o instanceof EgressBlockage);
		}
	}

	private static boolean isMovable(Collection<?> objs) {
		return !theUtil.filter(objs, new MoveFilter()).isEmpty();
	}

	/**
	 * return allowable Change Groups for the given selection
	 */
	public static Set<Composite<?>> getValidChangeGroups(MerlinData md, Set<ICompElement> objs) {
		// When the objects share no parent the result is null, and the overload below returns an
		// empty set.
		Object commonParent = md.hierarchy.getCommonParent(objs);
		return getValidChangeGroups(md, objs, commonParent);
	}

	public static Set<Composite<?>> getValidChangeGroups(MerlinData md, Set<? extends ICompElement> objs,
			Object commonParent) {
		if (!isValidMoveSet(md, objs, commonParent))
			return Collections.emptySet();
		Set<Composite<?>> validChangeGroups = new LinkedIdentityHashSet();
		md.beginRead();

		try {
			// Selected groups and all their descendants are dropped as targets, because moving a
			// group into itself or below itself would make it its own ancestor.
			Set<Composite> invalidGroups = new IdentityHashSet();
			for (ICompElement selObj : objs) {
				if (selObj instanceof Composite) {
					Composite<?> group = (Composite<?>) selObj;
					invalidGroups.add(group);
					invalidGroups.addAll(group.getDeepNodes());
				}
			}

			// The first entry of the path toward md becomes the search root, and the root is
			// offered as a target only when it is not md.floors.
			Object[] path = md.hierarchy.getPath(commonParent, md, false);
			assert (path.length >= 1);

			commonParent = (Composite<?>) path[0];
			addChangeGroups(md, validChangeGroups, objs, (Composite<?>) commonParent, commonParent != md.floors);

			validChangeGroups.removeAll(invalidGroups);
		} finally {
			md.endRead();
		}
		return validChangeGroups;
	}

	private static void addChangeGroups(MerlinData md, //
			Collection<Composite<?>> resultGroups, //
			Collection<? extends ICompElement> testObjs, Composite<?> rootGroup, boolean includeRoot) {
		// Groups are keyed by their filter in first-seen order, so each distinct filter is tested
		// against the selection once, and the accepted groups keep root-then-deep-node order.
		Map<Predicate<ICompElement>, List<Composite<?>>> filterGroupMap = new LinkedHashMap<>();
		if (includeRoot)
			mapFilterToGroup(rootGroup, filterGroupMap);

		// get all deep nodes
		Collection<Composite> deepGroups = rootGroup.getDeepNodes();
		for (Composite<?> changeGroup : deepGroups)
			mapFilterToGroup(changeGroup, filterGroupMap);

		// flatten
		for (Map.Entry<Predicate<ICompElement>, List<Composite<?>>> entry : filterGroupMap.entrySet())
			if (accept(md, entry.getKey(), testObjs))
				resultGroups.addAll(entry.getValue());
	}

	private static void mapFilterToGroup(Composite<?> group, Map<Predicate<ICompElement>, List<Composite<?>>> map) {
		Predicate<ICompElement> filter = group.getFilter();
		List<Composite<?>> filterGroups = map.get(filter);
		if (filterGroups == null)
			map.put(filter, filterGroups = new ArrayList<>());
		filterGroups.add(group);
	}

	/**
	 * Returns true only if the filter accepts every object; one rejection excludes all groups
	 * sharing that filter.
	 */
	private static boolean accept(MerlinData md, Predicate<ICompElement> filter, Collection<? extends ICompElement> objs) {
		for (ICompElement obj : objs) {
			if (!filter.test(obj))
				return false;
		}
		return true;
	}

	public void run(MerlinApp app, MerlinData md) {
		MerlinSelectionModel sel = md.selection;
		assert !sel.isEmpty();

		Set<ICompElement> objs;
		md.beginRead();
		try {
			// The read lock covers only the snapshot, because getValidChangeGroups takes its own
			// read lock.
			objs = sel.getSelected(ICompElement.class);
		} finally {
			md.endRead();
		}

		Set<Composite<?>> validChangeGroups = getValidChangeGroups(md, objs);
		if (validChangeGroups.isEmpty())
			return;

		GroupChooserDlg dlg = new GroupChooserDlg(app.getMainFrame(), validChangeGroups);
		if (dlg.doModal() == 1) {
			md.beginWrite();
			try {
				Undo.begin(Intl.intl("Change Group Node"));
				// Passing the target's current child count as the insert position appends the
				// moved elements after its existing children.
				move(md, objs, dlg.getGroup(), dlg.getGroup().getChildren().size());
				Undo.end(md);
			} finally {
				md.endWrite();
			}
		}
	}

	/**
	 * move a group of objects to a new parent at a specified index.
	 *
	 * this is written in terms of an undo operation.
	 */
	public static void move(MerlinData md, Collection<? extends ICompElement> objs, Composite<?> target, int insertPos) {
		// Each element's index in its parent comes from a SortCache built once per parent.
		// Elements without a parent get no record, so they are neither moved nor restored.
		List<MoveRecord> src = new ArrayList<>(objs.size());
		Map<Composite<?>, SortCache<ICompElement>> parentIxMaps = new IdentityHashMap<>();
		for (ICompElement ec : objs) {
			Composite<?> parent;
			if ((parent = (Composite<?>) md.hierarchy.getParent(ec)) != null) {
				SortCache<ICompElement> ixCache = parentIxMaps.get(parent);
				if (ixCache == null) {
					ixCache = new SortCache<ICompElement>(parent.getMembers());
					parentIxMaps.put(parent, ixCache);
				}
				int ix = ixCache.indexOf(ec);
				src.add(new MoveRecord(ec, parent, ix));
			}
		}

		// The forward MoveOp returns its reverse as the undo entry; the leader clearing then runs
		// on the same records.
		MoveOp op = new MoveOp(src, target, insertPos, true);
		Undo.insertEntry(md, op.perform(md.selection));

		RemoveGroupLeaderOp removeGroupLeaderOp = new RemoveGroupLeaderOp(src);
		Undo.insertEntry(md, removeGroupLeaderOp.perform(md.selection));
	}

	private static class MoveRecord {
		public final ICompElement moveObj;

		public final Composite<?> oldParent;
		public final int oldPos;

		public MoveRecord(ICompElement moveObj, Composite<?> oldParent, int oldPos) {
			this.moveObj = moveObj;
			this.oldParent = oldParent;
			this.oldPos = oldPos;
		}
	}

	private static class MoveOp implements Undo.UndoOp {

		/**
		 * true runs doAction and false runs undoAction; perform returns a copy with the flag
		 * flipped, so undo and redo alternate.
		 */
		private final boolean d_ascend;
		private final List<MoveRecord> d_src;
		private final Composite d_dest;
		private final int d_insertPos;

		public MoveOp(List<MoveRecord> src, Composite<?> dest, int insertPos, boolean ascend) {
			d_dest = dest;
			d_src = src;
			d_insertPos = insertPos;
			d_ascend = ascend;
		}

		public Undo.UndoOp perform(MerlinSelectionModel sel) {
			Undo.UndoOp undo = new MoveOp(d_src, d_dest, d_insertPos, !d_ascend);

			// Updates stay paused while members are removed and inserted, and they resume before
			// the change events below are fired.
			MerlinApp.getApp().getData().pauseUpdates(false);

			if (d_ascend)
				doAction();
			else
				undoAction();

			MerlinApp.getApp().getData().resumeUpdates();

			// Afterwards the selection holds exactly the moved elements.
			sel.clear();

			d_dest.changedEvt(MerlinData.CHILDREN_CHANGED);
			for (MoveRecord mr : d_src) {
				mr.oldParent.changedEvt(MerlinData.CHILDREN_CHANGED);
				mr.moveObj.changedEvt(new Object[] { MerlinData.PARENT_CHANGED });
				sel.select(mr.moveObj);
			}

			return undo;
		}

		public void doAction() {
			Set<ICompElement> toInsert = new LinkedIdentityHashSet();
			for (MoveRecord pair : d_src)
				toInsert.add(pair.moveObj);

			// The anchor is the last member, among the first d_insertPos, that is not being moved,
			// because removing moved elements shifts indexes. Example: dest [A,B,C], moving B at
			// position 2 gives anchor A; after removal dest is [A,C], insertIx is 1, and the
			// result is [A,B,C].
			ICompElement insertAfter = null;
			Iterator<ICompElement> objit = d_dest.getMembers().iterator();
			for (int ix = 0; objit.hasNext() && ix < d_insertPos; ix++) {
				ICompElement obj = objit.next();
				if (!toInsert.contains(obj))
					insertAfter = obj;
			}

			for (MoveRecord pair : d_src)
				pair.oldParent.remove(pair.moveObj);

			// With no anchor the elements go to the front at index 0; otherwise they go just after
			// the anchor's new position.
			int insertIx = 0;
			if (insertAfter != null) {
				insertIx = 1;
				for (Object obj : d_dest.getMembers()) {
					if (obj == insertAfter)
						break;
					insertIx++;
				}
			}

			d_dest.insert(toInsert, insertIx);
		}

		public void undoAction() {
			Map<Composite, List<MoveRecord>> parentMap = new LinkedIdentityHashMap();
			// Records are removed from dest in reverse and grouped by old parent. Sorting each
			// group by ascending old index, for example 1 then 3, lets insert rebuild the original
			// order.
			for (int m = d_src.size() - 1; m >= 0; --m) {
				MoveRecord pair = d_src.get(m);
				d_dest.remove(pair.moveObj);

				List<MoveRecord> oldParentObjs = parentMap.get(pair.oldParent);
				if (oldParentObjs == null)
					parentMap.put(pair.oldParent, oldParentObjs = new ArrayList());
				oldParentObjs.add(pair);
			}

			Comparator<MoveRecord> mrCompare = new Comparator<MoveRecord>() {
				public int compare(MoveRecord o1, MoveRecord o2) {
					return (o1.oldPos - o2.oldPos);
				}
			};

			for (Map.Entry<Composite, List<MoveRecord>> entry : parentMap.entrySet()) {
				List<MoveRecord> moveRecs = entry.getValue();
				Collections.sort(moveRecs, mrCompare);

				ICompElement[] objs = new ICompElement[moveRecs.size()];
				int[] ixes = new int[moveRecs.size()];
				for (int m = 0; m < moveRecs.size(); m++) {
					MoveRecord mr = moveRecs.get(m);
					objs[m] = mr.moveObj;
					ixes[m] = mr.oldPos;
				}

				entry.getKey().insert(objs, ixes);
			}
		}
	}

	public static class RemoveGroupLeaderOp implements Undo.UndoOp {

		private List<MoveRecord> src;

		public RemoveGroupLeaderOp(List<MoveRecord> src) {
			this.src = src;
		}

		@Override
		public Undo.UndoOp perform(MerlinSelectionModel sel) {
			// An OccGroupObj loses its leader when the moved element is a Proxy for that leader
			// agent.
			Set<OccGroupObj> occGroups = new LinkedHashSet<>();
			for (MoveRecord rec : src) {
				if (rec.oldParent instanceof OccGroupObj) {
					OccGroupObj group = (OccGroupObj) rec.oldParent;
					EgressAgent leader = group.getProperty(OccGroupObj.PROP_GROUP_LEADER);
					if (rec.moveObj instanceof Proxy && ((Proxy) rec.moveObj).getObj() == leader) {
						occGroups.add(group);
					}
				}
			}
			// The restore op is created before any property is cleared, so it is built while the
			// old leaders are still set.
			Undo.UndoOp undo = new Undo.PropRestoreOp(OccGroupObj.PROP_GROUP_LEADER, occGroups);
			for (OccGroupObj group : occGroups) {
				group.setProperty(OccGroupObj.PROP_GROUP_LEADER, null);
			}

			return undo;
		}

	}

	public class GroupChooserDlg extends guiDialog {

		private guiComboBox<?> d_groups;

		public GroupChooserDlg(JFrame owner, Collection<Composite<?>> nodes) {
			super(owner, Intl.intl("Change Group Node"), 9);

			Object topLevel = getTopLevel(nodes);

			d_groups = new guiComboBox(nodes);
			d_groups.setRenderer(new CompositeRenderer(topLevel));

			guiPanel p = getDialogPane();
			p.setLayout(new GridBagLayout());

			int x = 0, y = 0;
			GridBagUtil.add(p, new guiLabel(Intl.intl("New Group Node") + ":"), x++, y, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(p, d_groups, x++, y++, 1, 1, 0, 6, 0, 0, 1, 1.0, 1.0, GridBagConstraints.WEST);
		}

		private Object getTopLevel(Collection<Composite<?>> nodes) {
			MerlinData md = MerlinApp.getApp().getData();
			// Path lengths are stored on the first pass so getPath runs once per node. Only the
			// shallowest nodes are kept; for lengths 2, 3, 2 the first and third, whose common
			// parent is returned.
			int[] levels = new int[nodes.size()];
			int ix = 0;
			int fewestLevels = Integer.MAX_VALUE;
			for (Composite<?> node : nodes) {
				Object[] path = md.hierarchy.getPath(node);
				levels[ix++] = path.length;
				if (path.length < fewestLevels)
					fewestLevels = path.length;
			}
			List<Composite<?>> topGroups = new ArrayList<>();
			ix = 0;
			for (Composite<?> node : nodes) {
				int level = levels[ix++];
				if (level == fewestLevels)
					topGroups.add(node);
			}
			return md.hierarchy.getCommonParent(topGroups);
		}

		public Composite<?> getGroup() {
			return (Composite<?>) d_groups.getSelectedItem();
		}
	}

	private static class CompositeRenderer extends DefaultListCellRenderer {

		private final Object d_topLevel;

		public CompositeRenderer(Object topLevel) {
			d_topLevel = topLevel;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			MerlinData md = MerlinApp.getApp().getData();
			Composite<?> group = (Composite<?>) value;

			// Each path entry beyond the first adds four spaces of indent, so a path of three
			// entries gives eight spaces before the name.
			Object[] path = MerlinApp.getApp().getData().hierarchy.getPath(group, d_topLevel, false);
			String name = "";
			for (int m = 0; m < path.length - 1; ++m)
				name += "    ";
			name += group.getName();
			// setText runs after decoration, so the indented name is the text that is shown.
			guiUtil.decorateCellRenderer(md, value, this, isSelected, cellHasFocus);
			setText(name);
			return this;
		}
	}
}
