/*
 * Keeps a parent–child tree over arbitrary objects in two identity maps held in step: child to
 * parent, and parent to an insertion-ordered set of children. addToHierarchy moves a child that
 * already has a parent, and removeFromHierarchy drops a parent's entry once its set empties, so a
 * parent key exists only while it has children. The path, ancestor and common-parent queries
 * delegate to Hierarchy, passing getParent as the upward link.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.util.Hierarchy;

import melvotra.util.LinkedIdentityHashSet;

public class MerlinHierarchy implements Serializable {

   public static final long serialVersionUID = 1L;
   /**
    * Identity maps make two equal but distinct objects separate nodes.
    */
   private final Map<Object, Object> d_childParentMap = new IdentityHashMap<>();
   private final Map<Object, Set<Object>> d_parentChildMap = new IdentityHashMap<>();

   public MerlinHierarchy() {
   }

   public boolean addToHierarchy(final Object parent, final Object child) {
      // Putting first returns the old parent in a single map operation.
      final Object replaced = d_childParentMap.put(child, parent);
      // Re-adding under the same parent changes nothing. Every path of this method returns true,
      // so addAllToHierarchy also returns true.
      if (replaced == parent)
         return true;
      if (replaced != null) {
         // detach from the old parent, then restore the link to the new one
         d_childParentMap.put(child, replaced);
         removeFromHierarchy(child);
         d_childParentMap.put(child, parent);
      }

      Set<Object> children = d_parentChildMap.get(parent);
      if (children == null) {
         // LinkedIdentityHashSet keeps children in the order they were added, by reference.
         children = new LinkedIdentityHashSet<>();
         d_parentChildMap.put(parent, children);
      }
      children.add(child);
      return true;
   }

   public boolean addAllToHierarchy(final Object parent, final Collection<?> children) {
      boolean success = true;
      for (final Object child : children) {
         if (!addToHierarchy(parent, child)) {
            success = false;
         }
      }
      return success;
   }

   public boolean removeFromHierarchy(final Object child) {
      final Object parent = d_childParentMap.remove(child);
      // Returns false for an object that has no parent, roots included.
      if (parent == null)
         return false;
      final Set<Object> children = d_parentChildMap.get(parent);
      // These asserts check that the two maps mirror each other.
      assert children != null;
      final boolean removed = children.remove(child);
      assert removed;
      // Empty sets are dropped; getChildren then falls back to an immutable empty set.
      if (children.isEmpty()) {
         d_parentChildMap.remove(parent);
      }
      return true;
   }

   public boolean removeAllFromHierarchy(final Collection<?> objs) {
      boolean success = true;
      for (final Object obj : objs) {
         if (!removeFromHierarchy(obj)) {
            success = false;
         }
      }
      return success;
   }

   public <T> Iterator<T> iterateParents(final Class<T> parentType, final Object child) {
      return Hierarchy.iterateParents(parentType, child, this::getParent);
   }

   public Object getParent(final Object child) {
      return d_childParentMap.get(child);
   }

   public Set<Object> getChildren(final Object parent) {
      Set<Object> children = d_parentChildMap.get(parent);
      if (children == null) {
         // When present, the live internal set is returned, so later hierarchy changes show
         // through it.
         children = Collections.emptySet();
      }
      return children;
   }

   /**
    * A slow method of getting the number of children (number of unique nodes in a hierarchy tree)
    * 
    * @param parent The root
    * @return the number of total children (does not include root, including all descendants)
    */
   public int getNumChildren(final Object parent) {
      int numChildren = 0;
      for (final Object child : getChildren(parent)) {
         // Counts each child plus its subtree. For A with children B and C, and D under B: B adds
         // 1+1 and C adds 1+0, so the total is 3.
         numChildren += 1 + getNumChildren(child);
      }
      return numChildren;
   }

   public Set<Object> getParents(final Collection<?> objs) {
      return Hierarchy.getParents(objs, this::getParent);
   }

   public boolean isDescendent(final Object parent, final Object child) {
      return Hierarchy.isDescendent(parent, child, this::getParent);
   }

   public Object getCommonParent(final Collection<?> objs) {
      return Hierarchy.getCommonParent(objs, this::getParent);
   }

   public Object[] getPath(final Object child) {
      return Hierarchy.getPath(child, this::getParent);
   }

   public Object[] getPath(final Object child, final Object stopParent, final boolean includeStopParent) {
      return Hierarchy.getPath(child, stopParent, includeStopParent, this::getParent);
   }

   @SuppressWarnings("unused")
   private void getPath(final List<Object> path, final Object child, final Object stopParent,
         final boolean includeStopParent) {
      Hierarchy.getPath(path, child, stopParent, includeStopParent, this::getParent);
   }

}
