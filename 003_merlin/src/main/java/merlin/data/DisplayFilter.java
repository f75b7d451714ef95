/*
 * Decides which domain objects are hidden, keyed by class. Each class maps to one predicate, and a
 * predicate returning false hides the object. Several distinct filters registered for the same
 * class are merged into a CompositeFilter, which accepts only when every member accepts. Lookups
 * in filter walk the class hierarchy and memoize the result per concrete class in a cache that
 * every mutation clears through changed or reset.
 */
package merlin.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import melvotra.gui.ADomainObject;
import melvotra.util.Filters;
import melvotra.util.Predicates;

public class DisplayFilter extends ADomainObject<MerlinData>{

  /**
   * Rejects everything, so registering it for a class hides every object of that class.
   */
  public static final Predicate<?> FILTER_ALL = Filters.alwaysFalse();
  
  private final Map<Class<?>, Predicate<?> > d_filters = new HashMap<>();
  /**
   * Per-class results of calculateFilter, including null for classes with no filter anywhere in
   * their hierarchy. It is cleared whole because a change on a supertype alters the results of all
   * its subclasses.
   */
  private final Map<Class<?>, Predicate<?> > d_cachedFilters = new HashMap<>();

  public DisplayFilter(MerlinData md){
    setDomain(md);
  }
  
  protected void changed(Class<?> type){
    d_cachedFilters.clear();
    changedEvt(type);
  }
  
  /**
   * Register a filter for an object type.
   * FILTER_ALL replaces any previously registered filter; other filters
   * are combined with the filters already registered for the type.
   * @param clazz the class associated with the filter
   * @param filter the filter to add
   */
  public <T> void registerFilter(Class<T> clazz, Predicate<? extends T> filter){
    assert filter != null : "Filter must not be null. To remove a filter, use the method, removeFilter.";
    // The put runs inside the condition, so FILTER_ALL always replaces whatever was stored. The
    // early return happens only when the previous entry differed from it.
    if (filter.equals(FILTER_ALL) && !filter.equals(d_filters.put(clazz, filter))){
      changed(clazz);
      return;
    }
    Predicate<?> oldFilter = d_filters.get(clazz);
    if (oldFilter instanceof CompositeFilter){
      if (((CompositeFilter)oldFilter).add(filter)){
        changed(clazz);
      }
    } else if (oldFilter != null && !filter.equals(oldFilter)){
      CompositeFilter<T> newFilter = new CompositeFilter<>(
        (Predicate<T>)oldFilter, (Predicate<T>)filter);
      d_filters.put(clazz, newFilter);
      changed(clazz);
    } else {
      d_filters.put(clazz, filter);
      changed(clazz);
    }
  }
  
  /** Return true if the specified filter is registered for the type */
  public <T> boolean isRegisteredFilter(Class<T> clazz, Predicate<? extends T> filter){
    Predicate<T> existing = (Predicate<T> )d_filters.get(clazz);
    if (existing instanceof CompositeFilter){
      CompositeFilter<T> cf = (CompositeFilter<T> )existing;
      return cf.contains(filter);
    }
    return filter.equals(existing);
  }
  
  /**
   * Filter all objects of this type
   */
  public <T> void filterAllOfType(Class<T> type){
    registerFilter(type, Filters.<T>alwaysFalse());
  }
  
  /**
   * Remove a filter from this object type
   */
  public <T> void removeFilter(Class<T> clazz, Predicate<T> filter){
    Predicate<T> existing = (Predicate<T> )d_filters.get(clazz);
    if (existing instanceof CompositeFilter){
      CompositeFilter<T> cf = (CompositeFilter<T> )existing;
      if (cf.remove(filter)) {
        // cf.d_filters is the composite's own list, not this class's map. A composite reduced to
        // one member is unwrapped, so removal never leaves a one-element composite in the map.
        if (cf.d_filters.size() == 1){
          // only one filter left, change the filter in the map
          d_filters.put(clazz, (Predicate<T> )cf.d_filters.get(0));
        }
        changed(clazz);
      }
    } else if (filter.equals(existing)){
      d_filters.remove(clazz);
      changed(clazz);
    }
  }
  
  public boolean isFilteringAllOf(Class<?> type){
    return Predicates.alwaysFalse(getFilter(type));
  }
  
  /**
   * Returns true when o should be hidden. An object whose class has no filter anywhere in its
   * hierarchy is shown, and o must be non-null.
   */
  public boolean filter(Object o){
    Predicate filter = getFilter(o.getClass());
    if (filter == null)
      return false;
    return !filter.test(o);
  }

  private Predicate<?> getFilter(Class<?> clazz){
    // Checking containsKey rather than null lets a cached "no filter" answer skip the hierarchy
    // walk.
    if (d_cachedFilters.containsKey(clazz))
      return d_cachedFilters.get(clazz);
    Predicate filter = calculateFilter(clazz);
    d_cachedFilters.put(clazz, filter);
    return filter;
  }
  
  /**
   * Tries the exact class first, then the whole superclass chain with its interfaces, then this
   * class's own interfaces. For B extends A implements I, with A implements J, the order is B, A,
   * Object, J, I, so a filter on J wins over one on I.
   */
  private Predicate<?> calculateFilter(Class<?> clazz){
    Predicate<?> filter = d_filters.get(clazz);
    if (filter != null) return filter;
    
    Class<?> superClass = clazz.getSuperclass();
    if (superClass != null){
      filter = calculateFilter(superClass);
      if (filter != null) return filter;
    }
    for (Class<?> iface : clazz.getInterfaces()){
      filter = calculateFilter(iface);
      if (filter != null) return filter;
    }
    return null;
  }
  
  /**
   * Reset all filters
   */
  public void reset(){
    d_filters.clear();
    d_cachedFilters.clear();
    changedEvt();
  }
  
  private static class CompositeFilter<T> implements Predicate<T> {
    
    private final List<Predicate<T>> d_filters;
    
    public CompositeFilter(Predicate<T> ... filters){
      d_filters = new ArrayList<>(Arrays.asList(filters));
    }
    
    public boolean add(Predicate<T> filter){
      int ix = d_filters.indexOf(filter);
      if (ix < 0){
        d_filters.add(filter);
        return true;
      }
      return false;
    }
    
    public boolean contains(Predicate<? extends T> filter){
      return d_filters.contains(filter);
    }
    
    public boolean remove(Predicate<T> filter){
      return d_filters.remove(filter);
    }

    @Override
    public boolean test(T o){
      // Short-circuit AND over the members; an empty list accepts everything.
      for (Predicate<T> filter : d_filters){
        if (!filter.test(o)) return false;
      }
      return true;
    }
    
  }

}
