package eltabex.event;

import java.util.Collections;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;

/** This class represents a non-modifying event, such as a change of selection. */

public class NonModifyingEvent {

    /** Tracks all instances created. */
    
    private static final Set<Object> ALL = Collections.synchronizedSet(new LinkedIdentityHashSet<Object>());
    
    
    /** An optional ID used for equals and hashcode. */ 
    
    private final String d_id;
    
    
    /** Creates a new non-modifying event. */
    
    public NonModifyingEvent() { this(null); }
    
    
    /** Creates a new non-modifying event with a specific ID. This ID is used for equals and hashcode. */ 
    
    public NonModifyingEvent(String id) {
        
        // Every instance is registered here and never removed, so the set keeps all events
        // reachable for the life of the program.
        ALL.add(this);
        
        d_id = id;
    }
    
    
    /** Returns the hashcode of the ID, or the identity hashcode if there is no ID. */
    
    @Override
    public int hashCode() { return d_id != null ? d_id.hashCode() : super.hashCode(); }
    
    
    /** Compares by ID, or by identity if there is no ID. */
    
    @Override
    public boolean equals(Object obj) { 
        
        if(obj == this)
            return true;
            
        else if(!(obj instanceof NonModifyingEvent))
            return false;
            
        NonModifyingEvent evt = (NonModifyingEvent) obj;
        
        // An event without an ID equals only itself; an event with an ID equals any event with the
        // same ID, including a subclass instance.
        return d_id != null ? d_id.equals(evt.d_id) : super.equals(obj);
    }
    
    
    /** Returns all the instances created. */
    
    public static Set<Object> getAll() { return ALL; }
    
    
    /** Returns the id of this event, if it has one. */
    
    @Override
    public String toString() { return d_id != null ? d_id : super.toString(); }
}
