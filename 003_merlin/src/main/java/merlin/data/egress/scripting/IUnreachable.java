package merlin.data.egress.scripting;

import merlin.data.IMerlinObj;
import merlin.data.egress.SimError;

/**
 * Explains why a place is not reachable.
 *
 * A callback to provide information about the source and destination.
 * 
 */
public interface IUnreachable {
    /**
     * Builds the error to report for the given source.
     */
    public SimError getError(IMerlinObj source);
}
