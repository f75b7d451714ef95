/*
 * Immutable description of how far a connector is open: fully open, fully closed, or partially
 * open toward openDir. The static converters translate time-varying variants between this state
 * and EgressDoorDir. They map the initial value and every DiscreteVariant entry while keeping each
 * entry's time, so a connector schedule and a door-direction schedule stay in step. Only
 * ConstVariant and DiscreteVariant inputs are converted; anything else returns null, and fails the
 * assertion when assertions are enabled.
 */
package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.function.Function;

import javax.vecmath.Vector2d;

import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

/**
 * Represents a connector's state
 */
public class EgressConnectorState implements Serializable
{
    static final long serialVersionUID = 1L;
    
    public static EgressConnectorState CONNECTOR_OPEN = new EgressConnectorState(true, false, null);
    public static EgressConnectorState CONNECTOR_CLOSED = new EgressConnectorState(false, true, null);
    
    public final boolean open;
    public final boolean closed;
    public final Vector2d openDir;

    /**
     * @param open connector is open completely
     * @param closed connector is closed completely
     * @param openDir If connector is partially open, the open side
     */
    public EgressConnectorState(boolean open, boolean closed, Vector2d openDir)
    {
        this.open = open;
        this.closed = closed;
        this.openDir = openDir;
        // Invariant: a direction means partially open, so neither flag may be set; without a
        // direction, exactly one of open and closed must be true. For example, (false, false,
        // null) and (true, true, null) both fail.
        assert openDir != null ? !open && !closed : open ^ closed;
    }

    public EgressDoorDir toDoorDir()
    {
        // Fully open maps to ALL and fully closed to NONE; otherwise the vector is converted
        // through EgressDoorDir.toDir.
        if(open) return EgressDoorDir.ALL;
        if(closed) return EgressDoorDir.NONE;
       
        assert openDir != null;
        return EgressDoorDir.toDir(openDir);
    }

    public static IVariant<EgressDoorDir> getDoorDirStateVariant(IVariant<EgressConnectorState> state)
    {
        // Only Const and Discrete variants are handled

        if(state instanceof ConstVariant)
            return new ConstVariant<EgressDoorDir>(
                    ((EgressConnectorState)((ConstVariant<?>)state).value).toDoorDir());
        else if (state instanceof DiscreteVariant)
        {
            @SuppressWarnings("unchecked") DiscreteVariant<EgressConnectorState> discreteVarState = (DiscreteVariant<EgressConnectorState>)state;
            
            // The initial value is converted separately, since it sits outside the entries array.
            EgressDoorDir initVal = discreteVarState.initVal.toDoorDir();
            
            @SuppressWarnings("unchecked") DiscreteVariant.Entry<EgressDoorDir>[] entries = new DiscreteVariant.Entry[discreteVarState.entries.length];
            
            for(int i = 0; i < discreteVarState.entries.length; i++)
            {
                // Each entry keeps its time t; only its value is converted.
                entries[i] = new DiscreteVariant.Entry<EgressDoorDir>(discreteVarState.entries[i].t, discreteVarState.entries[i].val.toDoorDir());
            }
            
            return VariantUtil.newVariant(initVal, entries);
        }
        else assert false;
        
        return null;
    }

    public static IVariant<EgressConnectorState> getConnectorStateVariant(
            IVariant<EgressDoorDir> state,
            Function<EgressDoorDir, Vector2d> adjustForDoor)
    {
        Function<EgressDoorDir, EgressConnectorState> processDoorDir = (doorDir) -> 
        {
            switch(doorDir)
            {
            case ALL:
                return EgressConnectorState.CONNECTOR_OPEN;
            case NONE:
                return EgressConnectorState.CONNECTOR_CLOSED;
            default:
                // Any direction other than ALL or NONE becomes a partial state whose vector comes
                // from adjustForDoor, so the caller decides the geometry of the open side.
                return new EgressConnectorState(false, false, adjustForDoor.apply(doorDir));
            }
        };
        
        if(state instanceof ConstVariant)
            return new ConstVariant<EgressConnectorState>(
                    processDoorDir.apply(((ConstVariant<EgressDoorDir>)state).value));
        else if (state instanceof DiscreteVariant)
        {
            @SuppressWarnings("unchecked") DiscreteVariant<EgressDoorDir> discreteVarState = (DiscreteVariant<EgressDoorDir>)state;
            
            EgressConnectorState initVal = processDoorDir.apply(discreteVarState.initVal);
            
            @SuppressWarnings("unchecked") DiscreteVariant.Entry<EgressConnectorState>[] entries = new DiscreteVariant.Entry[discreteVarState.entries.length];
            
            for(int i = 0; i < discreteVarState.entries.length; i++)
            {
                // The same time-preserving, entry-by-entry mapping as in getDoorDirStateVariant,
                // in the opposite direction.
                entries[i] = new DiscreteVariant.Entry<EgressConnectorState>(discreteVarState.entries[i].t, processDoorDir.apply(discreteVarState.entries[i].val));
            }
            
            return VariantUtil.newVariant(initVal, entries);
        }
        else assert false;
        
        return null;
    }
}
