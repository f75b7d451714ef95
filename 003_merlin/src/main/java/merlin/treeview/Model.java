/*
 * Presents the MerlinData object graph as a Swing tree model that supports drag and drop. Each
 * node's children, parent, leaf status and rename come from the TVEntryPoint that Util.getEP
 * returns for it. Child lists are cached per parent as SortCache snapshots, and these are dropped
 * when an update reports child changes. Drops and in-place renames run as AMerlinOp operations
 * through UIHook under the data's write lock. update turns a batch of data events into insertion,
 * structure-changed and node-changed events for the registered listeners, in that order.
 */
package merlin.treeview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.ChangeGroupAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.Hierarchy;

import melvotra.gui.IDnDTreeModel;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.SortCache;
import melvotra.util.theUtil;

public class Model implements IDnDTreeModel
{
   /**
    * Serves both as the tree root and as the data handed to every entry point and operation.
    */
   private final MerlinData                  d_data;
   private final List<TreeModelListener>     d_listeners;
   private boolean                           d_dragging;
   /**
    * Keyed by identity, so distinct but equal parents keep separate snapshots. getChildCache fills
    * entries lazily, and the invalidate methods remove them.
    */
   private Map<Object, SortCache<Object>>    d_ixCacheMap;

   public Model(MerlinData data)
   {
      d_data = data;
      d_listeners = new ArrayList<>();
      d_dragging = false;
      d_ixCacheMap = new IdentityHashMap<>();
   }

   @Override
   public void addTreeModelListener(TreeModelListener listener)
   {
      d_listeners.add(listener);
   }

   @Override
   public void removeTreeModelListener(TreeModelListener listener)
   {
      d_listeners.remove(listener);
   }

   @Override
   public Object getRoot()
   {
      return d_data;
   }

   /**
    * Captures, when the drag starts, the dragged elements and the composites they may be moved
    * into. canDrop only tests membership in that precomputed set.
    */
   private static class DragPacket extends DefaultDragPacket
   {
      private Set<ICompElement>               d_objs;
      private final Set<Composite<?>>         d_validChangeGroups;

      @SuppressWarnings({"unchecked", "rawtypes"})
      public DragPacket(MerlinData md, List<? extends TreePath> dragPaths)
      {
         super((List)dragPaths);
         // The linked identity set keeps the drag order and stores an element dragged twice only
         // once.
         d_objs = new LinkedIdentityHashSet();
         for (TreePath selPath : dragPaths)
         {
            /* we know we have a ICompElement obj */
            d_objs.add((ICompElement)selPath.getLastPathComponent());
         }
         // Computed once per drag, so later drop checks do not recompute validity against the
         // data.
         d_validChangeGroups = ChangeGroupAction.getValidChangeGroups(md, d_objs);
      }

   }

   @Override
   public IDragPacket preparePacket(List<? extends TreePath> dragPaths)
   {
      return new DragPacket(d_data, dragPaths);
   }

   @Override
   public boolean isLeafDroppable(Object leaf)
   {
      // Only composites accept a drop while shown as leaves.
      return leaf instanceof Composite;
   }

