package inferno.data2;

import inferno.data2.value.IFunction1d;
import inferno.sim.KnownFuncs;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Vector3d;

import melvotra.util.theUtil;

/** Describes a cut-off on a terrain surface that determines when a slope
 * becomes "steep enough" that fundamental performance applies due to
 * factors other that running capability.
 * This class is immutable.
 */
public class SlopeSpeed implements Serializable {
    static final long serialVersionUID = 1L;

	/** The upside maximum speed profile if not considered as a fundamental. */
    public final IFunction1d upSpeed;
    
    /** Fundamental maximum or potential maximum for uphill slopes. */
    public final IFunction1d upFundamental;

    /** The downside maximum speed profile if not considered as a fundamental. */
    public final IFunction1d downSpeed;
    
    /** Fundamental maximum or potential maximum for downhill slopes. */
    public final IFunction1d downFundamental;

    
    public SlopeSpeed(IFunction1d upSpeed, IFunction1d upFundamental,
			 IFunction1d downSpeed, IFunction1d downFundamental) {
    	this.upFundamental = upFundamental;
		this.upSpeed = upSpeed;
		this.downFundamental = downFundamental;
		this.downSpeed = downSpeed;
	}
    

	@Override
    public int hashCode() {
    	// Consistent with equals: it hashes the same four fields, which equals treats as non-null.
    	return 0xf1238fa ^ Objects.hash(upSpeed, upFundamental,
    			downSpeed, downFundamental);
    }
   
	@Override
   	public boolean equals(Object obj) {
   		return (obj == this) ||
   			   ((obj instanceof SlopeSpeed) &&
   			     ((SlopeSpeed) obj).upSpeed.equals(this.upSpeed) &&
   			     ((SlopeSpeed) obj).downSpeed.equals(this.downSpeed) &&
   			     ((SlopeSpeed) obj).upFundamental.equals(this.upFundamental) &&
   			     ((SlopeSpeed) obj).downFundamental.equals(this.downFundamental));
   	}

	/** True if no slope modifier. */
	public boolean isUniform() {
		// Reference identity, not equals: distinct but equal functions count as sloped.
		return upSpeed == downSpeed &&
			   upFundamental == downFundamental;
	}
	
	/** Computes the maximum speed for a given agent and terrain 
	 * relative to a move direction.
	 * @param occ		agent who's speed is requested.
	 * @param travelDir	its planned future direction for locomotion.
	 * @return max speed on the given surface.
	 */
	public double getMaxSpeed(Occupant occ, double density, Vector3d travelDir) {
		IFunction1d frac;
		IFunction1d fund;
		if(isUniform()) {
			frac = upSpeed;
			fund = upFundamental;
		} else {
			// Falls back to velocity, then orientation, when no direction is given.
			travelDir = getTravelDir(occ, travelDir);
			// a simplified modification based on the horizontal dot product of
			// the travel direction and tri.normal
			double dot = travelDir.x * occ.tri.normal.x +
					     travelDir.y * occ.tri.normal.y;
			// Non-positive horizontal dot with the surface normal, within 1e-6, means moving
			// against the slope, so flat motion counts as uphill.
			if(theUtil.le0(dot, 1e-6)) { // uphill
				frac = upSpeed;
				fund = upFundamental;
			} else { // downhill
				frac = downSpeed;
				fund = downFundamental;
			}
		}
		return getMaxSpeed(occ, density , frac, fund);
	}
	
	/** Be wary of default, as this might be designated as the traveling
	 * direction when none exists.  Therefore, there is a semantic difference
	 * when using the position orientation over the velocity.
	 */
	private static Vector3d getTravelDir(Occupant occ, Vector3d dir) {
		return dir != null ? dir :
			   occ.vel.lengthSquared() > 0 ? occ.vel :
			   occ.orient;
	}

	public double getAbsoluteMaxSpeed(Occupant occ, double density) {
		double speed1 = getMaxSpeed(occ, density, upSpeed, upFundamental);
		if(isUniform())
			return speed1;
		double speed2 = getMaxSpeed(occ, density, downSpeed, downFundamental);
		// The larger of the up and down limits bounds the speed in any direction.
		return Math.max(speed1, speed2);
	}
	
	private static double getMaxSpeed(Occupant occ, double density,
									  IFunction1d frac, IFunction1d fund) {
		return KnownFuncs.getSlopedSpeed(occ.maxVel,
										 ! occ.movingTerrainPref.standing,
									frac, fund, occ.tri, density);
	}
}
