/*
 * Steers an agent inside its current room toward the reachable point that lies farthest from
 * doors, using a per-node distance field over a mesh. Candidate directions are scored against the
 * field, then checked for collisions with other agents, and the winner becomes a straight seek
 * segment. The fields between the constants and the constructor cache the scored directions, the
 * chosen seek point and the last map bounds, so most calls reuse the last result. Directions are
 * rescored when the map changes or the agent moves; collision checks rerun on a fixed sim-time
 * interval.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.ConnectedMesh;
import inferno.geom.Inter;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.ValueFld;
import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

/**
 * Seek behavior that steers agents away from (doors or exits).
 */
public class SeekPathAwayFromDoors extends ASeek implements Serializable {
	static final long serialVersionUID = 1;
	
	/**
	 * Sim-time interval between collision passes; one tenth of it is also the movement that forces
	 * a rescore once a collision pass is due.
	 */
	private static final double DT_COLLISIONS = 1.0;
	/**
	 * Serves both as the sim-time interval before a changed distance map is adopted and as the
	 * movement distance that forces directions to be rescored.
	 */
	private static final double DT_DISTMAPS = 1.0;
	private static final double HAPPY_GAP = 0.6;
	/**
	 * A quarter foot expressed in meters (about 0.0762), used as the tolerance when comparing
	 * distances from doors.
	 */
	private static final double DIST_TOL = UnitDouble.convert(0.25, NonSI.FOOT, SI.METER);
	private static final double ANGLE_TOL = Math.toRadians(2.0);
	
	public final boolean avoidAllDoors;
	
	/**
	 * Sim time after which a distance map with a new id may replace the cached direction scores.
	 */
	private double d_tNextDistMapCalc = 0.0;
	private double d_tNextCollCalc = 0.0;
	private Point3d d_lastLoc;
	private Point3d d_lastSeekPoint;
	private Point3d d_lastHitPoint;
	private Vector3d d_lastSeekDir;
	/**
	 * Candidate directions sorted best-first by distance from doors; entry with a null dir means
	 * standing still.
	 */
	private DirDist[] d_dirs;
	private int d_lastDistMapId = -1;
	private double[] d_lastDistFromDoorsRange = new double[] {0.0, 0.0};
	private double d_currDistFromDoors = 0.0;
	
	/**
	 * The leading NaN is expected to produce the null stand-still direction; the assert in
	 * generateSeekCurve checks that it lands at index 0.
	 */
	private static final double[] angles = new double[] {
		Double.NaN,Math.toRadians(0),
		Math.toRadians(30),
		Math.toRadians(60),
		Math.toRadians(90),
		Math.toRadians(120),
		Math.toRadians(150),
		Math.toRadians(180),
		Math.toRadians(210),
		Math.toRadians(240),
		Math.toRadians(270),
		Math.toRadians(300),
		Math.toRadians(330),
	};
	
	public SeekPathAwayFromDoors(KB kb, OccAgent agent, boolean avoidAllDoors) {
		super(kb, agent, DT_COLLISIONS);
		this.avoidAllDoors = avoidAllDoors;
	}

	@Override public void doorCrossed(double t, OccAgent agent, DoorQueue queue) {
		//do nothing
	}

	@Override public PathFollow getPathFollow(OccAgent agent) {
		return null;
	}

	@Override public double getTimeLimit(KB kb, OccAgent agent) {
		// Time to walk from the current distance to the map's maximum at top speed, e.g. range max
		// 10, current 4, speed 2 gives 3.
		double maxSpeed = OccAgent.getMaxVel(kb, agent.getOcc(), null);
		double dist = d_lastDistFromDoorsRange[1]-d_currDistFromDoors;
		return dist / maxSpeed;
	}
	
