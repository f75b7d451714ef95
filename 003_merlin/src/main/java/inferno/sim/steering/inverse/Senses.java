/*
 * Builds one agent's per-update perception of nearby agents, walls and flow. The constructor
 * searches a vertical cylinder for other occupants, checks their visibility through a
 * caller-supplied Memory that can be kept across updates, and groups the visible ones by filter
 * id. Later queries read that grouping. getNearOccs narrows a group, and senseNearestOccHits turns
 * it into collision-time lists. senseNearestWallHit traces the body shape against the mesh, and
 * getFlow classifies another agent's motion against this agent's seek direction. The wall-hit and
 * flow results are cached only for the life of the instance.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.IResult;
import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/** An agent's senses. */
public class Senses implements Serializable {
	static final long serialVersionUID = 1L;

	/** angle, in degrees, used to tell cross flow apart from merging and counter flow. */
	public static final double CROSSFLOW_ANGLE = theUtil.getSystemDouble("Senses.CROSSFLOW_ANGLE", 60.0);
	/**
	 * When the property is set, getFlow treats dots near zero of either sign as cross flow instead
	 * of only small non-negative dots.
	 */
	private static final boolean CROSSFLOW_ALTERNATE =theUtil.testSystemProp("Senses.CROSSFLOW_ANGLE"); // If CROSSFLOW_ANGLE is set, use the alternate "cross flow" classification.

	/** how long a visible agent is remembered before its visibility is checked again */
	public static final double VISIBLE_MEMORY = theUtil.getSystemDouble("Senses.VISIBLE_MEMORY", 4.0);
	/** how long a hidden agent is remembered before its visibility is checked again */
	public static final double HIDDEN_MEMORY = theUtil.getSystemDouble("Senses.HIDDEN_MEMORY", 0.5);
	
	// -------------------------------------------------------------------------
	// Facts.
	// -------------------------------------------------------------------------
	private final Memory d_memory;

	public Memory getMemory() { return d_memory; }
	
	// -------------------------------------------------------------------------
	// per-frame
	// -------------------------------------------------------------------------
	private final Map<Pair<Vector3d, Double>, WallHit> d_wallHits;
	/**
	 * Filled once by the constructor. A filter id with no matching occupant has no entry here.
	 */
	private final Map<Integer, NearOccs> d_nearOccs;
	/**
	 * Starts as the shared empty map and is swapped for an identity map on the first getFlow call
	 * that gets past the OBSTRUCT check.
	 */
	private Map<OccAgent, Flow> d_flow;

	/**
	 * A mutable list of occupants for one filter id. The no-argument form starts empty so the
	 * search can append to it.
	 */
	public static class NearOccs implements Serializable {
		static final long serialVersionUID = 1L;
		
		/** Occs within a filter's radius of the agent. */
		public final List<OccAgent> occs;

		public NearOccs() {
			this(new ArrayList<>());
		}

		public NearOccs(List<OccAgent> occs) {
			super();
			this.occs = occs;
		}

	}
	
	

	// -------------------------------------------------------------------------
	// per-update
	// -------------------------------------------------------------------------
	public Senses(KB kb, Memory memory, OccAgent agent, IParametric3D seekCurve, WallSlider wallSlider, double wallSenseRadius, Collection<AgentFilter> filters) {
		d_memory = memory;
		d_wallHits = new HashMap<>();
		// The search also expires stale entries in memory, so building a Senses changes the shared
		// Memory.
		d_nearOccs = senseNearOccs(kb, memory, agent, seekCurve, filters);
		d_wallSlider = wallSlider != null  ?  wallSlider.tweak(EdgeFilters.rejectAllClosedDoors())  :  null; // reject all closed doors.
		
		d_wallSenseRadius = wallSenseRadius;
		// getFlow compares against this exact empty map to know it must allocate its cache.
		d_flow = Collections.emptyMap();
		
	}
	
	private final WallSlider d_wallSlider;
	private final double d_wallSenseRadius;

	public WallSlider getWallSlider() { return d_wallSlider; }	
	
