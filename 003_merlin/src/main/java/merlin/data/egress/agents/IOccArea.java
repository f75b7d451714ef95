/*
 * Occupant count expressed as a named area, with units, per occupant.
 */
package merlin.data.egress.agents;

import melvotra.units.UnitDouble;

public interface IOccArea extends IOccCount {
    public static final long serialVersionUID = 1L;
    public String getName();
    public UnitDouble getArea();

}