	private boolean isSeekDirsDirty(KB kb, OccAgent agent, ValueFld distMap) {
		if (d_lastLoc == null || d_dirs == null)
			return true;
		// Enters when the map is unchanged or its recompute time has not come; otherwise a new map
		// id at or past the scheduled time always forces a rescore.
		if (distMap.id == d_lastDistMapId || !(kb.getCurrentSimTime() >= d_tNextDistMapCalc)) {
			double movedDistSq = agent.getPos().distanceSquared(d_lastLoc);
			// Moving one unit always rescores; once a collision pass is due, even a move of 0.1
			// does.
			if (movedDistSq >= DT_DISTMAPS*DT_DISTMAPS ||
					(kb.getCurrentSimTime() >= d_tNextCollCalc &&
						movedDistSq >= (0.1*DT_COLLISIONS)*(0.1*DT_COLLISIONS))) {
				return true;
			}
		} else {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the distance from doors at the current point.
	 */
	public double getCurrDistFromDoors() {
		return d_currDistFromDoors;
	}
	
	/**
	 * Returns the range of distances from doors at any point covered by the distance map generated to compute the seek
	 * curve. [0] is the minimum distance from doors and [1] is the maximum distance from doors.
	 */
	public double[] getDistFromDoorsRange() {
		// Returns the cached array itself, not a copy; each rescore replaces it with a fresh copy
		// of the map bounds.
		return d_lastDistFromDoorsRange;
	}
	
	@Override public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean isSocialDistancing) {
		BehaviorWeights weights = super.getWeights(kb, oi, isSocialDistancing);
		
		//taper seek weight
		if (d_lastHitPoint != null) {
			double dist = oi.oa.getPos().distance(d_lastHitPoint);
			if (dist < oi.oa.getShape().getEnclosingRadius()*2) {
				weights.seek = KnownFuncs.linInterp(0, 0, oi.oa.getShape().getEnclosingRadius()*2, weights.seek, dist);
			}
		}
		
		return weights;
	}

	@Override public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		// An agent that cannot move gets a zero-length curve at its own position.
		if (OccAgent.getTotalMaxVel(kb, agent.getOcc()) == 0.0) {
			return Util.generateSeekCurve(kb, agent, new LineSeg3D(agent.getPos(), agent.getPos()), false,
						Predicates.alwaysFalse());
		}
		
		ANode node = agent.getOcc().curNode;
		
		//generate default distance map
		ANode.DistFldInfo distInfo;
		if (avoidAllDoors) {
			distInfo = node.getAllDoorsDistMap(kb);
		} else {
			distInfo = node.getDoorDistMap(kb);
		}
		
		ValueFld distMap = distInfo.dists;
		Vector3d baseDir = d_lastSeekDir != null ? d_lastSeekDir : agent.getDirFacing();
		// Rejecting the room's outgoing doors keeps every line-of-sight test and the final curve
		// inside the current room.
		Predicate<WingedEdge> edgeFilter = Filters.and(EdgeFilters.rejectAllDangerous(agent.getOcc().obeyOnewayDoors),
								EdgeFilters.reject(node.getDoorsOutOfRoom()));
		
		if (isSeekDirsDirty(kb, agent, distMap)) {
			// Setting this to now forces the collision pass below to run on the same call, since
			// the cached seek point was chosen from the old scores.
			d_tNextCollCalc = kb.getCurrentSimTime();
			List<Vector3d> sampleDirs = Arrays.asList(InvSteerUtil.generateSampleDirs(kb, agent, baseDir, angles));
			// The field's own direction of steepest gain is added as an extra candidate when it is
			// nonzero.
			Vector3d flowDir = distInfo.maxDistDirs.getValue(agent.getLoc());
			if (flowDir != null && flowDir.lengthSquared() > 0) {
				sampleDirs = new ArrayList<Vector3d>(sampleDirs);
				sampleDirs.add(flowDir);
			}
			DirDist[] dirs = new DirDist[sampleDirs.size()];
			for (int m = 0; m < sampleDirs.size(); ++m) {
				Vector3d dir = sampleDirs.get(m);
				DirDist dist = getMaxDistInDirection(kb, agent, dir, distMap);
				dirs[m] = dist;
			}
			
			assert dirs[0].dir == null;
			double currDist = dirs[0].distFromDoors;
			Vector3d bdir = baseDir;
			// Sorts by distance from doors, highest first; ties put standing still first, then the
			// direction with the smaller angle from the base direction.
			Arrays.sort(dirs, (d1, d2) -> {
				int dcomp = Double.compare(d2.distFromDoors, d1.distFromDoors);
				if (dcomp != 0) {
					return dcomp;
				}
				
				if (d1.dir == null) {
					return -1;
				} else if (d2.dir == null) {
					return 1;
				} else {
					Vector3d dface = bdir;
					double a1 = Util.angle2d(d1.dir, dface);
					double a2 = Util.angle2d(d2.dir, dface);
					
					return Double.compare(a1, a2);
				}
			});
			
			d_dirs = dirs;
			d_lastLoc = agent.getPos();
			d_lastDistMapId = distMap.id;
			d_lastDistFromDoorsRange = Arrays.copyOf(distMap.dataBounds, distMap.dataBounds.length);
			d_currDistFromDoors = currDist;
			d_tNextDistMapCalc = kb.getCurrentSimTime() + DT_DISTMAPS;
		}
		
		//find possible seek points that avoid collisions
		Point3d seekPt = d_lastSeekPoint;
		if (kb.getCurrentSimTime() >= d_tNextCollCalc) {
			DirDist bestDir = null;
			double bestDist = -Double.MAX_VALUE;
			// Largest gain in door distance that still lets standing still win when the move would
			// turn straight back.
			double maxDistTol = agent.getShape().getEnclosingRadius()*1.5;
			DirDist standDir = null;
			for (DirDist dir : d_dirs) {
				if (dir.dir == null) {
					standDir = dir;
					break;
				}
			}
			
			// Line-of-sight results are memoized per agent for this pass only, so each other agent
			// is tested at most once.
			Map<OccAgent,Boolean> visCache = new IdentityHashMap<>();
			TriPoint aloc = agent.getLoc();
			Function<OccAgent,Boolean> calcVis = (oa0) -> {
				//check if agent0 can see agent1
				TriPoint start = aloc;
				TriPoint dest = oa0.getLoc();
				return !kb.getMesh().isPathObstructed(start, dest, 0, edgeFilter);
			};
			Predicate<OccAgent> visFilter = (oa) -> {
				return visCache.computeIfAbsent(oa, calcVis);
			};
			
			DirDist[] collDirs = new DirDist[d_dirs.length];
			DirDist firstDistAtCollision = null;
			for (int m = 0; m < d_dirs.length; ++m) {
				DirDist dir = d_dirs[m];
				// The dirs are sorted by map distance and a collision can only cut a direction
				// short, so once one falls a tolerance below the best, the rest cannot win.
				if (theUtil.lt(dir.distFromDoors, bestDist, DIST_TOL)) {
					//all other directions will be worse
					break;
				}
				DirDist distAtCollision = getDistAtFirstOccHit(kb, agent, node, distMap, dir, visFilter);
				if (Double.isNaN(distAtCollision.distFromDoors)) {
					// The stand-still direction returns NaN from the collision test and is scored
					// by its own map value.
					distAtCollision = dir;
				}
				
				collDirs[m] = distAtCollision;
				
				if (dir.dir != null && firstDistAtCollision == null) {
					firstDistAtCollision = distAtCollision;
				}
				
				// Ties within DIST_TOL go to the smaller angle from the base direction, then to
				// the longer travel distance.
				int comp = theUtil.compare(bestDist, distAtCollision.distFromDoors, DIST_TOL);
				if (comp == 0) {
					//compare by angle (closer to goal dir is better)
					double angle1 = distAtCollision.dir != null ? Util.angle2d(distAtCollision.dir, baseDir) : 0;
					double angle2 = bestDir.dir != null ? Util.angle2d(bestDir.dir, baseDir) : 0;
					comp = theUtil.compare(angle1, angle2, ANGLE_TOL);
					if (comp == 0) {
						comp = Double.compare(bestDir.distAlongDir2d, distAtCollision.distAlongDir2d);
					}
				}
				if (comp < 0) {
					//check if staying still provides a good value
					if (distAtCollision.dir != null && standDir != null) {
						double distDiff = Math.abs(distAtCollision.distFromDoors-standDir.distFromDoors);
						if (distDiff < maxDistTol) {
							double angle = Util.angle2d(baseDir, distAtCollision.dir);
							double distTol = KnownFuncs.linInterp(0, 0, Math.PI, maxDistTol, angle);
							if (distDiff <= distTol) {
								continue;
							}
						}
					}
					
					bestDist = distAtCollision.distFromDoors;
					bestDir = distAtCollision;
				}
			}
			
			// If standing still won but a higher-ranked direction was only blocked by agents that
			// are still moving, the best moving direction is taken anyway, since those blockers
			// are expected to clear.
			if (bestDir.dir == null && d_dirs[0].dir != null && firstDistAtCollision != null) {
				//staying still does not appear to be a good option--see if it should be used anyway
				boolean anySeeking = false;
				for (DirDist collDir : collDirs) {
					// Only directions ranked before the chosen one are inspected; each of them has
					// a collDirs entry because the loop reached the chosen one.
					if (collDir == bestDir)
						break;
					anySeeking |= collDir.hitSeekingOccs;
					if (anySeeking)
						break;
				}
				
				if (anySeeking) {
					bestDir = firstDistAtCollision;
				}
			}
			
			if (bestDir.dir == null) {
				seekPt = null;
			} else {
				seekPt = bestDir.endPt;
			}
			
			// When only certain doors are avoided, a moving choice is dropped unless keepFilling
			// says the agent still needs to move.
			if (bestDir.dir != null && !avoidAllDoors && !keepFilling(kb, agent, bestDir, standDir, distMap)) {
				seekPt = null;
			}
			
			d_lastSeekPoint = seekPt;
			d_lastHitPoint = bestDir.hitPt;
			
			if (seekPt != null) {
				d_lastSeekDir = Util3D.vector(agent.getPos(), seekPt);
				// A zero-length vector to the seek point falls back to the facing direction.
				if (Util3D.safeNormalize(d_lastSeekDir, 1e-12) == 0.0) {
					d_lastSeekDir = agent.getDirFacing();
				}
			} else {
				d_lastSeekDir = agent.getDirFacing();
			}
			
			d_tNextCollCalc = kb.getCurrentSimTime() + DT_COLLISIONS;
		}
		
		LineSeg3D curve;
		if (seekPt == null) {
			curve = new LineSeg3D(agent.getPos(), agent.getPos());
		} else {
			curve = new LineSeg3D(agent.getPos(), seekPt);
		}
		// The flag passed on is whether the segment has any length; a null seek point gives a
		// zero-length segment at the agent.
		return Util.generateSeekCurve(kb, agent, curve, curve.lengthSq() > 0, edgeFilter);
	}
	
