/*
 * A marker type tagging egress components that belong to elevators.
 */
package merlin.data.egress.elevators;

import merlin.data.egress.geom.IEgressComp;

public interface IElevatorComp
	extends IEgressComp {
}
