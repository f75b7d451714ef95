/*
 * Holds one assisted-evacuation team as a set of typed properties: name, description, the ordered
 * list of occupants to assist, an assist-all flag and an assist order. Each setProperty stores
 * into the PropertySet and then raises a change event through AMerlinObj. clone and restoreFrom
 * give the undo system a snapshot and a way back to it. The static helpers go over every team in
 * the application's current data, record an undo entry first, and then prune each team's occupant
 * list.
 */
package merlin.data;

import inferno.data2.ai.AssistOccupantsOrder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.egress.agents.EgressAgent;

import melvotra.util.Filters;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.IdentityHashSet;
import melvotra.util.PropertySet;

/**
 * Contains all the info for an assisted evac team.
 *
 */
public class AssistedEvacTeam extends AMerlinObj implements Serializable, ICompElement, IRestorable {
    
    private static final long serialVersionUID = -1921363056388890558L;
    
    public static final Prop<String> PROP_NAME = new Prop<>("AssistedEvacTeam.NAME", "");
    public static final Prop<String> PROP_DESC = new Prop<>("AssistedEvacTeam.DESC", "");
    /**
     * This is the occupant list that the helpers below read and edit.
     */
    public static final Prop<List<EgressAgent>> PROP_OCC_ASSIST_ORDER = new Prop<>("AssistedEvacTeam.OCCS_TO_ASSIST", new ArrayList<>());
    public static final Prop<List<EgressAgent>> PROP_OCCS_TO_ASSIST = new Prop<>("AssistedEvacTeam.OCCS_TO_ASSIST", new ArrayList<>());
    public static final Prop<Boolean> PROP_ASSIST_ALL = new Prop<>("AssistedEvacTeam.ASSIST_ALL", true); // set default on
    public static final Prop<AssistOccupantsOrder> PROP_ASSIST_ORDER = new Prop<>("AssistedEvacTeam.ASSIST_ORDER", AssistOccupantsOrder.DISTANCE);
    
    public static final List<Prop<?>> ALL_PROPS; 
    // Exclude occupant assignment parameters (occupants to assist, order, assist all)
    // from the property types.
    static
    {
        // Built once, at class initialisation, from the props that getAllDeclaredPublicStaticProps
        // reports for this class.
        ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps( AssistedEvacTeam.class).stream()
                .filter( Filters.<Prop<?>>reject( PROP_OCCS_TO_ASSIST, PROP_ASSIST_ORDER, PROP_ASSIST_ALL)).collect( Collectors.toList());
    }
    
    public static final Set< Object> PROP_TYPES;
    static
    {
        PROP_TYPES = new HashSet<>( ALL_PROPS);
    }
    
    private PropertySet d_props = new PropertySet();
    
    private void readObject( ObjectInputStream in) throws IOException, ClassNotFoundException
    {
    	in.defaultReadObject();
    }
    
    @Override
    public String getName()
    {
    	return getProperty( PROP_NAME);
    }
    
    @Override
    public void setName( String name)
    {
    	setProperty( PROP_NAME, name);
    }
    
    @Override
    public void restoreFrom( Object obj)
    {
        if ( ! (obj instanceof AssistedEvacTeam)) {return;}
        AssistedEvacTeam aeTeam = (AssistedEvacTeam)obj;
        
        // Adopts the given team's PropertySet object itself rather than a copy, then raises a
        // change event with no keys.
        d_props = aeTeam.d_props;
        changedEvt();
    }

    @Override
    public AssistedEvacTeam clone()
    {
        try
        {
            // super.clone is shallow, so the property set is cloned and the assist-order list is
            // replaced by a new list holding the same agents. Later edits to either team's list
            // then do not show up in the other.
            AssistedEvacTeam clone = ( AssistedEvacTeam)super.clone();
            clone.d_props = ( PropertySet)d_props.clone();
            List<EgressAgent> occsToAssist = getProperty( PROP_OCC_ASSIST_ORDER);
            clone.setProperty( PROP_OCC_ASSIST_ORDER, new ArrayList<EgressAgent>( occsToAssist)); //just clone the list
            
            return clone;
        }
        catch ( Throwable e)
        {
            // can't happen
            throw rethrow( e);
        }
    };
    
    @Override
    public Object getRestoreObj()
    {
        return clone();
    }
    
    @Override
    public Set<Object> getPropTypes( int options)
    {
        // Every options value gets the same shared set.
        return PROP_TYPES;
    }