	/**
	 * Returns true when the agent should keep moving: group members in another node, waiting
	 * agents outside the group, a nearby agent it should clear, or a door zone it occupies.
	 * Returns false only when none applies.
	 */
	private boolean keepFilling(KB kb, OccAgent agent, DirDist bestDir, DirDist standDir, ValueFld distMap) {
		Set<OccAgent> group = getGroup(agent);
		ANode node = agent.getOcc().curNode;
		if (group.stream().anyMatch((a) -> a.getOcc().tri.node != node)) {
			return true;
		}
		
		for (OccAgent waiting : agent.getWaitingOccs(kb)) {
			if (!group.contains(waiting))
				return true;
		}
		
		//check personal space values
		double eradius = agent.getShape().getEnclosingRadius();
		// Example: comfortDist 0.5 gives happyGap 0.6; with enclosing radius 0.3 and social
		// distancing off, the search radius is 0.9.
		double happyGap = Math.max(HAPPY_GAP, agent.getOcc().comfortDist);
		double happySocialDist = agent.isSocialDistancingEnabled() ? agent.getSocialDistance() + HAPPY_GAP : 0;
		double searchRadius = Math.max(happyGap+eradius, happySocialDist); 
		
		// The cylinder test takes the squared radius and spans from the agent's feet to the top of
		// its body.
		ITest<AABox> test = OccLocator.testCyl(agent.getPos(), searchRadius*searchRadius,
				agent.getPos().z, agent.getPos().z+agent.getOcc().bodyShape.getHeight());
		
		Vector3d seekDir = bestDir.dir;
		double happySocialDistSq = happySocialDist*happySocialDist;
		DirDist sdir = standDir;
		Predicate<OccAgent> getAvoidOcc = (a) -> {
			if (group.contains(a)) {
				return false;
			}
			
			// Any agent that lists this one among those it avoids always counts.
			if (Arrays.asList(a.getAvoidOccs()).contains(agent))
				return true;
			
			double dist = Util.dist2d(agent.getPos(), a.getPos());
			double gap = dist - eradius - a.getShape().getEnclosingRadius();
			// An agent clear by both the 2D gap and the 3D social distance is ignored; otherwise
			// it is counted if behind relative to the seek direction or nearer to the doors than
			// standing here.
			if (gap > happyGap && theUtil.ge(a.getPos().distanceSquared(agent.getPos()), happySocialDistSq, 1e-6)) {
				return false;
			}
			
			Vector3d dirToOcc = Util.vector2d(agent.getPos(), a.getPos());
			
			if (Util.dot2d(dirToOcc, seekDir) < 0) {
				//agent behind--this is fine
				return true;
			}
		
			//agent not behind--this can also be fine if agent is closer to exit than us
			double aDistFromDoors = distMap.getValue(a.getLoc());
			return aDistFromDoors < sdir.distFromDoors;
		};
		
		// The one-element array lets the callback set the flag; throwing CancellationException
		// ends the search at the first match.
		boolean[] tooClose = {false};
		try {
			kb.findOccs(test, true, (a, ctmt) -> {
				if (getAvoidOcc.test(a)) {
					tooClose[0] = true;
					throw new CancellationException();
				}
			});
		} catch (CancellationException ce) {
			//do nothing
		}
		
		if (tooClose[0]) {
			return true;
		}
		
		// The agent keeps moving while within a door's segment distance of the largest source
		// radius beyond it plus its own collision radius; a non-null but empty source list leaves
		// the radius at minus infinity, so that door never matches.
		for (WingedEdge we : node.getActiveDistanceMapDoors()) {
			double maxRadius;
			if (we.data.node.getOccSources() != null) {
				maxRadius = -Double.MAX_VALUE;
				for (OccSource source : we.data.node.getOccSources()) {
					if (source.getMaxGeomRadius() > maxRadius) {
						maxRadius = source.getMaxGeomRadius();
					}
				}
			} else {
				maxRadius = 0;
			}
			if (Inter.pointLineSegDistance(agent.getPos(), we.base.n1.p, we.base.n2.p) <
					maxRadius + OccAgent.getGeomCollisionShape(agent.getOcc(), kb,
							agent.getLoc().p, false, false).getEnclosingRadius()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Formation members form the group; a lone agent is a group of one. Group members are never
	 * treated as obstacles.
	 */
	private static Set<OccAgent> getGroup(OccAgent agent) {
		IFormationLeaderAgent formationLeader = agent.getOcc().formationLeader;
		if (formationLeader != null) {
			return new IdentityHashSet<>(formationLeader.getFormation());
		} else {
			return Collections.singleton(agent);
		}
	}
	
	/**
	 * Walks the distance-map mesh along the direction and returns the point of highest field value
	 * reachable before the first crossing that ends the walk, stopping short by the agent's front
	 * extent.
	 */
	private DirDist getMaxDistInDirection(KB kb, OccAgent agent, Vector3d dir, ValueFld distMap) {
		if (dir == null) {
			double currDist = distMap.getValue(agent.getLoc());
			// A NaN field value at the current location is scored as 0.
			double distFromDoor = Double.isNaN(currDist) ? 0.0 : currDist;
			return new DirDist(dir, distFromDoor, 0.0, agent.getPos(), agent.getPos(), false);
		}
		
		ConnectedMesh.Tri startTri = distMap.mesh.find(agent.getPos());
		if (startTri == null) {
			return new DirDist(dir, 0.0, 0.0, agent.getPos(), agent.getPos(), false);
		}
		
		Vector3d dir2d = new Vector3d(dir.x, dir.y, 0);
		// A purely vertical direction has no 2D heading, so the value at the start point is used.
		if (Util3D.safeNormalize(dir2d, 0) == 0.0) {
			return new DirDist(dir, distMap.getValue(startTri, agent.getPos()), 0.0, agent.getPos(), agent.getPos(), false);
		}
		
		ConnectedMesh.EdgeCrossing crossing = null;
		try {
			crossing = distMap.mesh.getCrossedEdges(startTri, agent.getPos(), dir2d, Double.MAX_VALUE);
		} catch (ConnectedMesh.CrossedEdgesException e) {
		}
		
		// With no crossings, or when the walk throws, a point one unit ahead on the navigation
		// mesh is sampled instead; off the mesh scores 0.
		if (crossing == null) {
			double testDist = 1.0;
			Point3d p2 = Util3D.linePoint(agent.getPos(), dir, testDist);
			Tri tri = kb.getMesh().getTri(p2);
			if (tri == null) {
				return new DirDist(dir, 0.0, 0.0, agent.getPos(), agent.getPos(), false);
			} else {
				double dist = distMap.getValue(new TriPoint(tri, p2));
				return new DirDist(dir, dist, 0.0, agent.getPos(), agent.getPos(), false);
			}
		}
		
		// The returned crossing has the largest t and parents lead back toward the start; e.g. t
		// 5.0 and front distance 0.3 give maxt 4.7.
		double maxt = crossing.t - agent.getGeomCollisionShape(kb, false, false).getDistToFront();
		maxt = Math.max(0, maxt);
		// Drops crossings at or beyond maxt so only edges the agent can fully reach are scored.
		while (crossing != null && crossing.t >= maxt) {
			crossing = crossing.parent;
		}
		
		if (crossing == null) {
			Point3d p2 = Util.projectAlongZEq(Util3D.linePoint(agent.getPos(), dir2d, maxt),
								startTri.plane);
			return new DirDist(dir, distMap.getValue(startTri, p2), maxt, p2, p2, false);
		}
		
		Point3d maxPt = Util.projectAlongZEq(Util3D.linePoint(crossing.enterLoc,
				dir2d, maxt-crossing.t), crossing.enterTri.plane);
		double maxDist = distMap.getValue(crossing.enterTri, maxPt);
		double distAlongDir = maxt;
		
		// Each earlier crossing is valued by interpolating its edge's vertex values; ties go to
		// the crossing nearer the agent because later ones overwrite.
		while (crossing != null && crossing.t > 0) {
			//check distances at endpoints of edge
			ConnectedMesh.Vertex e1 = crossing.edge.n1;
			ConnectedMesh.Vertex e2 = crossing.edge.n2;
			double et = Util3D.tOnLineSeg(e1.p, e2.p, crossing.enterLoc);
			double v1 = distMap.vertVals.applyAsDouble(e1.id);
			double v2 = distMap.vertVals.applyAsDouble(e2.id);
			double dist = theUtil.lerp(v1, v2, et);
			
			if (dist >= maxDist) {
				maxDist = dist;
				distAlongDir = crossing.t;
				maxPt = crossing.enterLoc;
			}
			
			crossing = crossing.parent;
		}
		
		return new DirDist(dir, maxDist, distAlongDir, maxPt, maxPt, false);
	}
	
	/**
	 * Clips a scored direction at the first predicted collision with another visible agent in the
	 * same node, rescoring it at the hit point; with no hit it returns the direction to the
	 * endpoint with the original score.
	 */
	private DirDist getDistAtFirstOccHit(KB kb, OccAgent agent, ANode node, ValueFld dists, DirDist dir, Predicate<OccAgent> isVisible) {
		if (dir.dir == null) {
			// NaN marks standing still; the caller replaces it with the stand-still entry.
			return new DirDist(null, Double.NaN, 0.0, agent.getPos(), agent.getPos(), false);
		}
		
		Vector3d dirn = dir.dir;
		
		//goal is at end of dir--calculate direction from endpt since this is the same between the distmap and the actual path
		dirn = Util.vector2d(agent.getPos(), dir.endPt);
		
		double maxDist = dirn.length();
		if (maxDist == 0.0) {
			return dir;
		}
		
		Util.projectAlongZEq(agent.getOcc().tri.plane, dirn);
		if (Util3D.safeNormalize(dirn, 0) == 0.0) {
			return dir;
		}
		
		// Converts the 2D length into a length along the slope-adjusted direction.
		maxDist = Util.projectTAlongZ(dirn, maxDist);
		
		TriPoint aloc = agent.getLoc();
		
		try {
			Mesh.EdgeCrossing crossing = agent.getCrossedEdges(kb.getMesh(), aloc, dirn, Predicates.alwaysTrue(), maxDist);
			List<Mesh.EdgeCrossing> crossings = crossing != null ? crossing.flatten() : Collections.emptyList();
			// A terminal mesh crossing shortens the collision horizon to where the walk ends.
			maxDist = crossing != null && crossing.type.terminal ? crossing.t : maxDist;
			
			//generate collision rect
			Point3d[] rect = getCollRect(agent, dirn, maxDist);
			
			Set<OccAgent> group = getGroup(agent);
			
			List<OccAgent> potentialCollAgents = new ArrayList<>();
			kb.findOccs(new RectAABoxTest(rect), true, (oa, ctmt) -> {
				if (oa.getOcc().curNode == node && !group.contains(oa) && isVisible.test(oa)) {
					potentialCollAgents.add(oa);
				}
			});
			
			double testSpeed = OccAgent.getMaxVel(kb, agent.getOcc(), dirn);
			Vector3d testVel = Util3D.scale(dirn, testSpeed);
			IAgentBodyShape shape = agent.getShape().orientTo(dirn);
			// Collision prediction runs at top speed in this direction over the time needed to
			// cover maxDist, with only visible agents considered.
			Pair<OccAgent,Double> hit = agent.getOccCollision(kb, maxDist/testSpeed, OccAgent::getShape, OccAgent::getVel,
						(a) -> a.getVel().length(), (tp) -> shape.moveTo(tp), testVel, agent.getPos(),
						crossings, potentialCollAgents, isVisible, false, OccAgent.COLLIDE_ONLY_IF_VISIBLE);
			if (hit.v1 != null) {
				//occ hit!
				double dist = hit.v2*testSpeed;
				TriPoint dest = Mesh.EdgeCrossing.find(aloc, dirn, crossing, dist);
				
				// A hit on an agent that is not waiting marks the direction as blocked only
				// temporarily.
				boolean hitOccSeeking = !hit.v1.isWaiting(kb);
				
				Point3d endPt;
				// With a zero collision factor the agent seeks the hit point itself; otherwise it
				// keeps the original endpoint.
				if (agent.getCollisionFactor() == 0.0) {
					endPt = dest.p;
				} else {
					endPt = dir.endPt;
				}
				return new DirDist(dirn, dists.getValue(dest), dist, dest.p, endPt, hitOccSeeking);
			}
		} catch (Mesh.CrossedEdgesException e) {
			//failed to find crossings--fall through and use the original direction
		}
		return new DirDist(dirn, dir.distFromDoors, maxDist, dir.endPt, dir.endPt, false);
	}
	
	/**
	 * Builds a 2D rectangle one radius wide on each side, from one radius behind to maxt plus one
	 * radius ahead; e.g. at the origin heading +x with radius 0.5 and maxt 3 its corners are
	 * (-0.5,0.5), (-0.5,-0.5), (3.5,-0.5), (3.5,0.5).
	 */
	private static Point3d[] getCollRect(OccAgent agent, Vector3d dir, double maxt) {
		Point3d p = agent.getPos();
		dir = new Vector3d(dir.x, dir.y, 0);
		Util3D.safeNormalize(dir, 0);
		Vector3d ldir = new Vector3d(-dir.y, dir.x, p.z);
		double radius = agent.getShape().getEnclosingRadius();
		ldir.scale(radius);
		dir.scale(radius);
		
		Point3d p1 = new Point3d(p.x+ldir.x-dir.x, p.y+ldir.y-dir.y, p.z);
		Point3d p2 = new Point3d(p.x-ldir.x-dir.x, p.y-ldir.y-dir.y, p.z);
		
		// Rescales the forward vector from length radius to length maxt plus radius.
		dir.scale((maxt+radius)/radius);
		
		Point3d p3 = new Point3d(p.x-ldir.x+dir.x, p.y-ldir.y+dir.y, p.z);
		Point3d p4 = new Point3d(p.x+ldir.x+dir.x, p.y+ldir.y+dir.y, p.z);
		
		return new Point3d[] {p1, p2, p3, p4};
	}
	
	/**
	 * One scored candidate: a null dir means standing still, hitPt is where the scoring stopped
	 * and endPt is where the agent would seek.
	 */
	private static class DirDist implements Serializable {
		public final Vector3d dir;
		public final double distFromDoors;
		public final double distAlongDir2d;
		public final Point3d hitPt, endPt;
		/**
		 * True only when the scoring stopped at an agent that was not waiting.
		 */
		public final boolean hitSeekingOccs;
		
		public DirDist(Vector3d dir, double distFromDoors, double distAlongDir2d, Point3d hitPt, Point3d endPt, boolean hitSeekingOccs) {
			this.dir = dir;
			this.distFromDoors = distFromDoors;
			this.distAlongDir2d = distAlongDir2d;
			this.hitPt = hitPt;
			this.endPt = endPt;
			this.hitSeekingOccs = hitSeekingOccs;
		}
		
		@Override public String toString() {
			return String.format("%s: distFromDoors=%g distAlongDir=%g hitSeekingOccs=%s",
				dir, distFromDoors, distAlongDir2d, Boolean.toString(hitSeekingOccs));
		}
	}
	
	private static class RectAABoxTest implements ITest<AABox> {
		public final Point3d[] rect;
		/**
		 * Scratch corners reused on every test call, so one instance is not meant for concurrent
		 * use.
		 */
		private final Point3d[] d_bbPoints;
		
		public RectAABoxTest(Point3d[] rect) {
			d_bbPoints = new Point3d[] {new Point3d(), new Point3d(), new Point3d(), new Point3d()};
			this.rect = rect;
		}
		
		@Override public Containment test(AABox bounds) {
			bounds.mmm(d_bbPoints[0]);
			bounds.Mmm(d_bbPoints[1]);
			bounds.MMm(d_bbPoints[2]);
			bounds.mMm(d_bbPoints[3]);
			// Reports only INTERSECTS or OUTSIDE; a box is never classed as fully inside.
			return Inter.testRectRect2d(rect, d_bbPoints, 1e-6) ? Containment.INTERSECTS : Containment.OUTSIDE;
		}
	}
}
