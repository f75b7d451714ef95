package inferno.sim.steering.inverse;

import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * drop off of speed as occupants ahead get denser
 * <br>
 * may steer around these other occupants in a lane, sharp-angled passing, etc
 */
public class SeekSeparation implements Serializable {
	static final long serialVersionUID = 1L;
	
	/**
	 * Set only by the presence of the SSEEKSEP system property, whatever its value.
	 */
	public static final boolean SSEEKSEP=System.getProperty("SSEEKSEP")!=null;
	public static final int FILTERID=-1348979970;

	private final double d_maxSpeed;
	//TODO let agents have different separation weights in social distancing?
	private final Vector2d d_preferredDir2d;
 
	private final List<Pair<OccAgent, Point3d>> d_nearOccPredictPositions;

	public SeekSeparation(KB kb, OccInfo oi, SeekInfo seekInfo, Senses senses, Predicate<OccAgent> separateFrom) {
		final Vector3d dir=seekInfo.seekCurve.getTangent(0);
		
		// Fails if the start tangent is zero; the 2D copy is safe-normalized so a purely vertical
		// tangent gives a zero preferred direction.
		dir.normalize();
		d_maxSpeed=OccAgent.getMaxVel(kb, oi.oa.getOcc(), dir);//TODO may be impeding again at startup??
		d_preferredDir2d=new Vector2d(dir.x,  dir.y);
		Util2D.safeNormalize(d_preferredDir2d, 1e-09);
		
		Collection<OccAgent> nearOccs=senses.getNearOccs(FILTERID, oi);
		
		//predicted positions of the neighbours after the reaction time
		d_nearOccPredictPositions=new ArrayList<>();
		final double reacTime=getPredictTime(oi);
		for(OccAgent nearOcc : InvSteerUtil.getOccsAffectingDensity(kb, oi.oa, seekInfo, senses, nearOccs)) {
			if(separateFrom.test(nearOcc)) {
				// Neighbours are projected forward by velocity times the reaction time.
				d_nearOccPredictPositions.add(new Pair<>(nearOcc, Util3D.add(nearOcc.getPos(), Util3D.scale(nearOcc.getVel(), reacTime))));
			}
		}
	}

	private static double getPredictTime(OccInfo oi) {
		return oi.oa.getOcc().reacTime*1;//TODO tune
	}

	
	/**
	 * Standing still does not depend on the tested direction, so its cost is computed once per
	 * instance and reused.
	 */
	private transient double[] d_cachedStopCost=null;

	/** returns [0]cost, [1]maxVel allowed
	 * 
	 * @param dir direction to test, null for standing still
	 * @param highCostOccs receives the occupant causing the density when the cost is higher than standing still
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir, boolean isSocialDistancing, Consumer<OccAgent> highCostOccs) {
		if(d_nearOccPredictPositions.isEmpty()) {
			return new double[] {0,oi.cache.maxVel};
		}
		
		final Occupant occ=oi.oa.getOcc();

		Vector2d testDir;
		Point3d predictPos;
		if(dir==null) {
			if (d_cachedStopCost!=null) {
				return d_cachedStopCost;
			}
			predictPos=occ.loc;
			testDir=d_preferredDir2d;
			if(testDir.lengthSquared()==0) {
				return new double[] {0,oi.cache.maxVel};
			}
		} else {
			testDir=new Vector2d(dir.x,  dir.y);
			double len=Util2D.safeNormalize(testDir, 1e-09);
			if(len==0) {
				return new double[] {0,oi.cache.maxVel};
			}

			// Directions at or behind the perpendicular to the preferred direction get full cost
			// without a density check, except when social distancing or for polygon bodies.
			if(!isSocialDistancing&&theUtil.lt0(testDir.dot(d_preferredDir2d), 1e-06)&&
					//not for polygon body shapes
					!(oi.oa.getOcc().bodyShape instanceof PolygonShape)) {
				return new double[] {1,oi.cache.maxVel};
			}

			predictPos=Util3D.add(occ.loc, Util3D.scale(dir, oi.cache.maxVel*getPredictTime(oi)));
		}

		//density at the predicted position when moving at max speed in the tested direction
		final InvSteerUtil.DensityResult maxDensity=InvSteerUtil.getDensityFromSpacing(kb, oi, predictPos, testDir, d_nearOccPredictPositions);
		// Zero density means unimpeded, so the direction's full max speed applies.
		double predictSpeed=maxDensity.density==0?d_maxSpeed:OccAgent.getMaxVel(kb, occ, maxDensity.density, dir);
		
		double frac;
		if(SSEEKSEP) {
			final double maxSpecificFlow=1.015;	//simple grid screenshot
			final double specFlow=predictSpeed*maxDensity.density;
			// Cost grows as specific flow nears its maximum; the flow ratio is capped at 1.
			frac=1-Math.min(specFlow/maxSpecificFlow, 1); //below this density speed not limited let other steerers handle it
		} else {
			frac=predictSpeed/d_maxSpeed;
		}
		// Squared so small slowdowns cost little; e.g. frac 0.5 gives cost 0.75.
		double[] cost=new double[]{1-frac*frac, oi.cache.maxVel};
		
		if(highCostOccs!=null&&maxDensity.occ!=null) {
			//compare against the cost of standing still
			double[] stopCost=d_cachedStopCost;
			if(dir!=null&&stopCost==null) {
				// Stop cost is computed here with no consumer, so this recursion goes only one
				// level.
				stopCost=getCost(kb, oi, senses, seekInfo, null, isSocialDistancing, null); 
			}
			// A neighbour is reported only when moving costs more than standing still.
			if(stopCost!=null&&cost[0]>stopCost[0]) {
				final OccAgent highCostOcc=maxDensity.occ;
				highCostOccs.accept(highCostOcc);
			}
		}
		if(dir==null) {
			d_cachedStopCost=cost;
		}
		return cost;
	}
}
