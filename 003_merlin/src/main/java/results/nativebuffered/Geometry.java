package results.nativebuffered;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/**
 * Shared geometry constants.
 */
public class Geometry {
	/**
	 * Length unit type, fixed to SI meters.
	 */
	public static final Unit	LU = SI.METER;

}
