package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.Spline3D;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

/** goes through rooms/doors to reach destination
 * 
 * @see WanderRoom
 */
public class Seek extends ASeek {
	static final long serialVersionUID = 1L;

	/**
	 * Compile-time switch; while false the curvature speed limit below is never applied and
	 * calcSeekSpeed returns the base speed unchanged.
	 */
	private static final boolean SEEKSPEED_CURVATURE=false;

	private final PathFollow d_pathFollow;
	
	public Seek(KB kb, OccAgent agent, IPathPlanner pathPlanner, double arrivalRadius) {
		this(kb, agent, arrivalRadius, new PathFollow(kb, agent, pathPlanner));
	}
	
	public Seek(KB kb, OccAgent agent, double arrivalRadius, PathFollow pathFollow) {
		super(kb, agent, arrivalRadius);
		d_pathFollow=pathFollow;
	}
	
	/**
	 * 
	 * @param queue passed on to the path planner
	 */
	@Override
	public void doorCrossed(double t, OccAgent agent, DoorQueue queue) {
		d_pathFollow.getPathPlanner().doorCrossed(t, agent, queue);		
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		return d_pathFollow;
	}
	
	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		return Double.MAX_VALUE;
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		d_pathFollow.planPath(kb, agent);
		// A virtual current node has no usable path geometry, so the seek curve comes from
		// wandering the single current room instead.
		if(d_pathFollow.getSeek().isVirtual(agent.getOcc().curNode)) {
			//hole in the map
			WanderRoom wanderRoom=getCurrentRoomWander(kb, agent);
			SeekCurve curve=wanderRoom.generateSeekCurve(kb, agent);
			// Rebuilt so the curve, wall slider and filter are kept but the last flag is forced to
			// false.
			return new SeekCurve(curve.curve, curve.wallSlider, curve.transientPathFilter, false);
		} else {
			return InvSteerUtil.generateSeekCurve(kb, agent, d_pathFollow);
		}
	}
	
	private WanderRoom d_currRoomWander;
	public WanderRoom getCurrentRoomWander(KB kb, OccAgent agent) {
		// The wander is reused while the agent stays in one of its rooms and rebuilt as soon as
		// curNode leaves them, so wander state survives across steps within a room.
		if(d_currRoomWander==null || !d_currRoomWander.getRooms().contains(agent.getOcc().curNode)) {
			d_currRoomWander=new WanderRoom(kb, agent, Collections.singleton(agent.getOcc().curNode), false);
			//TODO follow arrives at exit door, is that ok in a disconnected room?
		}
		return d_currRoomWander;
	}
	
	@Override
	protected double calcSeekSpeed(KB kb, OccInfo oi, IParametric3D seekCurve) {
		double seekSpeed=super.calcSeekSpeed(kb, oi, seekCurve);
		if(SEEKSPEED_CURVATURE) {
			double seekSpeedCurvature=calcSeekSpeedCurvature(kb, oi, seekCurve);
			if(seekSpeedCurvature<seekSpeed) {
				seekSpeed=seekSpeedCurvature;
			}
		}
		return seekSpeed;
	}
	
	/**
	 * Caps speed so the agent can still slow to the cornering speed of each turn within its
	 * stopping distance; never returns more than oi.cache.maxVel.
	 */
	private double calcSeekSpeedCurvature(KB kb, OccInfo oi, IParametric3D seekCurve) {
		OccAgent agent=oi.oa;

		//max curvature in seekPoints sets max seek speed
		final Vector3d currVel=new Vector3d(agent.getVel());
		currVel.z=0;
		final Vector3d seekDir=seekCurve.getTangent(0);
		seekDir.z=0;
		Util.safeNormalize(seekDir, 1e-09);
		
		double minSpeed=oi.cache.maxVel;
		
		double accel=agent.getMaxStartAccel(kb);
		double currSpeed=oi.cache.currVel;
		// Only seek points within the distance needed to stop from the current speed can force
		// braking now, so the lookahead is limited to it.
		double distCritical=OccAgent.calcStopDist(currSpeed, accel); 
		
		List<Point3d> seekPoints=new ArrayList<Point3d>();
		d_pathFollow.getSeekPoints(kb, agent.getPos(), distCritical, true, true, seekPoints);
		
		// Both branches below read seek points; the non-linear branch calls get(0) and would throw
		// on an empty list.
		assert !seekPoints.isEmpty();

		if(seekCurve.isLinear()) {
			double minPathSpeed=getMinVel(kb, oi, accel, currSpeed, agent.getPos(), 0, seekPoints);
			if(minPathSpeed<minSpeed) {
				minSpeed=minPathSpeed;
			}
		} else {
			double curveMinSpeed=getMinVel(kb, oi, accel, currSpeed, seekCurve);
			// The curve speed covers the start; the path segments are measured from the first seek
			// point, starting with its distance from the agent already travelled.
			double segMinSpeed=getMinVel(kb, oi, accel, currSpeed, seekPoints.get(0), agent.getPos().distance(seekPoints.get(0)), seekPoints.subList(1, seekPoints.size()));
			final double minPathSpeed=Math.min(curveMinSpeed, segMinSpeed);
			if(minPathSpeed<minSpeed) {
				minSpeed=minPathSpeed;
			}
		}

		return minSpeed;
	}
	
	/**
	 * Samples the curve at 15 points, t=1/15 through 1, and runs them through the segment-based
	 * limit.
	 */
	private static double getMinVel(KB kb, OccInfo oi, double accel, double currSpeed, IParametric3D curve) {
		//make a virtual initial control point as fwd in time
		OccAgent agent=oi.oa;
		if(curve instanceof Spline3D.Quadratic) {
			Spline3D.Quadratic quad=(Spline3D.Quadratic)curve;
			Vector3d currDir=new Vector3d(oi.oa.getVel());
			currDir.z=0;
			Util.safeNormalize(currDir, 1e-09);
			currDir.scale(0.01); //TOOPT
			// Replaces a quadratic with a curve whose first control point sits 0.01 ahead along
			// the current velocity, so the start tangent follows the actual heading rather than
			// the planned one.
			Point3d c=Util3D.add(agent.getPos(), currDir);		
			curve=Util.newCurve(agent.getPos(), c, quad.getC2(), quad.getP2());
		}

		final int numSamplePoints=15; //slows things down a bit
		List<Point3d> pointsList=new ArrayList<>(numSamplePoints);
		for(int m=0; m<numSamplePoints; m++) {
			double t=(m+1)/(double)numSamplePoints;
			pointsList.add(curve.get(t));
		}
		return getMinVel(kb, oi, accel, currSpeed, agent.getPos(), 0, pointsList);
	}
	
	private static Shape toShape(IParametric3D curve) {
		if(curve instanceof Spline3D.Quadratic) {
			Spline3D.Quadratic quad=(Spline3D.Quadratic)curve;
			return new QuadCurve2D.Double(
					quad.getP1().x, quad.getP1().y, 
					quad.getC1().x, quad.getC1().y, 
					quad.getP2().x, quad.getP2().y);
		}
		if(curve instanceof Spline3D.Cubic) {
			Spline3D.Cubic cubic=(Spline3D.Cubic)curve;
			return new CubicCurve2D.Double(
					cubic.getP1().x, cubic.getP1().y, 
					cubic.getC1().x, cubic.getC1().y, 
					cubic.getC2().x, cubic.getC2().y, 
					cubic.getP2().x, cubic.getP2().y);
		}
		Point3d p1=curve.get(0);
		Point3d p2=curve.get(1);
		return new Line2D.Double(p1.x, p1.y, p2.x, p2.y);
	}
	
	
	/**
	 * Treats each interior seek point as a corner rounded within the agent radius and returns the
	 * highest speed from which every such corner can still be reached at its cornering speed.
	 */
	private static double getMinVel(KB kb, OccInfo oi, double accel, double currSpeed, Point3d prevPt, double prevPtDist, List<Point3d> seekPoints) {
		//TODO could get an improved profile if we handle future turns already happening, need to compute feasible profile based on 
		//maximum accelerations this seekPoint implies.  This only produces two feasible points at max acceleration, which may not
		//be the max accel areas of the profile.
		
		OccAgent agent=oi.oa;
		final double agentRadius=agent.getOccupantRadius();
		
		double minSpeed=oi.cache.maxVel;

		double prevLen=0;
		Vector3d prevDir=new Vector3d();
		Vector3d nextDir=new Vector3d();
		Vector3d bisect=new Vector3d();
		double distTravelled=prevPtDist;
		// The last point has no following segment, so it is never a corner.
		for(int m=0; m<seekPoints.size()-1; m++) {
			Point3d currPt=seekPoints.get(m);
			// prevLen stays 0 until a non-degenerate incoming segment is found; zero-length
			// starting segments are skipped.
			if(prevLen==0) {
				double pLen=vectorN(currPt, prevPt, prevDir);
				if(theUtil.eq0(pLen, 1e-06)) {
					//must skip zero length segment
					continue;
				}
				prevLen=pLen;
			}
			Point3d nextPt=seekPoints.get(m+1);
			//TODO could do one distance computation for both as currPt is reused
			double nextLen=vectorN(currPt, nextPt, nextDir);
			// A zero-length outgoing segment keeps prevPt, prevLen and prevDir, so duplicate
			// points merge into one corner.
			if(!theUtil.eq0(nextLen, 1e-06)) {
				distTravelled+=prevLen;//only if non-zero prevLen
				//prev is nonzero distance to curr
				//next is nonzero distance from curr
				bisect.add(nextDir, prevDir);
				double dot=nextDir.dot(bisect);
				if(theUtil.gt0(dot, 1e-06)) {
					// The arc may use at most half of either adjoining segment, so neighbouring
					// corners do not overlap.
					double curveDist=Math.min(agentRadius, nextLen*0.5);
					curveDist=Math.min(curveDist, prevLen*0.5);
					double bisectLen=bisect.length();
					// Arc radius from the bisector geometry; the positive-dot guard keeps this
					// from dividing by zero.
					double r=curveDist*bisectLen/dot; //dot product must be positive
					//TODO DRY
					double curveSpeed=Math.sqrt(accel*r);
					// A corner already passable at max speed cannot lower the limit.
					if(curveSpeed<=oi.cache.maxVel) {
						double maxSpeedToReachCurve=InvSteerUtil.getMaxVel(kb, oi, currSpeed, curveSpeed, distTravelled);
						if(maxSpeedToReachCurve<minSpeed) {
							minSpeed=maxSpeedToReachCurve;
						}
					}
				}
				prevPt=currPt;
				prevLen=nextLen;
				// Reversed so the next corner again sees the incoming direction pointing
				// backwards.
				prevDir.negate(nextDir);
			}
		}
		return minSpeed;
	}
	private static double vectorN(Point3d p1, Point3d p2, Vector3d outDir) {
		outDir.sub(p2, p1);
		return Util.safeNormalize(outDir, 1e-09);
	}
	
	@Override
	protected double getDistanceToDest(KB kb, OccAgent agent, IParametric3D seekCurve) {
		//in the case of a virtual room, the seek curve length is just the distance to the edge of the room,
		//so use the remaining path distance instead
		//TODO make this common in getDistanceToDest
		return d_pathFollow.getRemainingDistance(agent, true);
	}
}
