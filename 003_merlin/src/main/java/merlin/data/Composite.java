/*
 * Holds a named, ordered group of ICompElement members, which can include other Composites and so
 * forms a tree. Reading a property aggregates it over the members: one common value, NON_UNIFORM
 * when values differ, or NOT_SUPPORTED when no member supports it. Results and property-type sets
 * are cached per group. Each add, insert, remove or clear discards this group's caches and those
 * of every ancestor, and setting a property discards the value caches the same way. Setting a
 * property pushes it to each direct member. getRestoreObj and restoreFrom snapshot and restore the
 * membership, and bulk changes are bracketed by pauseUpdates and resumeUpdates.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import lombok.SneakyThrows;

import merlin.Intl;
import merlin.util.MerlinUtil;

import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Sets;
import melvotra.util.theUtil;

public class Composite<DataT extends ICompElement> extends NamedMerlinObj implements ICompElement, IRestorable
{
    static final long serialVersionUID = 1;
    /**
     * The only local property of a plain group is its name.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME);

    /**
     * Member order is significant: indexOf, insert and reorder all work by position in this set.
     */
    private Set<ICompElement> d_members;
    /**
     * Transient and lazily created, and null means the cache is stale. It is rebuilt on demand,
     * including after deserialization.
     */
    private transient Map<Object, Object> d_cachedProps = null;

    /**
     * Keyed by the options value passed to getPropTypes.
     */
    private transient Map<Integer, Set<Object>> d_cachedPropTypes;

    public Composite(String name)
    {
        super(name);
        d_members = new LinkedIdentityHashSet();
        d_cachedPropTypes = new HashMap<Integer, Set<Object>>(4);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Transient fields come back null after default deserialization, and getPropTypes would
        // fail on a null map.
        if(d_cachedPropTypes == null)
            d_cachedPropTypes = new HashMap<Integer, Set<Object>>();
    }

    protected void markPropsCacheDirty()
    {
        // The parent's aggregated values depend on this group's values, so the invalidation walks
        // up to the root.
        d_cachedProps = null;
        Object parent = getParent();
        if(parent instanceof Composite)
            ((Composite<?>)parent).markPropsCacheDirty();
    }

    private void markTypesCacheDirty()
    {
        // The same upward walk applies to property-type caches, since a parent's types include
        // this group's types.
        d_cachedPropTypes.clear();
        // notify parent
        Object parent = getParent();
        if(parent instanceof Composite)
            ((Composite<?>)parent).markTypesCacheDirty();
    }

    private Map<Object, Object> getCachedProps()
    {
        if(d_cachedProps == null)
            d_cachedProps = new HashMap<Object, Object>();
        return d_cachedProps;
    }

    // whether the aggregated value of a property may be cached; true by
    // default, subclasses can disable caching for specific properties
    protected boolean getCachingAllowed(Object prop)
    {
        return true;
    }

    // factory method, create a new instance of appropriate sub-type
    public Composite<?> newGroup(String name)
    {
        return new Composite<>(name);
    }

    public boolean canAddGroup()
    {
        // newGroup is called with an empty name only as a probe, and a subclass that returns null
        // there disallows nested groups.
        return newGroup("") != null;
    }

    public String getNewGroupName()
    {
        return Intl.intl("Group Node");
    }

    /**
     * Members found in both groups keep their places, and missing members are appended, so the
     * other group's order is not reproduced. With this group {A,B,C} and other {D,B}, A and C are
     * removed and D is added, giving {B,D}.
     */
    public void restoreFrom(Object obj)
    {
        @SuppressWarnings("unchecked")
        Composite<ICompElement> other = (Composite<ICompElement>)obj;
        pauseUpdates();
        List<ICompElement> toRemove = new ArrayList<ICompElement>();
        List<ICompElement> toAdd = new ArrayList<ICompElement>();
        // Both difference lists are built before any change, so d_members is not modified while it
        // is being iterated.
        for(ICompElement o : d_members)
            if(!other.d_members.contains(o))
                toRemove.add(o);
        for(ICompElement o : other.d_members)
            if(!d_members.contains(o))
                toAdd.add(o);
        removeAll(toRemove);
        addAll(toAdd);
        resumeUpdates();
    }

    public Object getRestoreObj()
    {
        // clone gives the copy a new empty set, so the members are copied in here; the snapshot
        // shares the member objects but not the set.
        Composite<?> clone = (Composite<?>)clone();
        clone.d_members.addAll(d_members);
        return clone;
    }

    @SneakyThrows
    public Object clone()
    {
        // The shallow super.clone would share the member set and caches with the original, so new
        // ones are assigned.
        Composite<?> clone = (Composite<?>)super.clone();
        // don't share references, list would be shared, rather than copied
        clone.d_members = new LinkedIdentityHashSet();
        clone.d_cachedPropTypes = new HashMap<Integer, Set<Object>>(4);
        clone.markPropsCacheDirty();
        clone.markTypesCacheDirty();
        return clone;
    }

    // can be overridden to determine the object types allowed in this
    // collection
    public Predicate<ICompElement> getFilter()
    {
        return Filters.acceptAll();
    }

    public void reorder(Collection<? extends DataT> newOrder)
    {
        // This is checked only when assertions are enabled. Only the order changes, so no children
        // are added or removed and a CHILDREN_CHANGED event is fired instead.
        assert (d_members.containsAll(newOrder) && d_members.size() == newOrder.size());
        d_members.clear();
        d_members.addAll(newOrder);
        changedEvt(MerlinData.CHILDREN_CHANGED);
    }

    public boolean containsAny(Collection<? extends DataT> objs)
    {
        for(DataT obj : objs)
            if(d_members.contains(obj))
                return true;
        return false;
    }

    public void insert(Collection<? extends DataT> objs, int insertPos)
    {
        if(objs.isEmpty())
            return;
        assert (!containsAny(objs));
        // Appending at the end goes through add. The middle path below rebuilds the set from a
        // list and, unlike add, does not consult getFilter.
        if(insertPos == d_members.size())
            addAll(objs);
        else
        {
            List<ICompElement> newList = new ArrayList<ICompElement>(d_members);
            newList.addAll(insertPos, objs);
            d_members.clear();
            d_members.addAll(newList);
            markPropsCacheDirty();
            markTypesCacheDirty();
            super.addChildren(objs);
        }
    }

    public void insert(DataT[] objs, int[] insertPositions)
    {
        if(objs.length == 0)
            return;
        assert (!containsAny(Arrays.asList(objs)));
        assert (objs.length <= insertPositions.length);
        List<ICompElement> newList = new ArrayList<ICompElement>(d_members);
        // Each position indexes the list as it stands after the earlier insertions. With members
        // [A,B], objects [X,Y] and positions [0,2], the list becomes [X,A,B] and then [X,A,Y,B].
        for(int m = 0; m < objs.length; ++m)
            newList.add(insertPositions[m], objs[m]);
        d_members.clear();
        d_members.addAll(newList);
        markPropsCacheDirty();
        markTypesCacheDirty();
        super.addChildren(objs);
    }

    public int indexOf(ICompElement obj)
    {
        // Matches by reference and returns -1 when the object is absent.
        Pair<ICompElement, Integer> result = indexOf(o -> o == obj);
        if(result == null)
            return -1;
        else
            return result.v2;
    }

    @SuppressWarnings("unchecked")
    public <T extends ICompElement> Pair<T, Integer> indexOf(Class<T> type, Predicate<? super T> test)
    {
        // The type check runs before the cast, so test only ever sees instances of T.
        return (Pair<T, Integer>)indexOf(o -> type.isInstance(o) && test.test(type.cast(o)));
    }

    /**
     * Returns the first member in set order that passes, with its position, or null when none
     * does.
     */
    public Pair<ICompElement, Integer> indexOf(Predicate<? super ICompElement> test)
    {
        int ix = 0;
        for(ICompElement child : d_members)
        {
            if(test.test(child))
                return new Pair<ICompElement, Integer>(child, ix);
            ++ix;
        }
        return null;
    }

    public <T> void setProperty(Object property, T value)
    {
        // The name renames the group itself rather than its members.
        if(property == NAME)
            setName((String)value);
        else
        {
            pauseUpdates();
            setProperty(property, value, d_members);
            markPropsCacheDirty();
            changedEvt(property);
            resumeUpdates();
        }
    }

    public static <T> void setProperty(Object property, T value, Collection<? extends ICompElement> objs)
    {
        for(ICompElement member : objs)
            member.setProperty(property, value);
    }

    public Object getProperty(Object property)
    {
        if(property == NAME)
            return getName();
        if(!getCachingAllowed(property))
            return getProperty(property, d_members);
        else
        {
            Map<Object, Object> propCache = getCachedProps();
            // Uses containsKey so that a cached null is still a hit and is not recomputed.
            if(propCache.containsKey(property))
                return propCache.get(property);
            else
            {
                Object propVal = getProperty(property, d_members);
                propCache.put(property, propVal);
                return propVal;
            }
        }
    }

    // compares properties of aggregated elements
    public static Object getProperty(Object property, Collection<? extends ICompElement> objs)
    {
        // An empty group reports NOT_SUPPORTED.
        if(objs.isEmpty())
            return NOT_SUPPORTED;
        Object val = NOT_SUPPORTED;
        // Members without the property are skipped, and a member reporting NON_UNIFORM (such as a
        // mixed nested group) ends the loop at once. Values [5, NOT_SUPPORTED, 5] give 5, and
        // values [5, 6] give NON_UNIFORM at the second member.
        for(ICompElement obj : objs)
        {
            Object propVal = obj.getProperty(property);
            if(propVal == NON_UNIFORM)
                return NON_UNIFORM;
            else if(propVal == NOT_SUPPORTED)
                continue;
            else if(val == NOT_SUPPORTED)
                val = propVal;
            else if(!theUtil.equal(val, propVal))
                return NON_UNIFORM;
        }
        return val;
    }

    public Set<Object> getPropTypes(int options)
    {
        // option 1: local properties only
        if(MerlinUtil.test(options, 1))
            return PROP_TYPES;

        Set<Object> propTypes = d_cachedPropTypes.get(options);
        if(propTypes == null)
        {
            // aggregate the property types of the members
            propTypes = getPropTypes(options, d_members);
            // special-case addition of local properties to list of allowed
            // -- this only effects groups because local properties of other
            // types are aggregated by default
            Set<Object> local = getPropTypes(1);
            if(!local.isEmpty())
            {
                // Copying is needed because the aggregation can return the immutable
                // Collections.emptySet, and the result should not be the set another call
                // returned.
                propTypes = new LinkedHashSet<Object>(propTypes);
                propTypes.addAll(local);
            }
            d_cachedPropTypes.put(options, propTypes);
        }
        return propTypes;
    }

    public static Set<Object> getPropTypes(int options, ICompElement... objs)
    {
        return getPropTypes(options, Arrays.asList(objs));
    }

    @SuppressWarnings("serial")
    private static final Predicate<ICompElement> s_deepEmptyFilter = new Predicate<ICompElement>()
    {
        @Override
        public boolean test(ICompElement o)
        {
            return (!(o instanceof Composite<?>) || !((Composite<?>)o).getDeepMembers().isEmpty());
        }
    };

    public static Set<Object> getPropTypes(int options, Collection<? extends ICompElement> objs)
    {
        // without filtering, any elements added to a collection would require
        // all other elements to support that property (which is not desired --
        // want to instead require only objects of the same type to support the
        // common properties)
        if(MerlinUtil.test(options, 2))
        {
            if(objs.isEmpty())
                return Collections.emptySet();

            Set<Object> groupTypes = new LinkedHashSet<Object>();
            for(Composite<?> group : theUtil.filter(objs, Composite.class))
                groupTypes.addAll(group.getPropTypes(1));

            Set<Object> types = null;
            for(ICompElement obj : objs)
            {
                if((obj instanceof Composite<?>) && ((Composite<?>)obj).getChildren().isEmpty())
                    continue;
                if(types == null)
                    types = new LinkedHashSet<Object>(obj.getPropTypes(options));
                else
                    types.retainAll(obj.getPropTypes(options));
                // Once the intersection is empty nothing can be added back to it, so only the
                // group types are returned.
                if(types.isEmpty())
                    return groupTypes;
            }
            // This is reached when every member was an empty group.
            if(types == null)
                return groupTypes;

            types.addAll(groupTypes);
            return types;
        }

        // simply load up set with all properties of all objects
        Set<Object> types = new LinkedHashSet<Object>();
        for(ICompElement member : objs)
            types.addAll(member.getPropTypes(options));
        return types;
    }

    public boolean contains(ICompElement obj)
    {
        return d_members.contains(obj);
    }

    public boolean containsDeep(ICompElement obj)
    {
        // Searches nested groups depth-first, in member order.
        if(d_members.contains(obj))
            return true;
        // does a recursive search
        for(Composite<?> comp : getComposites())
            if(comp.containsDeep(obj))
                return true;
        return false;
    }

    // public methods to access to the members of the collection
    @SuppressWarnings("unchecked")
    public <T extends DataT> Collection<T> getMembers()
    {
        // Returns the live member set itself, cast without a check, not a copy.
        return (Collection<T>)(Collection<?>)d_members;
    }

    public <T> Collection<T> getMembers(Class<T> type)
    {
        return theUtil.filter(d_members, type);
    }

    public Collection<Composite<DataT>> getComposites()
    {
        // Returns a separate list holding only the direct members that are groups.
        return new ArrayList<>((Collection)getMembers(Composite.class));
    }

    public Collection<ICompElement> getDeepMembers()
    {
        return flatten();
    }

    public Collection<ICompElement> flatten()
    {
        return getDeepMembers(ICompElement.class);
    }

    public <T> Collection<T> getDeepMembers(Class<T> type)
    {
        return flatten(type);
    }

    public <T> Collection<T> flatten(Class<T> type)
    {
        return MerlinUtil.flatten(d_members, type);
    }

    public <T> Collection<T> flatten(Class<T> type, Predicate<? super T> filter)
    {
        return MerlinUtil.flatten(d_members, type, filter);
    }

    public Collection<Composite> getDeepNodes()
    {
        return getDeepMembers(Composite.class);
    }

    public static MerlinData getDomain(Collection<? extends ICompElement> objs)
    {
        if(objs == null)
            return null;
        // Takes the domain of the first element only, and returns null for a null or empty
        // collection.
        for(ICompElement ce : objs)
            return (MerlinData)ce.getDomain();
        return null;
    }

    public void clear()
    {
        pauseUpdates();
        // The copy is taken before clearing so removeChildren still receives the removed members.
        Collection<ICompElement> members = new ArrayList<ICompElement>(d_members);
        d_members.clear();
        super.removeChildren(members);
        markPropsCacheDirty();
        markTypesCacheDirty();
        resumeUpdates();
    }

    public boolean isEmpty()
    {
        return d_members.isEmpty();
    }

    public void prune()
    {
        pauseUpdates();
        // recursive prune
        for(Composite<?> member : new ArrayList<>(getMembers(Composite.class)))
        {
            member.prune();
            if(member.isEmpty())
                remove(member);
        }
        resumeUpdates();
    }

    public Collection<? extends IMerlinObj> getChildren()
    {
        return d_members;
    }

    public void add(ICompElement obj)
    {
        // A rejected object is only logged, and it is still added.
        if(!getFilter().test(obj))
            System.err.println("Adding non-accepted object to group: [group=" + getName() +
                "], [object=" + obj.getName() + "]");
        d_members.add(obj);
        markPropsCacheDirty();
        markTypesCacheDirty();
        super.addChildren(obj);
    }

    public void addAll(Collection<? extends ICompElement> objs)
    {
        pauseUpdates();
        for(ICompElement obj : objs)
            add(obj);
        resumeUpdates();
    }

    public boolean remove(ICompElement obj)
    {
        boolean result = d_members.remove(obj);
        // Parent notification and cache invalidation happen only when the object was actually a
        // member.
        if(result)
        {
            super.removeChild(obj);
            markPropsCacheDirty();
            markTypesCacheDirty();
        }
        return result;
    }

    public boolean removeAll(Collection<? extends ICompElement> objs)
    {
        boolean removed = false;
        pauseUpdates();
        for(ICompElement obj : objs)
            removed |= remove(obj);
        resumeUpdates();
        return removed;
    }

    public boolean removeDeep(ICompElement obj)
    {
        // Removes from this group or the first nested group holding the object, as remove does.
        if(remove(obj))
            return true;
        // does a recursive search
        for(Composite<?> comp : getComposites())
            if(comp.removeDeep(obj))
                return true;
        return false;
    }

    public static <T extends ICompElement> Composite<T> findParent(Composite<T> root, T searchFor)
    {
        // Searches breadth-first, taking from the front and appending subgroups at the back, so
        // the shallowest group directly holding the object is returned, or null.
        Deque<Composite<T>> search = new ArrayDeque<Composite<T>>();
        search.addFirst(root);
        while(!search.isEmpty())
        {
            Composite<T> container = search.removeFirst();
            if(container.contains(searchFor))
                return container;
            search.addAll(container.getComposites());
        }
        return null;
    }
}
