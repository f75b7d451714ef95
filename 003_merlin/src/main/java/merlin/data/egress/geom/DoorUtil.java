package merlin.data.egress.geom;

import merlin.data.SimParams;
import merlin.unitsystem.SIUS;

import melvotra.units.UnitDouble;

public class DoorUtil
{
	/**
	 * Get the doorway flowrate for a given door based on the simulation parameters.
	 * 
	 * @param doorWidth The door width, including the boundary layer
	 */
	public static IEgressFlowrate getFlowrate(SimParams sp, UnitDouble doorWidth)
	{
	    // Density-based flow takes precedence over the fixed specific-flow rate whenever door
	    // queues are on.
	    if(sp.useDoorQueues && sp.doorFlowDensityFlag) return IEgressFlowrate.FROM_DENSITY;
	    
		if (sp.useDoorQueues)
		{
            UnitDouble specFlow;
            // Without reactive steering a fixed specific flow of 1.32 is used.
            if(sp.reactiveSteering) specFlow = sp.specificFlowSteering; // use the specific flow for steering
            else specFlow = SIUS.newud(1.32, 12);
            
		    return new IEgressFlowrate.Limited(getFlowrate(specFlow, sp.doorBoundaryLayer, doorWidth));
		}
		else
		{
			// Without door queues a door does not limit flow at all.
			return IEgressFlowrate.UNLIMITED;
		}
	}
	
    /**
     * Get the doorway flowrate from the specific flow and the door width left after removing the boundary layer on both sides.
     * 
     * @param sflowrate The specific flow to use.
     * @param doorWidth The door width, including the boundary layer
     */
    public static UnitDouble getFlowrate(UnitDouble sflowrate, UnitDouble doorBoundaryLayer, UnitDouble doorWidth)
    {
        // The boundary layer is removed from both sides of the door.
        UnitDouble blayer = doorBoundaryLayer.scale(2);
        // Clamped at zero, so a door narrower than twice the boundary layer has zero flow instead
        // of a negative one. For example, a 1.0 wide door with a 0.15 layer leaves 0.7, and 1.32
        // times 0.7 gives 0.924.
        doorWidth = UnitDouble.max(doorWidth.sub(blayer),SIUS.newud(0, 0));
        
        return sflowrate.multiply(doorWidth);
    }
}