	/**
	 * Computed on the first getNearWalls call and reused after that, so later calls ignore their
	 * kb and oi arguments.
	 */
	private transient List<WingedEdge> d_nearWalls;
	
	public List<WingedEdge> getNearWalls(KB kb, OccInfo oi) {
		if (d_nearWalls != null) return d_nearWalls;
		
        Occupant occ = oi.oa.getOcc();
        // Boundaries within d_wallSenseRadius of the occupant's triangle and location must pass
        // both the slider's edge filter and the closed-door rejection.
        List<Mesh.EdgeDist> closeBoundaries = kb.getMesh().getCloseBoundaries(occ.tri, occ.loc, occ.curNode, d_wallSenseRadius, d_wallSlider.getEdgeFilter().and(PathFilters.filterEdges(EdgeFilters.rejectAllClosedDoors())));
        
        d_nearWalls = new ArrayList<>(theUtil.map(closeBoundaries, b -> b.edge));
		return d_nearWalls;

	}
	
	/**
	 * The cache key is only the direction and the default shape's enclosing radius. A repeat call
	 * with the same key returns the first result even if maxDist, pathFilter or bodyShape differ.
	 * A cached null is returned as well, because the check uses containsKey.
	 */
	public WallHit senseNearestWallHit(KB kb, TriPoint occLoc, Vector3d dir, double maxDist, Predicate<PathChange> pathFilter, IAgentBodyShape bodyShape, IAgentBodyShape bodyShapeDefault) {
		Pair<Vector3d, Double> key = new Pair<>(dir, bodyShapeDefault.getEnclosingRadius());
		if (d_wallHits.containsKey(key)) return d_wallHits.get(key);
		
		WallHit wh = senseNearestWallHitUncached(kb, occLoc, dir, maxDist, pathFilter, bodyShape);
		d_wallHits.put(key, wh);
		return wh;
	}
	
	public WallHit senseNearestWallHitUncached(KB kb, TriPoint occLoc, Vector3d dir, double maxDist, Predicate<PathChange> pathFilter, IAgentBodyShape bodyShape) {
		// A null direction means the agent is standing still. Only polygon shapes are traced then,
		// with a zero displacement.
		if (dir == null) { // static shape
			if (!(bodyShape instanceof PolygonShape)) {
				return null;
			}
			dir = new Vector3d(0, 0, 0);
		}
		
		Mesh geomMesh = kb.getMesh();
		Mesh.ShapeTrace trace = geomMesh.traceMovingShape(occLoc, dir, pathFilter, maxDist, bodyShape);
		// A null trace yields a hit with no wall at distance 0 at the start location. A trace with
		// no boundary means nothing was struck, and the method returns null.
		if (trace == null) {
			return new WallHit(null, 0, occLoc);
		} else {
			if (trace.boundary == null) {
				return null;
			}
			double hitTime = trace.t;
			// The trace time is a fraction of dir, so the distance scales by its length. For
			// example, t 0.5 along a dir of length 2 gives a distance of 1.0.
			double hitDist = hitTime * dir.length();
			
			return new WallHit(trace.boundary, hitDist, trace.loc);
		}
		
	}

	/**
	 * Uses no distance offset and keeps shapes at their own size.
	 */
	public void senseNearestOccHits(KB kb, int filterId, OccInfo oi, Vector3d dir, List<Pair<OccAgent, Double>> transientOccHits, List<Pair<OccAgent, Double>> stationaryOccHits) {
		senseNearestOccHits(kb, filterId, oi, dir, transientOccHits, stationaryOccHits, 0, 1);
	}
	
	public void senseNearestOccHits(KB kb, int filterId, OccInfo oi, Vector3d dir, List<Pair<OccAgent, Double>> transientOccHits, List<Pair<OccAgent, Double>> stationaryOccHits, double distOffset, double sizeMultiplier) {
		senseNearestOccHits(kb, getNearOccs(filterId, oi), oi, dir, transientOccHits, stationaryOccHits, distOffset, sizeMultiplier);
	}
	
