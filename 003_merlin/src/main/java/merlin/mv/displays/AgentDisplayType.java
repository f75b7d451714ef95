/*
 * Defines two agent display kinds, each of which supplies the filter deciding which egress agents
 * a manager of that kind displays.
 */
package merlin.mv.displays;

import java.util.function.Predicate;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;

import melvotra.util.Filters;

public enum AgentDisplayType {

    HUMAN, VEHICLE;

    public Predicate<EgressAgent> getFilter() {
        switch( this ) {
            case HUMAN:
                return Filters.acceptAll();
            // Every kind other than HUMAN, which means VEHICLE, keeps only agents whose profile
            // has a vehicle shape; agents whose profile has none are rejected.
            default:
                // return all agents with non-null vehicle shape
                return ea -> {
                    VehicleShape shape = ea.getProfile().getProperty( OccProfile.PROP_VEHICLE_SHAPE );
                    return shape != null;
                };
        }
    }
}