    @SuppressWarnings( "unchecked")
    @Override
    public <T> void setProperty( Object property, T value)
    {
        // Keys that are not Prop instances are ignored.
        if ( property instanceof Prop< ?>)
            setProperty( (Prop< T>)property, value);
    }

    public <T> void setProperty( Prop< T> prop, T value)
    {
        d_props.set( prop, value);
        changedEvt( prop);
    }

    @Override
    public Object getProperty( Object property)
    {
        if ( property instanceof Prop< ?>)
            return getProperty( (Prop< ?>)property);

        // Non-Prop keys report NOT_SUPPORTED instead of a value.
        return IPropertySet.NOT_SUPPORTED;
    }

    public < T> T getProperty( Prop< T> prop)
    {
        return d_props.get( prop);
    }

    public < T> T removeProperty( Prop< T> prop)
    {
        // Returns the value held before the removal.
        T val = getProperty( prop);
        d_props.remove( prop);
        return val;
    }
    
    @Override
    public String toString()
    {
    	return getName();
    }
    
    /**
     * Remove agents that no longer desire assistance
     */
    public static void removeAgentsFromAssistedEvacTeams()
    {
    	MerlinData md = MerlinApp.getApp().getData();
    	
    	// Save restrd objects to save undo events later
    	Collection< AssistedEvacTeam> teams = md.assistedEvacTeams.getDeepMembers( AssistedEvacTeam.class);
    	// The teams are handed to the undo system before any list is changed.
    	Undo.insertUndoEntry_restore( md, teams);
    	
    	// Keep only occs that desire assistance
    	teams.forEach( team -> {
    	    List<EgressAgent> occsToAssist = team.getProperty( PROP_OCC_ASSIST_ORDER);
    		// Keeps only agents whose getAssistanceDesired is true, in their existing order, and
    		// stores them as a new list.
    		List<EgressAgent> filteredOccs = occsToAssist.stream().filter( occ -> occ.getAssistanceDesired()).collect( Collectors.toList());
    		team.setProperty( PROP_OCC_ASSIST_ORDER, filteredOccs);
        });    	
    }
    
    /**
     * Remove selected agents, or everyone
     */
    public static void removeAgentsFromAssistedEvacTeams(
    		Collection< EgressAgent> selectedAgents, boolean removeAll)
    {
    	MerlinData md = MerlinApp.getApp().getData();
    	
    	// Save restrd objects to save undo events later
    	Collection< AssistedEvacTeam> teams = md.assistedEvacTeams.getDeepMembers( AssistedEvacTeam.class);
    	Undo.insertUndoEntry_restore( md, teams);
    	
    	// Handle occ removal
    	Consumer< List< EgressAgent>> remove;
    	if ( removeAll)
    		remove = occsToAssist -> { occsToAssist.clear();};
    	else
    	{
    		// A Set argument is used as it is. Any other collection is wrapped in an identity set,
    		// so each membership test is a lookup by identity.
    		Predicate< EgressAgent> filter = Filters.accept(
    				selectedAgents instanceof Set ? selectedAgents :
    					new IdentityHashSet<>( selectedAgents));
    		remove = occsToAssist -> { occsToAssist.removeIf( filter);};
    	}
    	
    	// Clear occs
    	teams.forEach( team -> {
    	    List<EgressAgent> occsToAssist = team.getProperty( PROP_OCC_ASSIST_ORDER);
            remove.accept( occsToAssist);
            // The list was edited in place; setting it again raises the change event for this
            // property.
            team.setProperty( PROP_OCC_ASSIST_ORDER, occsToAssist);
        });    	
    }
    
    // Method to add a list of occupants to an assisted evac team
    public void addOccsToAssist( List< EgressAgent> occs)
    {
    	// Get current occ assist list
    	List<EgressAgent> occList = getProperty( PROP_OCC_ASSIST_ORDER);
    	
    	// For each occ in param "occs" add to list if not already present
    	occs.forEach( occ -> {if ( !occList.contains( occ)) { occList.add( occ);}});
    	
    	// Set the new occ list
    	setProperty( PROP_OCC_ASSIST_ORDER, occList);
    }
    
    // Rethrows any throwable without declaring it
    @SuppressWarnings( "unchecked")
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown) throws T
    {
        // The unchecked cast lets any Throwable escape without a throws clause. The method never
        // returns normally, and its RuntimeException return type lets callers write throw
        // rethrow(e).
        throw (T)thrown;
    }
   
}