	/**
	 * Appends to whichever lists are non-null, then sorts each one by ascending collision time.
	 * Passing null for a list skips that kind of test.
	 */
	public void senseNearestOccHits(KB kb, Collection<OccAgent> nearOccs, OccInfo oi, Vector3d dir, List<Pair<OccAgent, Double>> transientOccHits, List<Pair<OccAgent, Double>> stationaryOccHits, double distOffset, double sizeMultiplier) {
		IAgentBodyShape shape1 = oi.shapeAgents;
		double velMag;
		Vector3d dirVel;
		// With no direction the agent is treated as still and its shape is not reoriented.
		if (dir == null) {
			velMag = 0;
			dirVel = new Vector3d(0, 0, 0);  
		} else {
			velMag = oi.cache.maxVel;
			dirVel = Inter.scale(dir, velMag);
			shape1 = shape1.orientTo(dir);
		}
		
		Vector3d occDir = new Vector3d();
		
		boolean isVehicle = oi.oa.hasVehicle();
		for (OccAgent otherOcc : nearOccs) {
			occDir.sub(otherOcc.getPos(), oi.oa.getPos());
			// True when exactly one of the two agents has a vehicle. Such pairs are never skipped
			// by the moving-away test.
			boolean polAndCirAgents = isVehicle ^ otherOcc.hasVehicle();
			// When moving, unoffset and of the same vehicle kind, an agent lying behind in the XY
			// plane is ignored.
			if (dir != null  &&  Util.dot2d(dir, occDir) < 0  &&  !polAndCirAgents  &&  distOffset == 0) continue; // moving away
			
			IAgentBodyShape shape2 = otherOcc.getCollisionShape();
			
			// With an offset, the other agent's shape is shifted by that distance along its last
			// steering velocity, or along its facing direction when it has none, and then resized.
			if (distOffset != 0) {
				Vector3d moveDir = otherOcc.getLastSteer() != null  ?  otherOcc.getLastSteer().vel  :  otherOcc.getDirFacing();
				shape2 = shape2.moveInDirBy(moveDir, distOffset);
				shape2 = shape2.adjust(sizeMultiplier);
			}
			
			if (transientOccHits != null) {
				// An infinite time means the two shapes never meet within the tolerance, so no
				// entry is added.
				double tcollt = Inter.getOccCollision(shape1, dirVel, shape2, InvSteerUtil.getCollisionVel(otherOcc) , 1e-6);
				if (!Double.isInfinite(tcollt)) {
					transientOccHits.add(new Pair<>(otherOcc, tcollt));
				}
			}
			
			if (stationaryOccHits != null) {
				// treat the other agent as standing still
				double tcollt = Inter.getOccCollision(shape1, dirVel, shape2, GeomConstants.VEC3D_ZERO, 1e-6);
				if (!Double.isInfinite(tcollt)) {
					stationaryOccHits.add(new Pair<>(otherOcc, tcollt));
				}
			}
		}
		
		if (stationaryOccHits != null) Collections.sort(stationaryOccHits, s_occHitComp);
		if (transientOccHits != null) Collections.sort(transientOccHits, s_occHitComp);
		
	}
	
	/**
	 * With dir1 given, returns true when dir1 points away from occ2 or across at a right angle.
	 * Otherwise it applies the same test to dir2 with the vector reversed.
	 */
	private static boolean movingAway(OccAgent occ1, Vector3d dir1, OccAgent occ2, Vector3d dir2) {
		Vector3d occDir = Util3D.vector(occ1.getPos(), occ2.getPos());
		
		if (dir1 != null) {
			return dir1.dot(occDir) <= 0;
		} else {
			occDir.negate();
			return dir2.dot(occDir) <= 0;
		}
	}
	
	private static final Comparator<Pair<OccAgent, Double>> s_occHitComp = new Comparator<Pair<OccAgent, Double>>() {
		@Override
		public int compare(Pair<OccAgent, Double> o1, Pair<OccAgent, Double> o2) {
			return Double.compare(o1.v2, o2.v2);
		}
	};
	
