/*
 * Tracks the selection, storing only explicitly picked objects in a SetMetrics set and treating
 * their hierarchy descendants as selected by implication. Selecting an object prunes its
 * already-stored descendants, and isSelected climbs the parent chain. Each add or remove fires
 * SELECTION_CHANGED on the object, its subtree and proxied objects, with bulk operations bracketed
 * by pauseUpdates and resumeUpdates. The hierarchy and proxies come from the MerlinData domain;
 * without one, most hierarchy handling is skipped. clone and restoreFrom provide undo snapshots.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import lombok.SneakyThrows;

import merlin.util.MerlinUtil;

import melvotra.gui.IDomainObject;
import melvotra.util.IFilteredCollection;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;
import melvotra.util.SetMetrics;
import melvotra.util.theUtil;

public class MerlinSelectionModel extends AMerlinObj implements Serializable, IRestorable, Cloneable {

   public static final long serialVersionUID = 1L;
   // ! top level objects selected
   private final SetMetrics d_selectionSet = new SetMetrics();

   @Override
   public void restoreFrom(final Object obj) {
      final MerlinSelectionModel aMgr = (MerlinSelectionModel) obj;
      // clear current selection map
      pauseUpdates();
      clear();
      // put all objects in aMgr into this's selectionMap
      selectAll(aMgr.getSelected(Object.class));
      resumeUpdates();
   }

   @Override
   public Object getRestoreObj() {
      return clone();
   }

   public void set(final Object... objs) {
      set(Arrays.asList(objs));
   }

   public void set(final Collection<?> objs) {
      pauseUpdates();
      clear();
      selectAll(objs);
      resumeUpdates();
   }

   private <T> void fireHierarchySelEvt(final T obj) {

      // The domain comes from the object itself when it is a domain object, and from this model
      // otherwise.
      MerlinData md;
      if (obj instanceof IDomainObject) {
         md = (MerlinData) ((IDomainObject) obj).getDomain();
      } else {
         md = (MerlinData) getDomain();
      }
      if (md != null) {
         md.getEvents().changed(obj, new Object[] { MerlinData.SELECTION_CHANGED });
         // Descendants get events too, since their implied selection changed with the parent's.
         for (final Object child : md.hierarchy.getChildren(obj)) {
            fireHierarchySelEvt(child);
         }
      }
      // For a proxy, the wrapped object is notified as well, so its views update.
      if (obj instanceof Proxy) {
         fireHierarchySelEvt(((Proxy<?>) obj).getObj());
      }
   }

   private <T> void deselectChildren(final T obj) {
      final MerlinData md = (MerlinData) getDomain();
      if (md == null) {
         return;
      }
      for (final Object child : md.hierarchy.getChildren(obj)) {
         // The parent's selection now covers these, so they are dropped. Selecting group G while
         // its child X is stored leaves only G.
         d_selectionSet.remove(child);
         deselectChildren(child);
      }
   }

   public <T> void select(final T obj) {
      pauseUpdates();
      // Includes selection via an ancestor, so picking a child of a selected parent does nothing.
      if (!isSelected(obj)) {
         // add returns false for an object already present, and then no event fires.
         if (d_selectionSet.add(obj)) {
            deselectChildren(obj);

            fireHierarchySelEvt(obj);
         }
      }
      resumeUpdates();
   }

   public <T> void select(final T... objs) {
      selectAll(Arrays.asList(objs));
   }

   public <T> void selectAll(final Collection<? extends T> objs) {
      pauseUpdates();
      for (final T o : objs)
         select(o);
      resumeUpdates();
   }

   public <T> void deselect(final T obj) {
      pauseUpdates();
      // Removes explicit entries only; an object selected through an ancestor stays selected.
      if (d_selectionSet.remove(obj)) {
         fireHierarchySelEvt(obj);
      }
      resumeUpdates();
   }

   public <T> void deselect(final T... objs) {
      deselectAll(Arrays.asList(objs));
   }

   public <T> void deselectAll(final Collection<? extends T> objs) {
      pauseUpdates();

      for (final T o : objs)
         deselect(o);

      resumeUpdates();
   }

   public int getSelectionCount() {
      return getSelectionCount(Object.class);
   }

   public int getSelectionCount(final Class<?>... types) {
      return d_selectionSet.getNum(types);
   }

   public void clear() {
      final Collection<Object> objs = d_selectionSet.filter(Object.class);
      // Each object is deselected on its own, so each fires its own event.
      deselectAll(objs);
   }

   private boolean isHierarchySelected(final Object o) {
      final MerlinData md = (MerlinData) getDomain();
      if (md == null) {
         return false;
      }
      final Object parent = md.hierarchy.getParent(o);
      // isSelected recurses back here, so the whole ancestor chain is checked. X in G in H with
      // only H stored: X → G (not stored) → H (stored) → true.
      return parent != null ? isSelected(parent) : false;
   }

   public boolean isProxySelected(final Object o) {
      if (!(o instanceof ICompElement)) {
         return false;
      }
      final MerlinData md = (MerlinData) getDomain();
      if (md == null) {
         return false;
      }

      final Set<Proxy<? extends ICompElement>> proxies = md.proxies.getProxies((ICompElement) o);
      if (proxies != null) {
         for (final Proxy<? extends ICompElement> proxy : proxies) {
            if (isSelected(proxy)) {
               return true;
            }
         }
      }
      return false;
   }

   public boolean isSelected(final Object o) {
      if (o == null)
         return isEmpty();

      return d_selectionSet.contains(o)
            || isHierarchySelected(o);
   }

   /**
    * Needs a domain, which is cast and dereferenced without a check. Descent follows only children
    * of the given type, so a child of another type ends that branch.
    */
   private <T> void collectChildren(final Collection<T> coll, final T obj, final Class<T> type) {
      coll.add(obj);
      for (final Object child : ((MerlinData) getDomain()).hierarchy
            .getChildren(obj)) {
         if (type.isInstance(child)) {
            @SuppressWarnings("unchecked")
            final T childObj = (T) child;
            collectChildren(coll, childObj, type);
         }
      }
   }

   public <T> Set<T> getSelectedWithChildren(final Class<T> clazz) {
      final Set<T> selObjs = d_selectionSet.filter(clazz);
      // The identity set collapses objects reached through overlapping subtrees.
      final Set<T> newSel = new LinkedIdentityHashSet<>();
      for (final T obj : selObjs) {
         collectChildren(newSel, obj, clazz);
      }
      return newSel;
   }

   public <T> Set<T> getSelected(final Class<? extends T>... clazzes) {
      return d_selectionSet.filter(clazzes);
   }

   public <T> Set<T> getSelected(final SetMetrics.IFilter<T> c) {
      return d_selectionSet.filter(c);
   }

   public <T> IFilteredCollection<T> get(final Class<T> clazz, final Predicate<? super T> filter) {
      return theUtil.filter(d_selectionSet.flatten(), clazz, filter);
   }

   /**
    * Gets the selected objects of the given types, plus all members of the given types within
    * selected groups.
    */
   public <T> Set<T> getDeepSelected(final Class<? extends T>... clazzes) {
      final Set<T> objs = getSelected(clazzes);
      // Only explicitly selected groups are expanded, through getDeepMembers for each requested
      // type.
      final Set<Composite> groups = getSelected(Composite.class);
      for (final Composite<?> comp : groups) {
         for (final Class<? extends T> clazz : clazzes) {
            objs.addAll(comp.getDeepMembers(clazz));
         }
      }
      return objs;
   }

   public boolean isDeepEmpty(final Class<?> clazz) {
      // Explicit selection is checked first, then members of selected groups.
      if (!isEmpty(new SetMetrics.DefFilter(clazz)))
         return false;
      final Set<Composite> groups = getSelected(Composite.class);
      for (final Composite<?> comp : groups) {
         if (!comp.getDeepMembers(clazz).isEmpty())
            return false;
      }
      return true;
   }

   public <T> IFilteredCollection<T> flatten(final Class<T> type) {
      return flatten(type, Predicates.alwaysTrue());
   }

   public <T> IFilteredCollection<T> flatten(final Class<T> type, final Predicate<? super T> filter) {
      // Keeps the IMerlinObj entries, expands them with MerlinUtil.flatten, then filters by type
      // and predicate.
      return theUtil.filter(
            MerlinUtil.flatten(
                  theUtil.filter(d_selectionSet.flatten(), IMerlinObj.class), Object.class),
            type, filter);
   }

   public boolean isExclusive(final Class<?>... clazzes) {
      return d_selectionSet.isExclusive(clazzes);
   }

   public boolean isSingleExclusive(final Class<?>... clazzes) {
      // True only when the selection is exclusive to these types and holds exactly one object of
      // them.
      return isExclusive(clazzes) && getSelected(clazzes).size() == 1;
   }

   public boolean isEmpty() {
      return d_selectionSet.isEmpty();
   }

   public <T> boolean isEmpty(final SetMetrics.IFilter<T> c) {
      return d_selectionSet.isEmpty(c);
   }

   public boolean isEmpty(final Class<?> clazz) {
      return d_selectionSet.isEmpty(new SetMetrics.DefFilter(clazz));
   }

   public boolean contains(final Class<?>... clazzes) {
      for (final Class clazz : clazzes) {
         // True as soon as any one type has at least one match.
         if (d_selectionSet.containsAny(clazz, Predicates.alwaysTrue()))
            return true;
      }
      return false;
   }

   @Override
   @SneakyThrows
   public MerlinSelectionModel clone() {
      final MerlinSelectionModel copy = (MerlinSelectionModel) super.clone();
      try {

         // The field is final, so the shallow copy would share the set; reflection swaps in a
         // cloned set so the two selections change independently. On a reflection failure the
         // trace is printed and null is returned.
         theUtil.assignFinalField(copy, MerlinSelectionModel.class, "d_selectionSet", d_selectionSet.clone());
         return copy;
      } catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
         e.printStackTrace();
         return null;
      }
   }

   @Override
   public String toString() {
      return String.format(
            "MerlinSelectionModel[d_selectionSet=%s]",
            d_selectionSet.toString());
   }
}