   @SuppressWarnings("unchecked")
   @Override
   public boolean canDrop(IDragPacket packet, Object target)
   {
      // Any failure, including a packet of another class, is reported as "cannot drop" instead of
      // propagating.
      try
      {
         DragPacket pkt = (DragPacket)packet;
         return pkt.d_validChangeGroups.contains(target);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return false;
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   public void drop(IDragPacket packet, Object target, int insertPos)
   {
      // The move runs inside an operation, not directly. The Undo begin/end pair makes it a single
      // undoable step named by Intl.intl("Reorder"), and endWrite in the finally block releases
      // the write lock even if the move throws.
      final DragPacket pkt = (DragPacket)packet;
      AMerlinOp op = new AMerlinOp()
      {
         @Override
         public void run(MerlinApp app, MerlinData md)
         {
            md.beginWrite();
            try
            {
               Undo.begin(Intl.intl("Reorder"));
               ChangeGroupAction.move(md, pkt.d_objs, (Composite<?>)target, insertPos);
               Undo.end(md);
            }
            finally
            {
               md.endWrite();
            }
         }
      };
      UIHook.run(null, "merlin.treeview.Model.drop", op, 0);
   }

   @Override
   public void drop(IDragPacket selPaths, Object target)
   {
      // With no insertion point, position 0 is passed on to ChangeGroupAction.move.
      drop(selPaths, target, 0);  /* we don't actually have an insertion point */
   }

   @Override
   public boolean isDragging()
   {
      // SelectionHandler reads this flag and ignores tree selection changes while a drag is in
      // progress. setDragging is the only way it changes.
      return d_dragging;
   }

   public void setDragging(boolean dragging)
   {
      d_dragging = dragging;
   }

   private void invalidateAllChildCaches()
   {
      // Forces every parent's children to be read again from its entry point on next access.
      d_ixCacheMap.clear();
   }

   private void invalidateChildCaches(Object... parents)
   {
      invalidateChildCaches(Arrays.asList(parents));
   }

   private void invalidateChildCaches(Collection<?> parents)
   {
      for (Object parent : parents)
      {
         d_ixCacheMap.remove(parent);
      }
   }

   private SortCache<Object> getChildCache(Object parent)
   {
      @SuppressWarnings({"unchecked", "rawtypes"})
      SortCache<Object> childCache = d_ixCacheMap.computeIfAbsent(parent, p -> new SortCache(getChildren(p)));
      return childCache;
   }

   @Override
   public boolean isLeaf(Object obj)
   {
      TVEntryPoint<Object> ep = Util.getEP(obj);
      // Objects with no entry point are always shown as leaves.
      return (ep == null || ep.isLeaf(d_data, (IMerlinObj)obj));
   }

   @Override
   public int getChildCount(Object parent)
   {
      // Counting children populates the cache, so the getChild and getIndexOfChild calls the tree
      // makes next index the same list.
      SortCache<Object> ixCache = getChildCache(parent);
      if (ixCache == null)
      {
         return 0;
      }
      return ixCache.size();
   }

   @Override
   public Object getChild(Object parent, int index)
   {
      SortCache<Object> ixCache = getChildCache(parent);
      // These checks run only with assertions enabled. index must lie within the cached child
      // list.
      assert(ixCache != null);
      assert(ixCache.size() > index);
      return ixCache.get(index);
   }

   @Override
   public int getIndexOfChild(Object parent, Object child)
   {
      SortCache<Object> ixCache = getChildCache(parent);
      assert(ixCache != null);
      return ixCache.indexOf(child);
   }

   @Override
   public void valueForPathChanged(final TreePath path, final Object newVal)
   {
      // Applies an in-place rename from the tree editor as an operation under the write lock.
      AMerlinOp op = new AMerlinOp()
      {
         @Override
         public void run(MerlinApp app, MerlinData md)
         {
            md.beginWrite();
            try
            {
               Object obj = path.getLastPathComponent();
               TVEntryPoint<Object> ep = Util.getEP(obj);
               if (ep == null)
               {
                  // Objects without an entry point ignore the edit. Returning here still runs
                  // endWrite in the finally block.
                  return;
               }
               // The edited value must be a String. Blank names are ignored, so "  " trims to ""
               // and the old name stays, while " Foo " is stored as "Foo".
               String newName = ((String)newVal).trim();
               if (newName.length() != 0)
               {
                  ep.setName(md, (IMerlinObj)obj, newName);
               }
            }
            finally
            {
               md.endWrite();
            }
         }
      };
      UIHook.run(null, "merlin.treeview.Model.valueForPathChanged", op, 0);
   }

   protected void fireTreeStructureChanged(TreeModelEvent evt)
   {
      // Listeners are notified in registration order on the calling thread. The other fire methods
      // follow the same pattern.
      for (TreeModelListener listener : d_listeners)
      {
         listener.treeStructureChanged(evt);
      }
   }

   protected void fireTreeNodesChanged(TreeModelEvent evt)
   {
      for (TreeModelListener listener : d_listeners)
      {
         listener.treeNodesChanged(evt);
      }
   }

   protected void fireTreeNodesInserted(TreeModelEvent evt)
   {
      for (TreeModelListener listener : d_listeners)
      {
         listener.treeNodesInserted(evt);
      }
   }

   protected void fireTreeNodesRemoved(TreeModelEvent evt)
   {
      for (TreeModelListener listener : d_listeners)
      {
         listener.treeNodesRemoved(evt);
      }
   }

   private Function<Object,Object> getParentMapper()
   {
      // Parent lookup goes through the object's entry point and gives null for an object without
      // one.
      return obj -> {
         TVEntryPoint<Object> ep = Util.getEP(obj);
         return ep == null ? null : ep.getParent(d_data, obj);
      };
   }

   public TreePath getPath(Object obj)
   {
      // The path comes from Hierarchy.getPath, which follows this same parent mapper.
      Object[] path = Hierarchy.getPath(obj, getParentMapper());
      TreePath treePath = new TreePath(path);
      return treePath;
   }

   public TreePath[] getPaths(Collection<?> objs)
   {
      // The paths keep the iteration order of objs, one for each element.
      TreePath[] paths = new TreePath[objs.size()];
      int i = 0;
      for (Object o : objs)
      {
         paths[i++] = getPath(o);
      }
      return paths;
   }

   public void update(Events events)
   {
      // invalidate child caches of changed objects
      
      for (EventChannel<? extends IMerlinObj> channel : events.getAffectedChannels(IMerlinObj.class))
      {
         // Cache invalidation must come before any event is built. The index lookups below then
         // read the new child lists, not stale snapshots.
         invalidateChildCaches(
                  channel.getChangedObjs(MerlinData.CHILD_ADDED,
                           MerlinData.CHILD_REMOVED,
                           MerlinData.CHILDREN_CHANGED));
      }

      // Linked identity sets report each object once, in the order it first appeared among the
      // channels.
      Set<Object> structuresChanged = new LinkedIdentityHashSet();
      Set<Object> nodesChanged = new LinkedIdentityHashSet();
      Set<IMerlinObj> addedObjs = new LinkedIdentityHashSet();

      for (EventChannel<? extends IMerlinObj> channel : events.getAffectedChannels(IMerlinObj.class))
      {
         // one of these objects' children changed
         structuresChanged.addAll(channel.getChangedObjs(MerlinData.CHILDREN_CHANGED, MerlinData.CHILD_REMOVED));
         // note which objects have been added or reparented
         addedObjs.addAll(channel.getAddedObjs());
         addedObjs.addAll(channel.getChangedObjs(MerlinData.PARENT_CHANGED));
         // all others represent a node change
         Set<? extends IMerlinObj> changedObjs = channel.getChangedNotOfType(MerlinData.SELECTION_CHANGED,
                  MerlinData.PARENT_CHANGED);
         nodesChanged.addAll(changedObjs);
      }
      // Only the topmost new nodes are announced, because an inserted subtree brings its
      // descendants with it. For example, if a composite and its child are both added, only the
      // composite produces an insertion event.
      addedObjs = pruneToHighestParents(addedObjs);

      // inserted nodes
      for (TreeModelEvent evt : toInsertionTreeEvents(addedObjs))
      {
         fireTreeNodesInserted(evt);
      }

      // structural changes
      for (Object obj : structuresChanged)
      {
         TreePath path = getPath(obj);
         // Objects whose path cannot be built produce no structure event.
         if (path != null)
         {
            fireTreeStructureChanged(new TreeModelEvent(this, path));
         }
      }

      // changed nodes
      List<TreeModelEvent> changeEvents = toGeneralTreeEvents(nodesChanged);
      for (TreeModelEvent changeEvent : changeEvents)
      {
         fireTreeNodesChanged(changeEvent);
      }
   }

   private Set<IMerlinObj> pruneToHighestParents(Set<IMerlinObj> objs)
   {
      // An object is kept only when its direct parent is not itself in the set.
      Set<IMerlinObj> result = new LinkedIdentityHashSet(objs.size());
      for (IMerlinObj obj : objs)
      {
         Object parent = getParent(obj);
         if (!objs.contains(parent))
         {
            result.add(obj);
         }
      }
      return result;
   }

   private Set<Object> getParents(Collection<?> objs)
   {
      return Hierarchy.getParents(objs, getParentMapper());
   }

   private <E> List<TreeModelEvent> toGeneralTreeEvents(Collection<E> objs)
   {
      Map<Object, Set<E>> parentChildMap = getParentChildMap(objs);
      return toGeneralTreeEvents(parentChildMap);
   }

   private <E> List<TreeModelEvent> toGeneralTreeEvents(Map<?, Set<E>> parentChildMap)
   {
      // One event is built per parent, listing the children in set order with their current
      // indices in the cached child list.
      List<TreeModelEvent> events = new ArrayList<TreeModelEvent>(parentChildMap.size());
      for (Map.Entry<?, Set<E>> entry : parentChildMap.entrySet())
      {
         Object parent = entry.getKey();
         Object[] children = entry.getValue().toArray();
         TreePath parentPath = getPath(parent);
         int[] childIxes = new int[children.length];
         for (int i = 0; i < children.length; i++)
         {
            childIxes[i] = getIndexOfChild(parent, children[i]);
         }
         events.add(new TreeModelEvent(this, parentPath, childIxes, children));
      }
      return events;
   }

   private <C, E> List<TreeModelEvent> toInsertionTreeEvents(Set<E> objs)
   {
      return toAddRemoveTreeEvents(getParentChildMap(objs), true);
   }

   private <C, E> List<TreeModelEvent> toRemovalTreeEvents(Set<E> objs)
   {
      return toAddRemoveTreeEvents(getParentChildMap(objs), false);
   }

   private <E> List<TreeModelEvent> toAddRemoveTreeEvents(Map<?, Set<E>> parentChildMap,
                                                          boolean ascending)
   {
      // Children are ordered by their current index through a TreeMap: ascending for insertions,
      // descending for removals. For children at 5, 1 and 3, an insertion event lists 1,3,5 and a
      // removal event lists 5,3,1. Two children reporting the same index keep only the later one.
      List<TreeModelEvent> events = new ArrayList<TreeModelEvent>(parentChildMap.size());
      for (Map.Entry<?, Set<E>> entry : parentChildMap.entrySet())
      {
         Object parent = entry.getKey();
         Set<E> childSet = entry.getValue();
         TreePath parentPath = getPath(parent);
         NavigableMap<Integer, Object> indexChildMap = new TreeMap<Integer, Object>();
         for (E child : childSet)
         {
            indexChildMap.put(getIndexOfChild(parent, child), child);
         }
         if (!ascending)
         {
            indexChildMap = indexChildMap.descendingMap();
         }
         // The key set and the values of the same map iterate in matching order, so each index
         // stays paired with its child.
         int[] childIxes = theUtil.toIntArray(indexChildMap.keySet());
         Object[] children = indexChildMap.values().toArray();
         events.add(new TreeModelEvent(this, parentPath, childIxes, children));
      }
      return events;
   }

   private Object getParent(Object obj)
   {
      return getParentMapper().apply(obj);
   }
   
   private Collection<?> getChildren(Object obj)
   {
      TVEntryPoint<Object> ep = Util.getEP(obj);
      // An object without an entry point has an empty child list, which is consistent with isLeaf
      // treating it as a leaf.
      return (ep == null) ? Collections.emptyList() : ep.getChildren(d_data, obj);
   }

   @SuppressWarnings({"unchecked", "rawtypes"})
   private <E> Map<Object, Set<E>> getParentChildMap(Collection<E> objs)
   {
      // Parents are grouped by identity in first-seen order, and each parent's children keep their
      // input order.
      Map<Object, Set<E>> map = new LinkedIdentityHashMap();
      for (E obj : objs)
      {
         Object parent = getParent(obj);
         if (parent == null)
         {
            // Objects with no parent, such as the root, are skipped and so produce no event.
            continue;
         }
         Set<E> children = map.get(parent);
         if (children == null)
         {
            children = new LinkedIdentityHashSet();
            map.put(parent, children);
         }
         children.add(obj);
      }
      return map;
   }
}