	public static final String PROX_FRUS_KEY = "prox_frustum";
	/**
	 * Returns an empty list for an unknown filter id or an empty group. Otherwise it keeps only
	 * the occupants that pass the agent's collision filter.
	 */
	public Collection<OccAgent> getNearOccs(int filterId, OccInfo oi) {
		NearOccs noccs = d_nearOccs.get(filterId);
		if (noccs == null  ||  noccs.occs.isEmpty()) {
			return Collections.emptyList();
		}
		
		return theUtil.filter(noccs.occs, oi.collisionFilter);
	}
	
	/**
	 * Returns the unit tangent of the seek curve at parameter 0. It returns null when there is no
	 * curve or the tangent has zero length.
	 */
	public static Vector3d getSeekDir(OccAgent agent) {
		IParametric3D seekCurve = agent.getSeekCurve();
		if (seekCurve != null) {
			Vector3d dir = seekCurve.getTangent(0);
			double len = Util3D.safeNormalize(dir, 0);
			if (len != 0)
				return dir;
		}
		return null;
	}
	
	public Flow getFlow(KB kb, OccAgent agent1, SeekInfo seekInfo1, OccAgent agent2, Vector3d dir2) {
		// A missing or zero direction is OBSTRUCT straight away and is not cached.
		if (dir2 == null  ||  dir2.lengthSquared() == 0) {
			return Flow.OBSTRUCT;
		}
		
		if (d_flow == Collections.EMPTY_MAP) {
			d_flow = new IdentityHashMap<>();
		}
		
		// Cached per agent2 identity, so later calls for the same agent return the first answer
		// whatever agent1 or dir2 are then.
		return d_flow.computeIfAbsent(agent2, a -> getCounterflowStatusImpl(kb, agent1, seekInfo1.seekDir, agent2, dir2));
	}

	/**
	 * Walks the remaining seeks and stops with true at the first seek point inside room. A null
	 * return keeps the walk going. The result is false when there is no path follower or no match.
	 */
	private static boolean plansToEnter(KB kb, OccAgent agent1, ANode room) {
		PathFollow pf = agent1.getPathFollow();
		if (pf == null) return false;
		
		boolean result = pf.processRemainingSeeks(kb, true, seek -> {
			TriPoint spoint = seek.getSeekPt();
			if (spoint.tri.node == room) return true;
			return null;
		}).orElse(false);
		
		return result;
	}
		
	/**
	 * Checks run in order: a shared door target gives MERGE when the door direction also matches,
	 * or COUNTER on the same door with a different direction. Then agents in different nodes get
	 * MERGE. Then comes the path-based estimate, and last the XY dot-product fallback.
	 */
	public static Flow getCounterflowStatusImpl(KB kb, OccAgent agent1, Vector3d seekDir1, OccAgent agent2, Vector3d dir2) {
		assert seekDir1 != null;
		
		Pair<WingedEdge, DoorDir> door1 = agent1.getTargetDoor(true);
		Pair<WingedEdge, DoorDir> door2 = agent2.getTargetDoor(false);
		if (door1 != null && door2 != null) {
			if (door1.equals(door2)) return Flow.MERGE;
			
			if (door1.v1 == door2.v1
					&& door1.v2 != door2.v2) {
				return Flow.COUNTER;
			}
		}
		
		
		if (agent1.getOcc().curNode != agent2.getOcc().curNode) {
			if (!(agent2.getAvoidOcc() == agent1)) {
				// Agents in different nodes merge, unless agent2 is avoiding agent1.
				return Flow.MERGE;
			}
		}
		
		Optional<Flow> counterflowPath = getCounterflowStatusPath(kb, agent1, seekDir1, agent2, dir2);
		if (counterflowPath.isPresent()) return counterflowPath.get();
		
		// Fall back to comparing the directions in the XY plane.
		seekDir1 = projectNormalizedVecToZ(seekDir1);
		dir2 = projectNormalizedVecToZ(dir2);
		double dot = seekDir1.dot(dir2);
		return getFlow(dot);
	}
	
