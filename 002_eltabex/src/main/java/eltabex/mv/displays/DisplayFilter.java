/*
 * Stores at most one predicate per class and decides whether an object is filtered out by testing
 * it against the predicates registered for its class, its superclasses and its interfaces. An
 * object is filtered when any of those predicates rejects it. The per-class hierarchy lookups are
 * cached, and every add, change or removal clears that cache and notifies observers, passing along
 * the affected class.
 */
package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import melvotra.util.Filters;
import melvotra.util.Predicates;
import melvotra.util.theObservable;

public class DisplayFilter
   extends theObservable
{
   /**
    * Class to predicate, one per class; a new registration replaces the old one.
    */
   private final Map<Class<?>, Predicate<?>> d_filters = new HashMap<>();
   /**
    * Collected hierarchy predicates per queried class, valid until the next change.
    */
   private final Map<Class<?>, Predicate<?>[]> d_cachedFilters = new HashMap<>();
   
   public void changed(Class type)
   {
      clearCache();
      setChanged();
      tryFireNotification(type);
   }
   
   public <T> void registerFilter(Class<T> clazz, Predicate<? super T> filter)
   {
      assert filter!=null : "Filter must not be null. To remove a filter, use the method, removeFilter.";
      Predicate<?> oldFilter = d_filters.put(clazz, filter);
      // Observers are notified only when the new filter differs from the previous one, so
      // registering an equal filter again is silent.
      if (filter.equals(oldFilter)==false)
         changed(clazz);
   }
   
   public <T> void filterAllOfType(Class<T> type)
   {
      registerFilter(type, Filters.rejectAll(type));
   }
   
   public <T> void removeFilter(Class<T> clazz)
   {
      Predicate<?> existing = d_filters.remove(clazz);
      // Removing a class that has no filter does not notify.
      if (existing!=null)
         changed(clazz);
   }
   
   @SuppressWarnings("unchecked")
   public <T> boolean isFilteringAllOf(Class<T> type)
   {
      Predicate<?>[] filters = getHierarchyFilters(type);
      for (Predicate<?> filter : filters)
      {
         // Identity comparison, so only that exact shared instance means all objects are rejected.
         if (filter==(Predicate<? super T>)Predicates.alwaysFalse())
            return true;
      }
      
      return false;
   }
   
   private void clearCache()
   {
      d_cachedFilters.clear();
   }
   
   public boolean filter(Object obj)
   {
      // Returns true when the object should be filtered out.
      return filter(obj, obj.getClass());
   }
   
   @SuppressWarnings("unchecked")
   private boolean filter(Object obj, Class<?> level)
   {
      Predicate<?>[] filters = getHierarchyFilters(level);
      // Returns true as soon as one predicate rejects the object; with no predicates, nothing is
      // filtered.
      for (@SuppressWarnings("rawtypes") Predicate filter : filters)
         if (filter.test(obj)==false)
            return true;
      
      return false;
   }
   
   private Predicate<?>[] getHierarchyFilters(Class<?> clazz)
   {
      Predicate<?>[] filters = d_cachedFilters.get(clazz);
      if (filters==null)
      {
         List<Predicate<?>> flist = new ArrayList<>();
         getHierarchyFilters(clazz, flist);
         filters = flist.toArray(new Predicate<?>[flist.size()]);
         // Also caches empty arrays, so classes without filters are not walked again.
         d_cachedFilters.put(clazz, filters);
      }
      
      return filters;
   }
   
   // collects the filter registered for the class itself, then those of its
   // superclasses, then those of its interfaces.
   private void getHierarchyFilters(Class<?> clazz, List<Predicate<?>> filters)
   {
      Predicate<?> filter = d_filters.get(clazz);
      if (filter!=null)
         filters.add(filter);
      
      Class<?> superClass = clazz.getSuperclass();
      if (superClass!=null)
         getHierarchyFilters(superClass, filters);
      
      // apply interfaces from first to last.
      for (Class<?> iface : clazz.getInterfaces())
         getHierarchyFilters(iface, filters);
   }
}
