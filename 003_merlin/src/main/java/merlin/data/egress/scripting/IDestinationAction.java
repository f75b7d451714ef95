package merlin.data.egress.scripting;

/**
 * An action associated with a destination.
 */
public interface IDestinationAction extends IBehaviorAction {
    /**
     * @return a destination object
     */
    public IDestination getDestination();
}