	/**
	 * A vector with z already 0 is returned as the same object. Otherwise a new vector with z
	 * dropped is normalized.
	 */
	private static Vector3d projectNormalizedVecToZ(Vector3d v) {
		if (v.z == 0) {
			return v;
		}
		v = new Vector3d(v.x, v.y, 0);
		Util3D.safeNormalize(v, 0);
		return v;
	}
	
	/**
	 * Converts an angle to the matching dot-product threshold. For example, 60 degrees gives 0.5.
	 */
	public static double toDotTol(double angleDeg) {
		return Math.cos(Math.toRadians(angleDeg));
	}
	
	private static final double CROSS_EPS = toDotTol(CROSSFLOW_ANGLE);
	/**
	 * By default, with 60 degrees, a dot of -0.1 is COUNTER, 0.3 is CROSS and 0.8 is MERGE. In the
	 * alternate mode any dot with magnitude up to 0.5 is CROSS, so -0.3 is CROSS and -0.8 is
	 * COUNTER.
	 */
	private static Flow getFlow(double dot) {
		if (CROSSFLOW_ALTERNATE) {
			if (Math.abs(dot) <= CROSS_EPS) {
				return Flow.CROSS;
			}
			if (dot < 0) {
				return Flow.COUNTER;
			}
			return Flow.MERGE;
		}
		
		if (dot < 0) {
			return Flow.COUNTER;
		}
		if (dot <= CROSS_EPS) {
			return Flow.CROSS;
		}
		return Flow.MERGE;		
	}
	
	private static Optional<Flow> getCounterflowStatusPath(KB kb, OccAgent agent1, Vector3d dir1, OccAgent agent2, Vector3d dir2) {
		// Estimate agent1's direction from the segments of its path that pass closest to agent2.
		PathFollow pfollow = agent1.getPathFollow();
		if (pfollow == null) return Optional.empty();
		
		List<Point3d> seekPoints = new ArrayList<>();
		// Samples agent1's path out to twice the current distance between the two agents.
		pfollow.getSeekPoints(kb, agent1.getPos(), agent1.getPos().distance(agent2.getPos()) * 2, false, true, seekPoints);
		if (seekPoints.isEmpty()) return Optional.empty();
		
		Point3d agent2Loc = agent2.getPos();
		
		List<Point3d[]> closestSegs = new ArrayList<>(2);
		double closestDistSq = Double.POSITIVE_INFINITY;
		Point3d prevPt = agent1.getPos();
		// Segments run from agent1's position through each seek point. Those of near-zero XY
		// length are skipped. Every segment tied within 1e-12 for the closest squared distance to
		// agent2 is kept.
		for (int m = 0 ; m < seekPoints.size() ; m++) {
			Point3d currPt = seekPoints.get(m);
			if (theUtil.eq0(Util.distSq2d(prevPt, currPt), 1e-12)) continue;
			
			double distSq = Inter3D.distSqToNearestPtOnLineSeg(prevPt, currPt, agent2Loc);
			int comp = theUtil.compare(distSq, closestDistSq, 1e-12);
			if (comp <= 0) {
				if (comp < 0) {
					closestDistSq = distSq;
					closestSegs.clear();
				}
				closestSegs.add(new Point3d[] {prevPt, currPt});
			}
			prevPt = currPt;
		}
		
		if (closestSegs.isEmpty()) return Optional.empty();
		
		double dot = 0;
		// One closest segment gives its own dot with dir2. With ties, the segment whose dot has
		// the largest magnitude wins, and its sign is kept.
		if (closestSegs.size() == 1) {
			Point3d[] seg = closestSegs.get(0);
			Vector3d dir = Util3D.vector(seg[0], seg[1]);
			dir.normalize();
			dot = dir.dot(dir2);
		} else {
			double maxAdot = Double.NEGATIVE_INFINITY;
			Vector3d tdir = new Vector3d();
			for (int m = 0 ; m < closestSegs.size() ; m++) {
				Point3d[] seg = closestSegs.get(m);
				tdir.sub(seg[1], seg[0]);
				tdir.normalize();
				
				double tdot = tdir.dot(dir2);
				double adot = Math.abs(tdot);
				if (adot > maxAdot) {
					maxAdot = adot;
					dot = tdot;
				}
			}
			
			if (Double.isInfinite(maxAdot)) return Optional.empty();
		}

		return Optional.of(getFlow(dot));
	}
	
