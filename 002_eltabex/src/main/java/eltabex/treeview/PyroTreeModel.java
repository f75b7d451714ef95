/*
 * Presents the PyroMod mediator as a Swing tree: the mediator is the root, and each object's
 * children, leaf status, renaming, parent and drag-and-drop rules come from the entry point looked
 * up for that object. Child lists are cached per parent and built on first request. update() drops
 * the stale caches and then turns change events into insert, structure and node notifications
 * grouped by parent. Drag packets record the dragged objects and their common parent, and drops
 * run as a task through the mediator's task manager.
 */
package eltabex.treeview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;

import melvotra.gui.IDnDTreeModel;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.SortCache;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class PyroTreeModel implements IDnDTreeModel {
	private final PyroMod d_mediator;
	private final List<TreeModelListener> d_listeners;
	/**
	 * Set through setDragging by the view; the selection handler reads it and ignores selection
	 * changes while a drag is in progress.
	 */
	private boolean d_dragging;
	/**
	 * Keyed by identity, so distinct but equal objects get separate caches; an entry lives until
	 * one of the invalidate methods removes it, and is then rebuilt on the next lookup.
	 */
	private Map<Object,SortCache> d_caches;

	public PyroTreeModel(PyroMod pMod) {
		d_mediator = pMod;
		d_listeners = new ArrayList<TreeModelListener>();
		d_dragging = false;
		d_caches = new IdentityHashMap<Object,SortCache>();
	}

	@Override
	public void addTreeModelListener(TreeModelListener tml) {
		d_listeners.add(tml);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener tml) {
		d_listeners.remove(tml);
	}

	public <T> TVEntryPoint<T> ep(T obj) {
		return TVEntryPoints.ep(obj);
	}

	/** Gets the root node as specified for this model. */
	@Override
	public Object getRoot() {
		return d_mediator;
	}

	private void invalidateCaches() {
		d_caches.clear();
	}
	
	/**
	 * Only the listed parents lose their cached child lists; caches of their descendants stay. The
	 * key set follows the identity map, so removal matches by identity.
	 */
	private void invalidateChildCaches(Collection<?> parents) {
		d_caches.keySet().removeAll(parents);
	}

	/**
	 * Retrieves the SortCache for the specified object, building it on first use.
	 * If the object has no entry point, then null is returned.
	 */
	private SortCache getSortCache(Object mgr) {
		// When there is no entry point, nothing is stored, so each later call repeats the lookup
		// and again returns null.
		@SuppressWarnings("rawtypes") SortCache cache = d_caches.get(mgr);
		if(cache == null) {
			TVEntryPoint ep = ep(mgr);
			if(ep != null) {
				// The child list is captured once here and served unchanged until update()
				// invalidates this parent.
				cache = new SortCache(ep.getTreeviewChildren(d_mediator, mgr));
				d_caches.put(mgr, cache);
			}
		}
		return cache;
	}

	@Override
	public boolean isLeaf(Object obj) {
		TVEntryPoint ep = ep(obj);
		if(ep == null) {
			return true;
		}
		return ep.isLeaf(d_mediator, obj);
	}

	/** Returns the number of children of <code>parent</code>. */
	@Override
	public int getChildCount(Object parent) {
		SortCache ixCache = getSortCache(parent);
		// An object without an entry point reports zero children, which matches isLeaf returning
		// true for it.
		if(ixCache == null) {
			return 0;
		}
		return ixCache.size();
	}

	/**
	 * Returns the child of <code>parent</code> at index <code>index</code> in the
	 * parent's child array.
	 */
	@Override
	public Object getChild(Object parent, int index) {
		SortCache ixCache = getSortCache(parent);
		// Callers must only pass parents that have an entry point; with assertions off, a missing
		// cache fails on the next line instead.
		assert(ixCache != null);
		return ixCache.get(index);
	}

	/**
	 * Returns the index of child in parent.
	 */
	@Override
	public int getIndexOfChild(Object parent, Object child) {
		SortCache ixCache = getSortCache(parent);
		assert(ixCache != null);
		return ixCache.indexOf(child);
	}

	/**
	 * Renames the object identified by path to the trimmed new value, if the
	 * name is not empty and the object can be renamed.
	 */
	@Override
	public void valueForPathChanged(TreePath path, Object newVal) {
		Object obj = path.getLastPathComponent();
		
		// The editor must deliver a String, and surrounding whitespace is dropped, so a name of
		// only spaces is ignored.
		String newName = ((String)newVal).trim();
		if(newName.isEmpty())
			return;
		
		TVEntryPoint ep = ep(obj);
		if(ep != null && ep.canRename(d_mediator, obj))
			ep.setName(d_mediator, obj, newName);
	}
	
	protected void fireTreeStructureChanged(TreeModelEvent evt) {
		for(TreeModelListener listener : d_listeners) {
			listener.treeStructureChanged(evt);
		}
	}
	
	protected void fireTreeNodesChanged(TreeModelEvent evt) {
		for(TreeModelListener listener : d_listeners) {
			listener.treeNodesChanged(evt);
		}
	}
	
	protected void fireTreeNodesInserted(TreeModelEvent evt) {
		for(TreeModelListener listener : d_listeners) {
			listener.treeNodesInserted(evt);
		}
	}
	
	protected void fireTreeNodesRemoved(TreeModelEvent evt) {
		for(TreeModelListener listener : d_listeners) {
			listener.treeNodesRemoved(evt);
		}
	}
	
	public TreePath pathForObject(Object obj) {
		// walks up the parent chain and only returns a path if it ends at the root
		if(obj == null)
			return null;
		if(obj == getRoot()) {
			return new TreePath(obj);
		}
		TVEntryPoint ep = TVEntryPoints.ep(obj);
		if(!ep.showInTree(d_mediator, obj))
			return null;

		ArrayList revPath = new ArrayList();
		
		// Collects the object and then each ancestor until no parent is returned, e.g. obj, group,
		// mediator.
		for(Object pathObj = obj; pathObj != null; pathObj = parentForObject(pathObj)) {
			revPath.add(pathObj);
		}

		// A chain that does not end at the root means the object is detached, so no path is
		// returned.
		if(!revPath.isEmpty() && revPath.get(revPath.size()-1) == getRoot()) {
			Object path[] = new Object[revPath.size()];
			// Reverses the list: with three entries, m=2 goes to slot 0 and m=0 to slot 2, giving
			// mediator, group, obj.
			for(int m = revPath.size()-1; m >= 0; --m) {
				path[revPath.size()-m-1] = revPath.get(m);
			}
			return new TreePath(path);
		} else {
			System.err.println("returning null tree path for: " + obj.getClass().getName());
			return null;
		}
	}
	
	public Object parentForObject(Object obj) {
		TVEntryPoint ep = ep(obj);
		return ep.getTreeviewParent(d_mediator, obj);
	}
	
	/**
	 * Caches are invalidated before any event is fired, so getIndexOfChild in toEvents and
	 * listeners that query the model see current child lists. A model change clears everything;
	 * otherwise only parents whose children changed are dropped.
	 */
	public void update(Events events) {
		if(events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED)) {
			invalidateCaches();
		} else {
			invalidateChildCaches(events.getEvents(IPyroObject.class).getChangedObjs(PyroMod.EVT_CHILDREN_ADDED, PyroMod.EVT_CHILDREN_REMOVED, PyroMod.EVT_CHILDREN_CHANGED));
		}
		
		Set<Object> structuresChanged = new LinkedIdentityHashSet<Object>();
		Set<Object> nodesChanged = new LinkedIdentityHashSet<Object>();
		Set<Object> addedObjs = new LinkedIdentityHashSet<Object>();
		boolean surfDefChanged = false;
		
		IEventRecord<IPyroObject> pyroEvts = events.getEvents(IPyroObject.class);
		
		structuresChanged.addAll(pyroEvts.getChangedObjs(PyroMod.EVT_CHILDREN_CHANGED, PyroMod.EVT_CHILDREN_REMOVED));
		addedObjs.addAll(pyroEvts.getAddedObjs());
		// Objects that moved to a new parent are reported as insertions under that parent.
		addedObjs.addAll(pyroEvts.getChangedObjs(PyroMod.EVT_PARENT_CHANGED));
		
		// Every change except selection and reparenting repaints the node itself.
		nodesChanged.addAll(pyroEvts.getChangedNotOfType(PyroMod.EVT_SEL, PyroMod.EVT_PARENT_CHANGED));
		// Any change on the SimParams.Misc channel refreshes the surface manager's node at the
		// end.
		surfDefChanged |= !events.getAffectedChannels(SimParams.Misc.class).isEmpty();
		
		// An added object whose ancestor was also added is skipped, since inserting the ancestor
		// already covers its subtree.
		addedObjs = pruneToHighestParents(addedObjs);
		// Ascending order makes the child indices in each insert event increase, as Swing
		// listeners expect.
		for(TreeModelEvent evt : toEvents(addedObjs, SortMethod.ASCENDING)) {
			fireTreeNodesInserted(evt);
		}
		
		structuresChanged = pruneToHighestParents(structuresChanged);
		for(Object obj : structuresChanged) {
			TreePath path = pathForObject(obj);
			if(path != null) {
				fireTreeStructureChanged(new TreeModelEvent(this, path));
			}
		}

		List<TreeModelEvent> changeEvents = toEvents(nodesChanged, SortMethod.NONE); // bulk process nodes changed events
		for(TreeModelEvent changeEvent : changeEvents)
			fireTreeNodesChanged(changeEvent);
		
		if(surfDefChanged) {
			fireTreeNodesChanged(new TreeModelEvent(this, pathForObject(d_mediator.getSurfaceMgr())));
		}
	}
	
	/**
	 * Keeps only objects that have no ancestor in the set: for {A, B} with A above B, the result
	 * is {A}. Insertion order is preserved.
	 */
	private Set<Object> pruneToHighestParents(Set<?> objs) {
		Set<Object> result = new LinkedIdentityHashSet<Object>(objs.size());
		for(Object obj : objs) {
			if(!containsParent(objs, obj)) {
				result.add(obj);
			}
		}
		return result;
	}
	
	/**
	 * Walks the whole ancestor chain, not just the direct parent, and stops at an object with no
	 * entry point or no parent.
	 */
	private boolean containsParent(Set<?> objs, Object obj) {
		for(;;) {
			TVEntryPoint ep = ep(obj);
			if(ep == null)
				break;
			Object parent = ep.getTreeviewParent(d_mediator, obj);
			if(parent == null)
				break;
			if(objs.contains(parent))
				return true;
			obj = parent;
		}
		return false;
	}
	
	private static enum SortMethod {
		NONE,
		ASCENDING,
		DESCENDING
	}
	
	/**
	 * Constructs a sequence of tree model events from a collection of objects.
	 * Each event will contain a sub-collection of the objects in just those
	 * objects that have the same parents.
	 */
	private <E> List<TreeModelEvent> toEvents(Collection<E> objs, final SortMethod sorting) {
		final Predicate<Object> showInTreeFilter = new Predicate<Object>() {

			@Override
			public boolean test(Object o) {
				return TVEntryPoints.ep(o).showInTree(d_mediator, o);
			}
		};
		
		Map<Object,List<E>> parentChildMap = getParentChildMap(objs);
		
		List<TreeModelEvent> events = new ArrayList<>(parentChildMap.size());
		
		for(Map.Entry<?,List<E>> entry : parentChildMap.entrySet()) {
			final Object parent = entry.getKey();
			List<E> childSet = entry.getValue();
			TreePath parentPath = pathForObject(parent);
			if(parentPath == null)
				continue; // skip parents not in the tree
			Object[] children = theUtil.filter(childSet, showInTreeFilter).toArray();
			if(sorting != SortMethod.NONE) {
				Comparator<Object> childIxComp = new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						// Orders children by their current index in the parent, or in reverse for
						// DESCENDING.
						return sorting == SortMethod.ASCENDING 
								? getIndexOfChild(parent, o1) - getIndexOfChild(parent, o2)
								: getIndexOfChild(parent, o2) - getIndexOfChild(parent, o1);
					}
					
				};
				
				Arrays.sort(children, childIxComp);
			}
			
			// Indices are read after sorting, so childIxes[m] always belongs to children[m].
			int childIxes[] = new int[children.length];
			for(int m = 0; m < children.length; ++m) {
				childIxes[m] = getIndexOfChild(parent, children[m]);
			}
			
			events.add(new TreeModelEvent(this, parentPath, childIxes, children));
		}
		
		return events;
	}
	
	private <E> Map<Object,List<E>> getParentChildMap(Collection<E> objs) {
		// A linked identity map keeps parents in first-seen order, so events follow the input
		// order. Objects with no parent, such as the root, are left out.
		Map<Object,List<E>> map = new LinkedIdentityHashMap<Object, List<E>>();
		
		for(E obj : objs) {
			Object parent = parentForObject(obj);
			if(parent == null)
				continue; // leave out objects without a parent
			
			List<E> children = map.get(parent);
			if(children == null) {
				children = new ArrayList<E>();
				map.put(parent, children);
			}
			
			children.add(obj);
		}
		
		return map;
	}

	/**
	 * The identity set removes duplicate nodes. The common parent is computed only over the
	 * IPyroObject members of that set.
	 */
	public static class DragPacket extends DefaultDragPacket {
		public final Set<Object> objs;
		public final IPyroObject commonParent;
		public DragPacket(List<? extends TreePath> paths) {
			super(paths);
			objs = new LinkedIdentityHashSet<Object>(paths.size());
			for(TreePath path : paths) {
				objs.add(path.getLastPathComponent());
			}
			
			commonParent = Hierarchy.getCommonParent(theUtil.filter(objs, IPyroObject.class));
		}
	}

	@Override
	public IDragPacket preparePacket(List<? extends TreePath> paths) {
		return new DragPacket(paths);
	}

	@Override
	public boolean canDrop(IDragPacket packet, Object target) {
		if(target == null)
			return false; // disallow dropping at top level
		// The cast holds only for packets made by preparePacket.
		DragPacket pyroPacket = (DragPacket)packet;
		
		TVEntryPoint ep = ep(target);
		
		return ep.canDrop(d_mediator, target, pyroPacket.objs, pyroPacket.commonParent);
	}

	@Override
	public void drop(IDragPacket packet, Object target, int insertPos) {
		DragPacket pyroPacket = (DragPacket)packet;
		TVEntryPoint ep = ep(target);
		
		// The entry point builds the move as a Task; it is run through the task manager under the
		// "Reorder Objects" label instead of changing the model directly.
		Task task = ep.drop(d_mediator, target, insertPos, pyroPacket.objs);
		d_mediator.getTaskManager().exec(task, Intl.intl("Reorder Objects"));
	}
	
	@Override
	public void drop(IDragPacket packet, Object target) {
		// Dropping onto a node without a position inserts at index 0.
		drop(packet, target, 0);
	}

	@Override
	public void setDragging(boolean dragging) {
		d_dragging = dragging;
	}
	
	@Override
	public boolean isDragging() {
		return d_dragging;
	}

	@Override
	public boolean isLeafDroppable(Object leaf) {
		// No null check on the entry point, so it must exist for any leaf the view asks about.
		return TVEntryPoints.ep(leaf).isDroppable(d_mediator, leaf);
	}
}
