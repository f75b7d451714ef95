/*
 * A scripted egress action that sends occupants to a set of rooms, optionally narrowed by a room
 * predicate. When no explicit name is set, getName builds a label from the room set and filter.
 * The property accessors expose the name, rooms and filter under the shared property keys.
 * getDestination builds a Destination: if the room set is empty and getAnyAllowed is true, the
 * targets are gathered from the domain's floors through the filter. Destination then checks
 * reachability from a source component and turns any gap into a CRITICAL or MODERATE SimError.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.util.MerlinUtil;

import melvotra.util.IPropertySet;
import melvotra.util.Predicates;
import melvotra.util.Sets;

public class GotoRooms extends NamedMerlinObj implements IBehaviorAction, IDestinationAction
{
    /**
     * Serialization version id.
     */
    static final long serialVersionUID = 2349523402345098738L;
    
    /**
     * Indicates the Set containing the rooms for navigation purposes upon specifying a Goto Rooms action. 
     */
    public static final IPropertySet.Prop<Set<IEgressOccupiable>> PROP_ROOMS = new IPropertySet.Prop<>("GotoRooms.ROOMS", Collections.<IEgressOccupiable>emptySet());
    
    /**
     * Indicates the filter used to select rooms upon specifying a Goto Rooms action.
     */
    public static final IPropertySet.Prop<Predicate<IEgressOccupiable>> PROP_FILTER = new IPropertySet.Prop<>("GotoRooms.FILTER", Predicates.<IEgressOccupiable>alwaysTrue());
    
    /**
     * All possible properties for this class.
     */
    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(
        NamedMerlinObj.NAME,
        PROP_ROOMS,
        PROP_FILTER
        );
    
    /**
     * A named predicate: when the filter is an IFilter, its name appears in the derived label and
     * its isTerminal result becomes the action's isTerminal result.
     */
    public static interface IFilter extends Predicate<IEgressOccupiable> 
    {
        public String getName();
        
        public boolean isTerminal();
    }
    
    private Set<IEgressOccupiable> d_rooms;
    
    private Predicate<? super IEgressOccupiable> d_filter;
    
    /**
     * Passing null to super leaves the explicit name unset, so getName derives a label. The given
     * set is stored by reference, so later changes to it are seen by this action.
     */
    public GotoRooms(Predicate<? super IEgressOccupiable> filter, Set<IEgressOccupiable> rooms)
    {
        super(null);
        d_rooms = rooms;
        d_filter = filter;
    }
    
    /**
     * Returns the negation of Predicates.alwaysTrue(filter). Destination treats a true result,
     * together with an empty room set, as the cue to select rooms through the filter.
     */
    public static boolean getAnyAllowed(Predicate<? super IEgressOccupiable> filter)
    {
        return !Predicates.alwaysTrue(filter);
    }
    
    @Override
    public GotoRooms getRestoreObj()
    {
        try
        {
            // Any throwable from clone is rethrown unchecked through sneakyThrow, so this method
            // needs no checked-exception declaration.
            return (GotoRooms)this.clone();
        }
        catch (Throwable e)
        {
            // sneakyThrow never returns normally; the throw keyword only satisfies the compiler's
            // return analysis.
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows the given throwable unchanged, without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

    @Override
    public void restoreFrom(Object obj)
    {
        // Objects that are not GotoRooms are ignored without error.
        if (!(obj instanceof GotoRooms))
        {
            return;
        }
        GotoRooms gr = (GotoRooms)obj; 
        
        // The copy is bracketed by pauseUpdates and resumeUpdates. setRooms raises changedEvt
        // itself, while d_filter below is assigned directly.
        pauseUpdates();
        
        setRooms(gr.d_rooms);
        // getSetName gives the explicit name, possibly null, rather than the derived label, so a
        // restored action keeps deriving its label when it has no name.
        setName(gr.getSetName());
        d_filter = gr.d_filter;
        
        resumeUpdates();
    }

    /**
     * Performs custom deserialization of a {@link GotoRooms} object.
     * 
     * @param in Specifies the input stream to read from to reconstruct the {@link GotoRooms} object.
     * 
     * @throws IOException Thrown if there is an error reading from the stream.
     * @throws ClassNotFoundException Thrown if the class of a serialized object cannot be found.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        
        // A stream holding a null filter gets the always-true predicate, so getAnyAllowed and
        // isTerminal both return false after loading.
        if (d_filter == null)
        {
            d_filter = Predicates.<IEgressOccupiable>alwaysTrue();
        }
    }
    
    public boolean getAnyAllowed()
    {
        return getAnyAllowed(d_filter);
    }
    
    @Override
    public boolean isTerminal()
    {
        // A plain Predicate that is not an IFilter is never terminal.
        return d_filter instanceof IFilter && ((IFilter)d_filter).isTerminal();
    }

    public Set<IEgressOccupiable> getRooms()
    {
        // A read-only view of the current set; setRooms swaps the reference, so a view taken
        // earlier stays on the old set.
        return Collections.unmodifiableSet(d_rooms);
    }
    
    public void setRooms(Set<IEgressOccupiable> rooms)
    {
        d_rooms = rooms;
        changedEvt();
    }

    public Predicate<? super IEgressOccupiable> getFilter()
    {
        return d_filter;
    }

    @Override
    public String getName()
    {
        // An explicitly set name always wins over the derived label.
        String name = super.getName();
        if (name != null)
        {
            return name;
        }
        
        if (d_filter instanceof IFilter)
        {
            String filterName = ((IFilter)d_filter).getName();
            // Example: an IFilter named "Exit" with the single room "Lobby" gives "Goto Exit
            // <Lobby>" from the untranslated pattern. With two rooms it gives "Goto Exit Rooms".
            if (d_rooms.size() == 1)
            {
                return String.format(Intl.intl("Goto %1$s <%2$s>"), filterName, d_rooms.iterator().next().getName());
            }
            else
            {
                return String.format(Intl.intl("Goto %s Rooms"), filterName);
            }
        }
        else if (d_rooms.size() == 1)
        {
            return String.format(Intl.intl("Goto %s"), d_rooms.iterator().next().getName());
        }
        else
        {
            return String.format(Intl.intl("Goto Rooms"));
        }
    }

    @Override
    public String getSetName()
    {
        // Returns only the explicitly set name, which is null when none has been set.
        return super.getName();
    }

    @Override
    public Set<Object> getPropTypes(int options)
    {
        return PROP_TYPES;
    }

    @Override
    public Object getProperty(Object property) 
    {
        // Keys are compared by identity, so callers must pass these exact constant objects.
        if (property == NAME)
        {
            // NAME yields the derived label, not the raw set name.
            return getName();
        }
        else if (property == PROP_ROOMS)
        {
            return getRooms();
        }
        else if (property == PROP_FILTER)
        {
            return getFilter();
        }
        else
        {
            return ICompElement.NOT_SUPPORTED;
        }
    }

    @Override
    public <T> void setProperty(Object property, T value)
    {
        // Only NAME and PROP_ROOMS are written; PROP_FILTER and unknown keys leave the object
        // unchanged.
        if (property == NAME)
        {
            this.setName((String)value);
        }
        else if (property == PROP_ROOMS)
        {
            this.setRooms((Set<IEgressOccupiable>)value);
        }
    }

    @Override
    public IDestination getDestination()
    {
        // Each call builds a new Destination, which resolves its target rooms once, at
        // construction.
        return new Destination();
    }
    
    public class Destination implements IDestination
    {
        /**
         * Either the outer d_rooms reference itself or a collection gathered from the floors
         * through the filter; getUnreachable tells the two cases apart by reference.
         */
        private final Collection<IEgressOccupiable> d_destRooms;
        
        public Destination()
        {
            Collection<IEgressOccupiable>  destRooms = d_rooms;
            // If the domain is null, the destination keeps the empty d_rooms.
            if (d_rooms.isEmpty() && getAnyAllowed())
            {
                MerlinData md = (MerlinData)getDomain();
                if (md != null)
                    destRooms = md.floors.flatten(IEgressOccupiable.class, d_filter);
            }
            d_destRooms = destRooms;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            // Equality and the hash use only the outer d_rooms, not the resolved d_destRooms, so
            // two Destinations over the same room set are equal.
            return obj == this || (obj instanceof Destination && ((Destination)obj).getRooms().equals(d_rooms));
        }
        
        @Override
        public int hashCode()
        {
            return 0xFAAFE324 ^ d_rooms.hashCode(); 
        }

        protected Set<IEgressOccupiable> getRooms()
        {
            return d_rooms;
        }
        
        @Override
        public IUnreachable getUnreachable(IEgressComp source)
        {
            Collection<IEgressOccupiable> rooms = d_destRooms;
            // Filtered destinations are checked as a whole with the collection overload of
            // MerlinUtil.isConnected. A false result reports every filtered room as unreachable.
            if (d_rooms != d_destRooms)
            {
                if (MerlinUtil.isConnected(source, rooms))
                    return null;
                return allRoomsUnreachable(source, d_destRooms);
            }
            
            // Explicit rooms are checked one at a time so the error can name just the missing
            // ones.
            List<IEgressOccupiable> unreachable = new ArrayList<IEgressOccupiable>(d_rooms.size());
            for (IEgressOccupiable room : d_rooms)
            {
                if (!MerlinUtil.isConnected(source, room))
                {
                    unreachable.add(room);
                }
            }
            // Example with 3 rooms: 3 unreachable gives CRITICAL, 1 unreachable gives MODERATE
            // listing that room, and 0 gives null. An empty explicit set also lands here, since 0
            // equals 0, and yields CRITICAL.
            if (unreachable.size() == d_rooms.size())
            {
                return allRoomsUnreachable(source, d_rooms);
            }
            else if (!unreachable.isEmpty())
            {
                return someRoomsUnreachable(source, unreachable);
            }
            return null;
        }
        
        private IUnreachable allRoomsUnreachable(final IEgressComp csource, final Collection<? extends IEgressOccupiable> rooms)
        {
            return new IUnreachable()
            {
                @Override
                public SimError getError(IMerlinObj actor)
                {
                    // Names are read when getError runs, not when the IUnreachable is built, so
                    // renames made in between appear in the message.
                    String name = MerlinUtil.getName(actor);
                    String cname = MerlinUtil.getName(csource);
                    String thisname = MerlinUtil.getName(GotoRooms.this);
                    return new SimError(SimError.Level.CRITICAL, 
                            String.format(Intl.intl("Error in \"%1$s\": \"%2$s\" "
                                + "is not connected to any rooms in \"%3$s\"."),
                                name, cname, thisname), 
                            String.format(Intl.intl("Connect \"%1$s\" to at least "
                                + "one room in \"%2$s\"."),
                                cname, thisname),
                            collect(actor, csource, rooms));
                }
            };
        }
        
        private IUnreachable someRoomsUnreachable(final IEgressComp csource, final Collection<? extends IEgressOccupiable> rooms)
        {
            return new IUnreachable()
            {
                @Override
                public SimError getError(IMerlinObj actor)
                {
                    String name = MerlinUtil.getName(actor);
                    String cname = MerlinUtil.getName(csource);
                    String thisname = MerlinUtil.getName(GotoRooms.this);
                    return new SimError(SimError.Level.MODERATE, 
                            String.format(Intl.intl("Error in \"%1$s\": \"%2$s\" is not "
                                + "connected to %3$d rooms of \"%4$s\"."),
                                name, cname, rooms.size(), thisname),
                            String.format(Intl.intl("Connect \"%1$s\" with the rooms "
                                + "specified in \"%2$s\"."),
                                cname, thisname),
                            collect(actor, csource, rooms));
                }
            };
        }
        
        private List<IMerlinObj> collect(IMerlinObj source, IEgressComp csrc, Collection<? extends IEgressOccupiable> rooms)
        {
            // The list starts with the actor. The source and this action are added only when they
            // are distinct objects from the actor, then all the rooms follow.
            List<IMerlinObj> objs = new ArrayList<IMerlinObj>(1 + rooms.size());
            objs.add(source);
            if (csrc != source)
            {
                objs.add(csrc);
            }
            if (GotoRooms.this != source)
            {
                objs.add(GotoRooms.this);
            }
            objs.addAll(rooms);
            return objs;
        }

        @Override
        public Collection<? extends IEgressComp> getExitComponents()
        {
            // Returns the outer d_rooms, not the resolved set, so a filter-based destination
            // reports an empty set of exit components.
            return getRooms();
        }
    }
}