	/**
	 * Ignores z, so two points that differ only in height are at distance 0.
	 */
	private static double distsq2d(Point3d p1, Point3d p2) {
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		return dx*dx + dy*dy;
	}

	private static double dist2d(Point3d p1, Point3d p2) {
		return Math.sqrt(distsq2d(p1, p2));
	}

	private static Map<Integer, NearOccs> senseNearOccs(KB kb, Memory memory, OccAgent oa, IParametric3D seekCurve, Collection<AgentFilter> filters) {
		TriPoint occLoc = oa.getLoc();
		Plane3d[] additionalPlanes = {};
		
		Map<Integer, NearOccs> map = new HashMap<>();
		
		double tCurr = kb.getCurrentSimTime();
		
		Function<Integer, NearOccs> nearOccsMapper = f -> new NearOccs();
		
		// Reuses a remembered visibility until it expires.
		BiFunction<OccAgent, OccVis, OccVis> occVisFunction = (occ, existing) -> {
			// A live entry is reused as is. An expired one is updated in place with a fresh
			// visibility check, and a new occupant is checked once.
			if (existing != null) {
				if (!existing.isExpired(tCurr)) return existing;
				existing.update(tCurr, oa.isVisible(kb, occ));
				return existing;
			} else {
				return new OccVis(tCurr, oa.isVisible(kb, occ));
			}
		};
		
		IResult<OccAgent> result = (occ, ctmt) -> {
			if (occ == oa) return;
			
			OccVis ovis = null;
			
			for (AgentFilter filter : filters) {
				// Measures from the agent to the near side of the other's enclosing circle. For
				// example, centers 5 apart with a radius of 0.5 give 4.5, which passes any filter
				// radius of 4.5 or more.
				double rad = occ.getCollisionShape().getEnclosingRadius();
				double dist = dist2d(occLoc.p, occ.getPos()) - rad;
				if (dist > filter.radius) continue;
				if (!filter.filter.test(occ)) continue;
				
				// Visibility is looked up at most once per occupant per search, and only after
				// some filter accepts it. Occupants that no filter accepts are never checked or
				// remembered.
				if (ovis == null)
					ovis = memory.occVis.compute(occ, occVisFunction);
				
				// A hidden occupant leaves the callback at its first accepted filter, so it is
				// added to no group at all.
				if (!ovis.visible)
					return;
				
				// The same occupant can land in several groups when several filters accept it.
				NearOccs e = map.computeIfAbsent(filter.id, nearOccsMapper);
				e.occs.add(occ);
			}
		};
		
		// -------------------------------------------------------------------------
		// Do the search
		// -------------------------------------------------------------------------
		double searchRadius = 0;
		// The cylinder uses the largest filter radius, or 0 with no filters, and spans from the
		// agent's z up to z plus its height.
		for (AgentFilter filter : filters) {
			if (filter.radius > searchRadius)
				searchRadius = filter.radius;
		}
		kb.findOccs(OccLocator.testCyl(occLoc.p, searchRadius * searchRadius, occLoc.p.z, occLoc.p.z + oa.getHeight(), additionalPlanes), false, result);
	
		// Expiry runs after the search, so entries refreshed just now stay. Expired entries and
		// those of finished occupants are removed.
		memory.expire(kb);
		
		// For a selected agent a debug function gathers the distinct occupants across all groups.
		// Otherwise the debug entry is cleared.
		if (oa.isSelected()) {
			kb.getProps().setDbgFunc(oa.getOcc(), "nearoccs", () -> {
				IdentityHashSet<OccAgent> agents = new IdentityHashSet<>();
				for (Map.Entry<Integer, NearOccs> entry : map.entrySet()) {
					agents.addAll(entry.getValue().occs);
				}
				return agents;
			});
			
		} else {
			kb.getProps().setDbg(oa.getOcc(), "nearoccs", null);
		}
		
		
		return map;
	}

