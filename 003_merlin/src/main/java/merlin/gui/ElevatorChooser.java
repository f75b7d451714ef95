package merlin.gui;

import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;

/**
 * A chooser for a set of elevators.
 * 
 */
public class ElevatorChooser extends SetChooser<Elevator>
{
    /**
     * Constructor
     * 
     * @param md model data
     */
    public ElevatorChooser(MerlinData md)
    {
        // Lists only enabled elevators from the model's elevators.
        super(md, Intl.intl("Elevators"), "any", true, true, md.elevators, Elevator.class,
                el -> el.isEnabled());
    }

    /**
     * Sets the elevators
     * 
     * @param elevators elevators
     */
    public void setElevators(Set<Elevator> elevators)
    {
        setObjs(elevators);
    }

    /**
     * @return the currently configured elevators, the empty set if none applies
     */
    public Set<Elevator> getElevators()
    {
        // Empty when no elevator is chosen.
        return getObjs();
    }
}
