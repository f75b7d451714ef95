/*
 * Composite keeps an ordered set of member objects of a declared type, which may include nested
 * Composite groups, and provides lookup, ordered insertion, reordering, pruning and removal over
 * that set. Adding a member gives it this group's domain and this group as parent through
 * setDomain and raises a children-added event; removing one clears both and raises a
 * children-removed event. Bulk operations bracket their work with pauseUpdates and resumeUpdates.
 * Property reads walk the members and recurse into nested groups, reducing all values to one value
 * or to the NON_UNIFORM or NOT_SUPPORTED sentinel, and property writes recurse the same way.
 */
package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.util.Util;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.MappedIterator;
import melvotra.util.Predicates;
import melvotra.util.Property;
import melvotra.util.theUtil;

@SuppressWarnings("unchecked")
public class Composite<DataT extends IPyroObject>
  extends NamedPyroObject
{
  /**
   * getType decides which members a property applies to in getProperty and setProperty; get
   * returns Object so its result goes through the same reduction as a nested group's result.
   */
  public static interface IObjectProp<ObjT, PropT>
  {
    public Class<ObjT> getType();
    public void set(ObjT obj, PropT val);
    public Object get(ObjT obj);
    /** Compares two property values for equality. */
    public boolean equal(PropT val1, PropT val2);
  }
  /** Template class for providing a non-abstract base class that implements IObjectProp */
  public static abstract class AObjectProp<ObjT, PropT>
    implements IObjectProp<ObjT, PropT>
  {
    private final Class<ObjT> d_type;
    public AObjectProp(Class<ObjT> type)
    {
      d_type = type;
    }
    @Override
    public Class<ObjT> getType() {
      return d_type;
    }
    @Override
    public boolean equal(PropT val1, PropT val2)
    {
      return theUtil.equal(val1, val2);
    }
  }
  
  // Indicates that property value is not the same across all objects to which it is inquiring
  public static final Object NON_UNIFORM = new Object();
  // Indicates that property value is not supported for the set for objects that has been specified
  public static final Object NOT_SUPPORTED = new Object();

  static final long serialVersionUID = 1L;

  /**
   * Element type used by accept, get, getAll and flatten.
   */
  private Class<DataT> d_type;
  /**
   * Iteration order matters: indexOf, both insert methods and reorder rely on it.
   */
  private Set<IPyroObject> d_members;

  @Override 
  public Composite<DataT> clone()
  {
    return clone(true);
  }
  
  /** Returns clone of this group. All members will be copied as well if 
    * isDeep is true*/
  public Composite<DataT> clone(boolean isDeep)
  {
    try
    {
      // super.clone copies the d_members reference, so both branches must replace it or the clone
      // would share this group's set.
      Composite clone = (Composite)super.clone();
      if(isDeep)
      {
        clone.d_members = new LinkedIdentityHashSet<>(d_members.size());
        for(IPyroObject member : d_members)
        {
          IPyroObject objClone = (IPyroObject)member.clone();
          // Each copied member is re-parented to the clone with a null domain, so it no longer
          // points at this group.
          objClone.setDomain(null, clone);
          clone.d_members.add(objClone);
        }
      }
      else
        clone.d_members = new LinkedIdentityHashSet<>();
      return clone;
    }
    catch(Throwable e)
    {
      // T is fixed to RuntimeException here, so a checked exception such as
      // CloneNotSupportedException leaves unwrapped and undeclared.
      throw Composite.<RuntimeException>rethrow(e);
    }
  }
  
  /** Rethrows the passed throwable without declaring it */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
  
  /**
   * Subclasses returning false make writeObject store an empty member set instead of the real
   * members.
   */
  protected boolean getSerializeMembersEnabled()
  {
    return true;
  }
  
  public Composite(String name, Class<DataT> type)
  {
    super(name);
    d_type = type;
    d_members = new LinkedIdentityHashSet<>();
  }
  
  public Class<DataT> getType()
  {
    return d_type;
  }
  
  protected void legacySetType(Class<DataT> type)
  {
    d_type = type;
  }
  
  /** Uses default Java serialization. Members are only written if getSerializeMembersEnabled
    * returns true; otherwise an empty member set is written in their place. */
  private void writeObject(ObjectOutputStream out) throws IOException {
    if(getSerializeMembersEnabled())
      out.defaultWriteObject();
    else
    {
      // Members are swapped out only for the write; the finally block restores them even when
      // writing throws.
      Set<IPyroObject> tempMembers = d_members; 
      d_members = new LinkedIdentityHashSet<>();
      try
      {
        out.defaultWriteObject();
      }
      finally
      {
        d_members = tempMembers;
      }
    }
  }
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
  }
  
  /**
   * Adds obj only when a deep search of this group's type finds no object with the same name;
   * returns whether it was added.
   */
  protected boolean addDefault(DataT obj)
  {
    if(get(Util.getName(obj)) == null)
    {
      add(obj);
      return true;
    }
    return false;
  }
  
  /** Create a new empty group with the same settings as this group and the specified name */
  public Composite newGroup(String name)
  {
    // Shallow clone that keeps the type and inherited fields but starts with no members; it does
    // not set any domain or fire events.
    Composite result = (Composite)super.clone();
    result.d_members = new LinkedIdentityHashSet<>();
    result.setName(name);
    return result;
  }
  
  /**
   * Groups are equal only to themselves.
   */
  @Override public boolean equals(Object obj)
  {
    return obj == this;
  }
  
  public DataT get(String name)
  {
    return find(name, d_type, true);
  }
  
  public List<DataT> getAll(String name)
  {
    return findAll(name, d_type, true);
  }
  
  /**
   * Returns the first object with the given name in iteration order, or null when none matches;
   * deep searches nested groups as well.
   */
  public <T extends IPyroObject> T find(String name, Class<T> type, boolean deep)
  {
    Collection<T> objs = deep ? flatten(type) : getMembers(type);
    for(T obj : objs)
    {
      if(Util.getName(obj).equals(name))
        return obj;
    }
    return null;
  }
  
  public <T extends IPyroObject> List<T> findAll(String name, Class<T> type, boolean deep)
  {
    List<T> result = new ArrayList<>();
    Collection<T> objs = deep ? flatten(type) : getMembers(type);
    for(T obj : objs)
    {
      if(Util.getName(obj).equals(name))
        result.add(obj);
    }
    return result;
  }
  
  public boolean accept(IPyroObject obj)
  {
    // A nested group is judged by its element type: a group of type A accepts a Composite whose
    // type is a subclass of A, but not one whose type is a supertype of A.
    return obj instanceof Composite ? d_type.isAssignableFrom(((Composite)obj).getType()) : d_type.isInstance(obj);
  }
  
  /**
   * newOrder must hold exactly the current members; since the set of children is unchanged, no
   * setDomain calls are made, only a children-changed event.
   */
  public void reorder(Collection<? extends IPyroObject> newOrder)
  {
    assert d_members.containsAll(newOrder) && d_members.size() == newOrder.size();
    d_members.clear();
    d_members.addAll(newOrder);
    changedEvt(PyroMod.EVT_CHILDREN_CHANGED);
  }
  
  public boolean containsAny(Collection<? extends IPyroObject> objs)
  {
    for(IPyroObject obj : objs)
    {
      if(d_members.contains(obj))
        return true;
    }
      
    return false;
  }
  
  public void insert(Collection<? extends IPyroObject> objs, final int insertPos)
  {
    if(objs.isEmpty())
      return;
    
    assert !containsAny(objs);
    // Inserting at the end goes through addAll, which checks accept and fires per-object events;
    // the middle path below rebuilds the set instead. An insertPos outside 0..size makes
    // ArrayList.addAll throw before the set is cleared, leaving the members unchanged.
    if(insertPos == d_members.size())
    {
      addAll(objs);
      return;
    }
    List<IPyroObject> newList = new ArrayList<>(d_members);
    
    newList.addAll(insertPos, objs);
    d_members.clear();
    d_members.addAll(newList);
    addChildren(objs);
  }
  
  /**
   * Positions are applied one after another to a growing list, so each index refers to the list
   * after earlier inserts: members [a,b], objs [x,y], positions [0,2] give [x,a,b] and then
   * [x,a,y,b].
   */
  public void insert(final IPyroObject[] objs, final int[] insertPositions)
  {
    if(objs.length == 0)
      return;
    
    assert !containsAny(Arrays.asList(objs));
    assert objs.length <= insertPositions.length;
    List<IPyroObject> newList = new ArrayList<>(d_members);
    
    for(int m=0;m<objs.length;m++)
    {
      newList.add(insertPositions[m], objs[m]);
    }
    d_members.clear();
    d_members.addAll(newList);
    addChildren(objs);
  }
  
  /**
   * Linear scan comparing by identity; -1 when obj is not a member.
   */
  public int indexOf(IPyroObject obj)
  {
    int ix=0;
    for(Object child : d_members)
    {
      if(child == obj)
        return ix;
      ++ix;
    }
    return -1;
  }

  public <ObjT, PropT> Object getProperty(
    IObjectProp<ObjT, PropT> prop
  )
  {
    return getProperty(prop, d_members);
  }


  public static <ObjT extends IPyroObject, PropT> Property<PropT> getProp(
     IObjectProp<ObjT, PropT> prop,
     Collection<? extends IPyroObject> objs 
    )
  {
    return getProp(prop, objs, Predicates.alwaysTrue());
  }
  /**
   * objs are first narrowed by theUtil.filter using the property type and filter, then the
   * sentinel result is turned into the matching Property.
   */
  public static <ObjT extends IPyroObject, PropT> Property<PropT> getProp(
     IObjectProp<ObjT, PropT> prop,
     Collection<? extends IPyroObject> objs,
     Predicate<ObjT> filter
     )
  {
    Object val = getProperty(prop, theUtil.filter(objs, prop.getType(), filter));
    if(val == NOT_SUPPORTED)
      return Property.notSupported();
    else if(val == NON_UNIFORM)
      return Property.nonUniform();
    else 
      return Property.of((PropT)val);
  }
  
  public static <ObjT, PropT> Object getProperty(
     IObjectProp<ObjT, PropT> prop, 
     Collection<? extends IPyroObject> objs
     )
  {
    // An empty collection reports NOT_SUPPORTED rather than a value.
    if(objs.isEmpty())
      return NOT_SUPPORTED;
    
    // Only members of the property type or nested groups take part; a nested group reports its own
    // reduced value, which may itself be a sentinel.
    return getProperty(
      theUtil.filter(objs, o -> prop.getType().isInstance(o) || o instanceof Composite).iterator(),
      pobj -> {
        if(prop.getType().isInstance(pobj) == true)
          return prop.get((ObjT)pobj);
        else 
          return ((Composite)pobj).getProperty(prop);
      },
      prop::equal
      );
      
  }

  public static <ObjT, PropT> Object getProperty(
     Iterator<? extends ObjT> objs,
     Function<ObjT, Object> getter,
     BiPredicate<PropT, PropT> equals 
    )
  {
    return getProperty(new MappedIterator<>(objs, getter), equals);
  }
  
  /**
   * Reduction: NOT_SUPPORTED values are skipped, the first other value is kept, and any later
   * unequal value or any NON_UNIFORM ends the scan with NON_UNIFORM. For example [NOT_SUPPORTED,
   * 5, 5] gives 5, [5, 6] gives NON_UNIFORM, and all NOT_SUPPORTED gives NOT_SUPPORTED.
   */
  public static <PropT> Object getProperty(
    Iterator<? extends PropT> vals,
    BiPredicate<PropT, PropT> equals 
  )
  {
    if(vals.hasNext() == false)
      return NOT_SUPPORTED;
    
    Object val = NOT_SUPPORTED;
    while(vals.hasNext())
    {
      Object val2 = (Object)vals.next();
      // Once object is non uniform we no longer care - don't want to waste time checking
      if(val2 == NON_UNIFORM)
        return NON_UNIFORM;
      
      // Skip if object has not supported property
      if(val2 == NOT_SUPPORTED)
        continue;
      // otherwise check for equality
      if(val == NOT_SUPPORTED)
        val = val2;
      else if(equals.test((PropT)val, (PropT)val2) == false)
        return NON_UNIFORM;
    }
    return val;
  }
  
  public <ObjT, PropT> void setProperty(
    IObjectProp<ObjT, PropT> prop, 
    PropT val 
  )
  {
    pauseUpdates();
    setProperty(prop, val, d_members);
    resumeUpdates();
  }
  
  /**
   * Writes only when val.isUniform() is true; otherwise the objects are left untouched.
   */
  public static <ObjT, PropT> void setProp(
      IObjectProp<ObjT, PropT> prop,
      Property<PropT> val,
      Collection<? extends IPyroObject> objs
      )
  {
    assert val != null;
    if(val.isUniform())
    {
      setProperty(prop, val.get(), objs);
    }
  }
  
  /**
   * A member of the property type is set directly even if it is also a Composite; other groups
   * recurse through their own setProperty, and members of neither kind are skipped.
   */
  public static <ObjT, PropT> void setProperty(
    IObjectProp<ObjT, PropT> prop, 
    PropT val,
    Collection<? extends IPyroObject> objs
    )
  {
    for(IPyroObject member : objs)
    {
      if(prop.getType().isInstance(member))
        prop.set((ObjT)member, val);
      else if(member instanceof Composite)
        ((Composite)member).setProperty(prop, val);
    }
  }


  public boolean contains(IPyroObject obj)
  {
    return d_members.contains(obj);
  }
  
  /**
   * Checks direct members first, then recurses through every nested group.
   */
  public boolean containsDeep(IPyroObject obj)
  {
    if(d_members.contains(obj))
      return true;
    
    for(Composite comp : getNodes())
    {
      if(comp.containsDeep(obj))
        return true;
    }
    return false;
  }
  
  
  @Override
  public Collection<IPyroObject> getMembers()
  {
    // Returns the live set, so changes made through it bypass setDomain and change events.
    return d_members;
  }
  
  public Collection<Composite> getNodes()
  {
    return getMembers(Composite.class);
  }
  
  public Collection<DataT> flatten()
  {
    return flatten(d_type);
  }
  
  public Collection<DataT> flatten(Predicate<? super DataT> filter)
  {
    return Hierarchy.flatten(d_members, d_type, filter);
  }
  
  public Collection<Composite> flattenNodes()
  {
    return flatten(Composite.class);
  }
  
  public Collection<? extends IPyroObject> getDeepMembers()
  {
    return flatten(IPyroObject.class);
  }
  
  public void clear()
  {
    pauseUpdates();
    // The copy is needed because the set is cleared before removeChildren resets each former
    // member's domain.
    Collection<IPyroObject> members = new ArrayList<>(d_members);
    d_members.clear();
    removeChildren(members);
    resumeUpdates();
  }
  
  public boolean isEmpty()
  {
    return d_members.isEmpty();
  }
  
  public void prune()
  {
    prune(Predicates.alwaysTrue());
  }
  
  /** Remove all empty groups */
  public void prune(Predicate<Composite> filter)
  {
    pauseUpdates();
    // The empty list is replaced only when something must be removed. Pruning is depth-first: if A
    // holds B and B holds only an empty C, C is removed from B, then B is empty and is removed
    // from A.
    Collection<Composite> toRemove = Collections.emptyList();
    for(Composite member : getMembers(Composite.class, filter))
    {
      member.prune(filter);
      if(member.isEmpty())
      {
        if(toRemove.isEmpty())
          toRemove = new ArrayList<>();
        toRemove.add(member);
      }
    }
    removeAll(toRemove);
    resumeUpdates();
  }
  
  public Collection<? extends IPyroObject> getChildren()
  {
    return d_members;
  }
  
  /* Returns if object was added.*/
  public boolean add(IPyroObject obj)
  {
    // An object that accept rejects is still added; only a warning is printed.
    if(accept(obj) == false)
    {
      System.err.println("Adding non-accepted object to group: [group="+
        getName()+"], [object="+Util.getName(obj)+"]");
    }
    
    boolean result = d_members.add(obj);
    // addChild runs even when obj was already a member, so it is re-parented and an event fires
    // either way.
    addChild(obj);
    return result;
  }
  
  /* Returns if all objects were added. */
  public boolean addAll(Collection<? extends IPyroObject> objs)
  {
    boolean result = true;
    pauseUpdates();
    for(IPyroObject obj : objs)
    {
      // Any object already present makes the result false, but the loop still adds the rest.
      result &= add(obj);
    }
    resumeUpdates();
    return result;
  }
  
  /** Removes specified object from this group. Returns true if this group was modified */
  public boolean remove(IPyroObject obj)
  {
    // Domain and parent are cleared only for objects that were actually members.
    boolean result = d_members.remove(obj);
    if(result)
      removeChild(obj);
    return result;
  }
  
  /** Removes all specified objects from this group. Returns true if this group was modified*/
  public boolean removeAll(Collection<? extends IPyroObject> objs)
  {
    boolean removed = false;
    pauseUpdates();
    for(IPyroObject obj : objs)
    {
      removed |= remove(obj);
    }
    resumeUpdates();
    return removed;
  }
  
  protected <T extends IPyroObject> void addChild(T child)
  {
    // The child takes this group's domain, cast to PyroMod, and this group as its parent.
    child.setDomain((PyroMod)getDomain(), this);
    changedEvt(PyroMod.EVT_CHILDREN_ADDED);
  }
  
  protected <T extends IPyroObject> void addChildren(T... children)
  {
    addChildren(Arrays.asList(children));
  }

  /**
   * One children-added event covers the whole batch.
   */
  protected <T extends IPyroObject> void addChildren(Collection<T> children)
  {
    pauseUpdates();
    for(T child : children)
      child.setDomain((PyroMod)getDomain(), this); 
    changedEvt(PyroMod.EVT_CHILDREN_ADDED);
    resumeUpdates();
  }
  
  protected <T extends IPyroObject> void removeChild(T child)
  {
    child.setDomain(null, null);
    changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
  }
  
  protected <T extends IPyroObject> void removeChildren(T... children)
  {
    removeChildren(Arrays.asList(children));
  }
  
  protected <T extends IPyroObject> void removeChildren(Collection<T> children)
  {
    pauseUpdates();
    for(T child : children)
      child.setDomain(null, null);
    changedEvt(PyroMod.EVT_CHILDREN_REMOVED);
    resumeUpdates();
  }
}