	/**
	 * Rotates a new copy of vec. The aa and mat arguments are scratch objects that get
	 * overwritten.
	 */
	private static Vector3d rotateVec(Vector3d vec, double angle, Vector3d axis, AxisAngle4d aa, Matrix3d mat) {
		aa.set(axis, angle); mat.set(aa);
		Vector3d newVec = new Vector3d(vec); mat.transform(newVec);
		return newVec;
	}
	
	public enum Flow { MERGE, COUNTER, CROSS, OBSTRUCT }

	public static class WallHit implements Serializable {
		static final long serialVersionUID = 1L;
		
		public final double dist;
		public final TriPoint loc;
		public final WingedEdge wall;
		public WallHit(WingedEdge wall, double hitDist, TriPoint hitLoc) {
			super();
			this.wall = wall;
			this.dist = hitDist;
			this.loc = hitLoc;
		}
		
	}

	/**
	 * tDiscovered holds the time visibility last changed, and tExpire holds when it must be
	 * checked again.
	 */
	private static class OccVis implements Serializable {
		public double tDiscovered;
		public boolean visible;
		public double tExpire;
		
		public OccVis(double tCurr, boolean visible) {
			this(visible, calcTExpire(tCurr, visible), tCurr);
		}
		
		public OccVis(boolean visible, double tExpire, double tDiscovered) {
			super();
			this.visible = visible;
			this.tExpire = tExpire;
			this.tDiscovered = tDiscovered;
		}

		private static double calcTExpire(double tCurr, boolean vis) {
			return vis  ?  tCurr + VISIBLE_MEMORY  :  tCurr + HIDDEN_MEMORY;
		}

		public boolean isExpired(double tCurr) {
			return tCurr >= tExpire;
		}

		public void update(double tCurr, boolean visible) {
			if (visible != this.visible) tDiscovered = tCurr; // visibility changed
			
			this.visible = visible;
			// With the defaults, an agent seen at time 10 expires at 14, and a hidden one expires
			// at 10.5.
			this.tExpire = calcTExpire(tCurr, visible);
		}
		
	}
	
	public static class Memory implements Serializable {
		public final Map<OccAgent, OccVis> occVis = new IdentityHashMap<>();
		
		/**
		 * Uses the current simulation time and removes entries through the iterator so the map can
		 * be changed while it is walked.
		 */
		public void expire(KB kb) {
			double tCurr = kb.getCurrentSimTime();
			Iterator<Map.Entry<OccAgent, OccVis>> entryIt = occVis.entrySet().iterator();
			while (entryIt.hasNext()) {
				Map.Entry<OccAgent, OccVis> entry = entryIt.next();
				if (entry.getValue().isExpired(tCurr) || entry.getKey().isDone()) {
					entryIt.remove();
				}
			}				
		}

		public boolean isEmpty() {
			return occVis.isEmpty();
		}

		public double getTimeVisible(KB kb, OccAgent occ) {
			OccVis ov = occVis.get(occ);
			if (ov == null) return Double.NaN;
			// Gives NaN for unknown or hidden occupants. For example, an agent visible since time
			// 3 gives 2 at time 5.
			return ov.visible ? kb.getCurrentSimTime() - ov.tDiscovered : Double.NaN;
		}
	}

	/**
	 * Only id, filter and radius are read here.
	 */
	public static class AgentFilter {
		public final int id;
		public final Predicate<OccAgent> filter; // which agents pass this filter
		public final double radius;
		public final double fov;
		
		public AgentFilter(int id, Predicate<OccAgent> agentFilter, double radius, double fov) {
			super();
			this.id = id;
			this.filter = agentFilter;
			this.radius = radius;
			this.fov = fov;
		}

	}
}
