package merlin.data.egress.agents;

import java.io.Serializable;

/**
 * This interface should be used to signify that something conveys a methodology
 * for computing how many occupants should exist in a simulation.
 * @see ConstOccCount
 * @see IOccArea
 */
public interface IOccCount extends Serializable {

}
