/*
 * Holds the legacy event type and timed-event record used by the blockage and state conversions in
 * this package.
 */
package merlin.legacy.v0029.data.egress.geom;

import java.io.Serializable;

import melvotra.units.UnitDouble;

public class EgressScript {

    public static enum EventType {
        BLOCKAGE_ACTIVATE, BLOCKAGE_DEACTIVATE
    }


    /**
     * One scheduled switch, where type says whether the blockage turns on or off and time says
     * when.
     */
    public static class TimeBasedEvent implements Serializable {
        private static final long serialVersionUID = 1L;

        public EventType type;
        public UnitDouble time;
    }
}
