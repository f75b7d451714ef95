package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IProgressNote;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.NmtUtil;
import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.NameGenerator;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.stat.IUrn;
import melvotra.util.theUtil;

/**
 * The primary purpose of an OccSource is to emit ("release") agents, for as long as necessary,
 * at pre-designated times and flowrates.  After an agent (an occupant) is released, that is
 * the end of the occ source's involvement with the agent.  Occ sources do not provide
 * capabilities for controlling existing agents in any way.
 */
public class OccSource implements Serializable {

	static final long serialVersionUID = 1L;
	
	/**
	 * The name given to this occupant source
	 */
	private final String d_name;
	/**
	 * The component this occupant source is attached to, which can be null, in which case
	 * the occupant source is attached to an area whose boundaries are specified by d_bounds
	 */
	private final ANode d_component;
	/**
	 * The bounding region of this occupant source
	 */
	private final AABox d_bounds;
	/**
	 * Drives the flowrate at which agents are released
	 */
	private final IFunction1d d_flowrate;
	/**
	 * The distribution of occupant profiles to be assigned to released agents
	 */
	private final IUrn<OccProfileSim> d_profUrn;
	/**
	 * The distribution of occupant behaviors to be assigned to released agents
	 */
	private final IUrn<BehaviorSim> d_behaviorUrn;
	/**
	 * The distribution of group types to be instantiated for groups of released agents
	 */
	private final IUrn<OccGroupType> d_groupUrn;
	/**
	 * When true, an occupant that cannot be placed without overlapping other occupants is still
	 * released, at the attempted location farthest from its nearest overlapping occupant.
	 * When false, only valid locations are accepted, so some releases may place no occupant.
	 */
	private final boolean d_enforceFlowrate;
	/**
	 * The associated knowledge base
	 */
	private final KB d_kb;
	private final Random d_occCreatorRand;
	private Random d_occGroupRand;
	/**
	 * The last simulation time this source will release an agent at
	 */
	private final double d_finishTime;

	private final double d_minGeomRadius, d_maxGeomRadius;
	private final double[] d_velRange;  // [min, max], units: SPEED_UNIT
	
	private final NameGenerator d_nameGenerator;
	/**
	 * The total number of agents this occupant source has released
	 */
	private int d_numReleasedOccs = 0;
	/**
	 * True when the last release attempt could not place any occupant
	 */
	private boolean d_stuck = false;
	
	/**
	 * All weighted triangles, if the occupant source is attached to an area of a model, or empty 
	 * if attached to doors.  Initialized on-demand, not in the constructor.  Each triangle's size
	 * holds its cumulative normalized area, building upon the previous triangles.
	 */
	private GeomChoice[] d_tris;
	/**
	 * All weighted line segments, if the occupant source is attached to doors or to a one-dimensional
	 * region, or empty otherwise.  Initialized on-demand, not in the constructor.
	 */
	private GeomChoice[] d_lineSegments;

	private OccGroup d_groupToRelease;
	
	public OccSource(String name, AABox bounds, IFunction1d flowrate, IUrn<OccProfileSim> profUrn, IUrn<BehaviorSim> behaviorUrn, boolean enforceFlowrate, 
			ANode component, IUrn<OccGroupType> groupUrn, KB kb) {
		
		d_name = name;
		d_bounds = bounds;
		d_flowrate = flowrate;
		d_profUrn = profUrn;

		d_behaviorUrn = behaviorUrn;
		d_groupUrn = groupUrn;
		d_enforceFlowrate = enforceFlowrate;
		d_component = component;
		if (component != null)
			component.addOccSource(this);
		
		d_kb = kb;
		d_occCreatorRand = new Random();
		// The finish time depends on d_flowrate, so that field must be assigned before this call.
		d_finishTime = findFinishTime();
		
		// The radius and velocity ranges read the profile and behavior urns, so those fields must
		// already be assigned.
		double[] minMaxGeomRadii = findMinMaxGeomRadii();
		d_minGeomRadius = minMaxGeomRadii[0];
		d_maxGeomRadius = minMaxGeomRadii[1];
		
		d_velRange = findMinMaxVel();
		
		// Expected total over the whole run, used only to size the numeric suffix of generated
		// names. For example, 250 expected occupants give 3 digits.
		int maxOccCount = (int) Math.round(d_flowrate.getAUC(0, kb.getParams().max_time));
		d_nameGenerator = new NameGenerator(
				d_name + "_", 
				String.valueOf(maxOccCount).length(), 
				false);
	}
	
	public String getName() {
		return d_name;
	}
	
	public AABox getBounds() {
		return d_bounds;
	}
	
	/**
	 * Releases the occupants that are due by the end of this time step
	 * 
	 * @param engine
	 * @param dt
	 */
	public void update(Engine engine, double dt) {
		double currentSimTime = engine.getKB().getCurrentSimTime();

		if (isFinished(currentSimTime)) {
			finish();
			return;
		}

		// The release count is cumulative: the area under the flowrate from time 0 to the end of
		// this step, minus everything already released. Rounding, not truncating, lets a
		// fractional backlog carry forward. For example, an area of 7.6 with 6 released gives 1.6,
		// which rounds to 2.
		double shouldRelease = d_flowrate.getAUC(0, currentSimTime + dt) - d_numReleasedOccs;
		int toRelease = (int) Math.round(shouldRelease);

		/*
		 * toRelease is the closest integer of the number of occupants still due, computed from the
		 * area under the flowrate curve up to the end of this step.
		 */
		if (toRelease > 0) {
			// The group random generator is seeded lazily from the knowledge base's source
			// generator, on the first step that has anything to release.
			if (d_occGroupRand== null)
				d_occGroupRand = new Random(newSeed());
			if (d_groupToRelease == null) {
				OccGroupType groupType = d_groupUrn != null ? d_groupUrn.getValue(d_occGroupRand) : null;
				if (groupType != null && !groupType.isNoGroupType)
					d_groupToRelease = groupType.createEmptyGroup(engine.getKB());
			}
			
			// The source is stuck only if every attempt in this step failed: one success clears
			// the flag through the AND.
			d_stuck = true;
			// Every iteration counts as released, even when no occupant could be placed, so the
			// count tracks the flowrate curve rather than actual placements.
			for (int i=0; i<toRelease; i++) {
				d_stuck &= !releaseOccupant(engine);
				d_numReleasedOccs++;
				
				// Once the group is complete, the next release starts a new group drawn from the
				// group urn.
				if (d_groupToRelease != null && d_groupToRelease.isReady())
					d_groupToRelease = null;
			}
		} else {
			// nothing is due while the flowrate is zero, so the source is not stuck
			double fr = d_flowrate.get(currentSimTime);
			if (fr == 0)
				d_stuck = false;
		}
	}
	
	private void finish() {
		// a partially filled group is marked ready once the source is done
		if (d_groupToRelease != null) {
			d_groupToRelease.setIsReady(true);
			d_groupToRelease = null;
		}
	}
	
	/**
	 * Attempts to create a new occupant, using the initial conditions from the sources' distribution 
	 * functions.  Multiple locations will be tested up to a maximum number of times.  When enforcing
	 * the flowrate and no free location was found, the attempted location farthest from its nearest
	 * overlapping occupant is used instead.
	 * 
	 * @param engine
	 * @return true if an occupant was created
	 */
	private boolean releaseOccupant(Engine engine) {
		final long occSeed = newSeed();
		// Reseeding with the occupant's own seed makes profile and behavior selection repeat for
		// that seed.
		d_occCreatorRand.setSeed(occSeed);  // consumed by d_profUrn.getValue(), possibly others

		final BehaviorSim behavior;
		OccProfileSim prof;
		if (d_groupToRelease != null) {
			// setup group behavior and profile

			prof = d_groupToRelease.getNextProfile(d_occCreatorRand);
			final OccProfileSim finalProf;
			// If the group supplies no profile, the source's own profile distribution is used.
			if (prof != null)
				finalProf = prof;
			else
				finalProf = d_profUrn.getValue(d_occCreatorRand);

			BehaviorSim groupBehavior;
			// Group members share one behavior, taken from the first initial occupant or else the
			// first existing member. Only the first member of a group draws a behavior from the
			// urn.
			if (d_groupToRelease.getInitOccs() != null && !d_groupToRelease.getInitOccs().isEmpty())
				groupBehavior = d_groupToRelease.getInitOccs().get(0).behavior;
			else if (!d_groupToRelease.getMembers().isEmpty())
				groupBehavior = d_groupToRelease.getMembers().iterator().next().getOcc().behavior;
			else
				groupBehavior = finalizeBehavior(d_behaviorUrn.getValue(d_occCreatorRand));

			behavior = groupBehavior;
			prof = finalProf;
		} else {
			prof = d_profUrn.getValue(d_occCreatorRand);
			behavior = finalizeBehavior(d_behaviorUrn.getValue(d_occCreatorRand));
		}

		String newName = d_nameGenerator.generateName();
		
		final Random rand = new Random();
		final int maxTrials = 10;

		// locations that only overlapped other occupants, with the distance to the nearest one
		List<Pair<Point3d, Double>> attemptedLocs = new ArrayList<>();
		Predicate<Occupant> testOcc;
		if (!d_enforceFlowrate) {
			// Without flowrate enforcement, any overlap with a boundary or another occupant
			// rejects the location.
			testOcc = occ -> d_kb.isOccValid(occ, true, true);
		} else {
			testOcc = occ -> {
				final boolean[] isectBoundary = {false};
				final OccAgent[] isectOcc = {null};
				final double[] nearestOccDistSq = {Double.POSITIVE_INFINITY};
				
				try {
					d_kb.testOccLocation(occ, true, true, iobj -> {
						if (iobj instanceof WingedEdge) {
							isectBoundary[0] = true;
							// The exception is thrown from inside the visitor to abort the scan.
							// It is caught just below, so it never leaves this predicate.
							throw new CancellationException();  // no point in wasting any more time with this occ
						}
						OccAgent iocc = (OccAgent) iobj;
						// Despite the name, this is a plain distance, not a squared distance. It
						// is only compared with other values, so the ordering is unaffected.
						double distSq = occ.loc.distance(iocc.getPos());
						if (distSq < nearestOccDistSq[0]) {
							isectOcc[0] = iocc;
							nearestOccDistSq[0] = distSq;
						}
					});
				} catch (CancellationException ex) {
					// stops the test at the first boundary hit
				}

				// Only locations blocked by occupants alone are kept as fallbacks. Locations that
				// touch a boundary are never used.
				if (!isectBoundary[0] && isectOcc[0] != null)
					attemptedLocs.add(new Pair<>(occ.loc, nearestOccDistSq[0]));
				
				return !isectBoundary[0] && isectOcc[0] == null;
			};
		}
		
		Consumer<Occupant> addOcc = newOcc -> {
			OccAgent newAgent = d_kb.createAgent(newOcc, true);
			newAgent.init(d_kb, d_kb.getParams());
			engine.agentAdded(newAgent);
			// Registering the final agent name keeps the name generator from handing it out again.
			d_nameGenerator.registerName(newAgent.getName());
			
			if (d_groupToRelease != null) {
				// Occupants joining a group before the group is initialized are queued and added
				// when it initializes.
				if (d_groupToRelease.isInitialized())
					d_groupToRelease.joinInstantly(newAgent);
				else
					d_groupToRelease.addOccOnInit(newAgent.getOcc());
			}
		};
		
		// Each trial samples a new location but reuses the same profile, behavior, seed and name.
		for (int tryLoc=1; tryLoc<=maxTrials; tryLoc++) {
			Point3d loc = newLoc();
			if (loc == null)
				// no geometry to sample a location from
				break;

			final Occupant newOcc = d_kb.createOcc(prof, behavior, occSeed, loc, rand, newName, testOcc);
			if (newOcc != null) {
				addOcc.accept(newOcc);
				return true;
			}
		}

		// in case enforcing flowrate (so this occSource must be crowded), and no spot could be found, 
		// use the occ location considered to be the least overlapping
		if (!attemptedLocs.isEmpty()) {
			// The fallback picks the location whose nearest overlapping occupant is farthest away.
			// This list is non-empty only when enforcing the flowrate.
			Point3d bestLoc = attemptedLocs.stream()
					.max((l1, l2) -> Double.compare(l1.v2, l2.v2))
					.get()
					.v1;
			// Passing an always-true test forces creation at the fallback location.
			Occupant newOcc = d_kb.createOcc(prof, behavior, occSeed, bestLoc, rand, newName, Predicates.alwaysTrue());
			assert newOcc != null;
			if (newOcc != null) {
				addOcc.accept(newOcc);
				return true;
			}
		}
		
		return false;
	}
	
	private double findFinishTime() {
		// A constant flowrate either never releases, finishing at time 0, or never finishes.
		if (d_flowrate instanceof ConstFunction1d)
			// if const func is never 0, then it goes on to infinity
			return d_flowrate.get(0) == 0 ? 0 : Double.POSITIVE_INFINITY;
		
		if (d_flowrate instanceof PiecewiseFunction1d) {
			PiecewiseFunction1d func = (PiecewiseFunction1d) d_flowrate;
			if (func.y.length == 0)
				return 0;
			// A nonzero final piece is taken to last forever, so the source never finishes.
			if (func.y[func.y.length-1] != 0)
				return Double.POSITIVE_INFINITY;
			// Scanning backward, the first nonzero piece ends at x[i+1]. If every y is zero, the
			// loop falls through to the assertion below.
			for (int i=func.y.length-1; i>=0; i--) {
				if (func.y[i] != 0)
					// the last nonzero piece ends at the next x
					return func.x[i+1];
			}
		}
		
		// This is also reached by any other function type, or by an all-zero piecewise function,
		// which then never finishes.
		assert false;  // all conditions should have been covered above
		return Double.POSITIVE_INFINITY;  // something odd, just return +inf
	}
	
	/**
	 * Samples a starting location for the next occupant from the source's door edge, triangles
	 * or line segments.
	 *  
	 * @return null if there is no geometry to sample a location from
	 */
	private Point3d newLoc() {
		initGeom();
		
		// Exit, one-way and elevator doors shift the sampled point off the edge. Plain two-way
		// doors do not.
		if (d_component != null && d_component.isDoor()) {
			boolean includeInterior = d_component.isExitDoor();
			
			if (!includeInterior) {
				includeInterior |= d_component.getOnewayDir() != null;
				if (!includeInterior)
					includeInterior = isElevatorDoor(d_component);
			}

			return sampleDoorPoint(includeInterior);
		} else if (d_tris.length > 0) {
			// Triangles take priority. initGeom only builds line segments when there are no
			// triangles.
			Point3d[] tri = sampleTri();
			assert tri != null;
			return samplePointInTri(tri);
		} else if (d_lineSegments.length > 0) {
			// If triangles exist, line segments are omitted.
			Point3d[] ls = sampleLineSeg();
			assert ls != null;
			return sampleLineSegPoint(ls[0], ls[1]);
		} else {
			return null;
		}
	}
	
	private boolean isElevatorDoor(ANode component) {
		return getElevatorExitRoom(component) != null;
	}
	
	private ANode getElevatorExitRoom(ANode component) {
		// Whichever side is the elevator level, the other room is the one exited into. A door with
		// neither side on an elevator level returns null.
		if (component.doorQueue.getR1().getElevatorLevel() != null)
			return component.doorQueue.getR2();
		if (component.doorQueue.getR2().getElevatorLevel() != null)
			return component.doorQueue.getR1();
		
		// not an elevator door
		return null;
	}

	private long newSeed() {
		return d_kb.getOccSourceRGen().nextLong();
	}
	
	public Set<OccProfileSim> getAllProfiles() {
		return getProfiles(true);
	}
	
	public Set<OccProfileSim> getProfiles(boolean fromBehaviors) {
		// Without groups or behaviors, the urn's key set is returned as a read-only view instead
		// of a copy.
		if (d_groupUrn == null && !fromBehaviors)
			return Collections.unmodifiableSet(d_profUrn.getWeights().keySet());

		Set<OccProfileSim> allProfs = new LinkedIdentityHashSet<>(d_profUrn.getWeights().keySet());
		if (d_groupUrn != null) {
			for (OccGroupType groupType : d_groupUrn.getWeights().keySet()) {
				if (groupType.profileMap != null)
					allProfs.addAll(groupType.profileMap.keySet());
			}
		}
		
		if (fromBehaviors) {
			Set<BehaviorSim> visited = new IdentityHashSet<>();
			for (BehaviorSim behavior : getBehaviors()) {
				behavior.getReferencedProfiles(visited, allProfs::add);
			}
		}
		
		return allProfs;
	}
	
	public List<Double> getAllGeomAndOccRadii() {
		
		// don't include duplicates
		Set<Double> radii = new LinkedHashSet<>();
		getFutureProfileValues(OccProfileSim.PROP_SHAPE, shapeGen -> {
			// Widths are halved into radii. Both values of the boolean flag are collected, and the
			// set drops duplicates.
			shapeGen.getAllWidths(true, w -> radii.add(w/2));
			shapeGen.getAllWidths(false, w -> radii.add(w/2));
		});
		
		return new ArrayList<>(radii);
	}

	/**
	 * Extracts a certain property from all profiles (or all possible profiles using
	 * behaviors) involved in this occupant source
	 * 
	 * @param prop
	 * @param result
	 */
	public <T> void getFutureProfileValues(OccProfileSim.IOccProp<T> prop, Consumer<? super T> result) {
		for (OccProfileSim prof : getProfiles(false)) {
			T val = prof.getProp(prop);
			result.accept(val);
		}
		
		Set<BehaviorSim> visited = new IdentityHashSet<>();
		for (BehaviorSim behavior : getBehaviors()) {
			behavior.getFutureProfileValues(visited, prop, result);
		}
	}
	
	/**
	 * Finds the range of geometry radii over all profiles this source may assign, including
	 * profiles referenced by behaviors.
	 * 
	 * @return min and max, in that order
	 */
	private double[] findMinMaxGeomRadii() {
		return findMinMaxValue(OccProfileSim.PROP_SHAPE, shape -> {
			double[] range = shape.getWidthRange(true);
			// Widths are converted to radii. This relies on getWidthRange returning an array that
			// is safe to modify.
			range[0] *= 0.5;
			range[1] *= 0.5;
			return range;
		});
	}
	
	private double[] findMinMaxVel() {
		return findMinMaxValue(OccProfileSim.PROP_MAXVEL, curve -> 
			new double[] {
					curve.getMin().get(OccProfileSim.SPEED_UNIT),
					curve.getMax().get(OccProfileSim.SPEED_UNIT)
				});
	}
	
	private <T> double[] findMinMaxValue(OccProfileSim.IOccProp<T> prop, Function<T, double[]> getRange) {
		// If no profile values are found, the result stays at {MAX_VALUE, -MAX_VALUE}, so min is
		// greater than max.
		double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE};
		getFutureProfileValues(prop, val -> {
			double[] r = getRange.apply(val);
			range[0] = Math.min(range[0], r[0]);
			range[1] = Math.max(range[1], r[1]);
		});
		return range;
	}

	public boolean isFinished(double currentSimTime) {
		// This is a strict comparison, so releases still happen at exactly the finish time. A
		// finish time of 0 with a zero flowrate ends at the first positive time.
		return currentSimTime > d_finishTime;
	}

	public double getMinGeomRadius() {
		return d_minGeomRadius;
	}

	public double getMaxGeomRadius() {
		return d_maxGeomRadius;
	}

	public double getMinVel() {
		return d_velRange[0];
	}

	public double getMaxVel() {
		return d_velRange[1];
	}

	private static <T> Set<T> getUnique(IUrn<T> urn) {
		Set<T> unique = new LinkedIdentityHashSet<>();
		urn.getUnique(unique);
		return unique;
	}
	
	/**
	 * @return a new unique set of all the profiles of this instance
	 */
	public Set<OccProfileSim> getProfiles() {
		return getUnique(d_profUrn);
	}
	
	/**
	 * @return a new unique set of all the behaviors of this instance
	 */
	public Set<BehaviorSim> getBehaviors() {
		return getUnique(d_behaviorUrn);
	}
	
	public double getFinishTime() {
		return d_finishTime;
	}

	/**
	 * @return a reference to the underlying flowrate function
	 */
	public IFunction1d getFlowrate() {
		return d_flowrate;
	}

	public double getFlowrate(double currentSimTime) {
		return d_flowrate.get(currentSimTime);
	}

	private Point3d sampleLineSegPoint(final Point3d p1, final Point3d p2) {
		Vector3d v = new Vector3d(p2.x-p1.x, p2.y-p1.y, p2.z-p1.z);
		// Produces a uniform point along the segment. A zero-length segment normalizes to NaN.
		double d = d_occCreatorRand.nextDouble()*v.length();
		Vector3d vNorm = new Vector3d(v);
		vNorm.normalize();
		vNorm.scale(d);
		
		Point3d loc = new Point3d(p1);
		loc.add(vNorm);
		
		return loc;
	}

	private Point3d sampleDoorPoint(boolean shift) {
		// Only the first door edge is sampled. Other door edges are ignored here.
		WingedEdge doorEdge = d_component.getDoorEdges().iterator().next();
		Point3d p1 = doorEdge.p1();
		Point3d p2 = doorEdge.p2();
		Point3d loc = sampleLineSegPoint(p1, p2);
			
		if (!shift)
			return loc;
		
		// shift the point off the door edge, flipping to the other side if the shifted point
		// lies on the wrong side of the door
		Vector3d v = new Vector3d(p2.x-p1.x, p2.y-p1.y, p2.z-p1.z);
		// This is the in-plane perpendicular (rotated by 90 degrees in xy), offset by 0.1. The z
		// component is kept rather than zeroed.
		Vector3d perp = new Vector3d(-v.y, v.x, v.z);
		perp.normalize();
		perp.scale(.1);
		Point3d shiftedP = new Point3d(loc);
		shiftedP.add(perp);

		// The triangle on the shifted side decides whether the point landed inside the intended
		// room.
		double side = doorEdge.whichSide(shiftedP, 0);
		Tri t = side > 0 ? doorEdge.t1 : doorEdge.t2;
		
		Iterator<ANode> it = d_component.getAdjacentNodes().iterator();
		ANode room = it.next();
		final boolean wrongSide;
		
		if (!d_component.isExitDoor()) {
			
			// A door with a single adjacent node is treated as having the same room on both sides.
			boolean sameRoom = !it.hasNext();
			DoorDir doorDir = d_component.getOnewayDir();
			if (doorDir != null) {
				// oneway door
				
				if (!sameRoom) {
					room = d_component.doorQueue.dest(doorDir);
					wrongSide = !room.getMesh().contains(t);
				} else {
					// Within a single room, the triangle facing the one-way direction must contain
					// the point exactly.
					Tri dest = doorDir.equals(DoorDir.POSITIVE) ? doorEdge.t1 : doorEdge.t2;
					wrongSide = !dest.containsExact(shiftedP);
				}
					
			} else {
				// elevator door
				ANode elevExitRoom = getElevatorExitRoom(d_component);
				if (elevExitRoom != null)
					wrongSide = !elevExitRoom.getMesh().contains(t);
				else
					/*
					 * two-way door between two rooms
					 */
					wrongSide = false;
			}
			
		} else {
			// exit door
			wrongSide = !room.getMesh().contains(t);
		}
		
		// The wrong side is fixed by mirroring the offset, with no recheck of the mirrored point.
		if (wrongSide) {
			shiftedP = new Point3d(loc);
			perp.scale(-1);
			shiftedP.add(perp);	
		}
		
		return shiftedP;
	}
	
	private void initGeom() {
		initTris();
		if (d_lineSegments == null) {
			// if there are any tris, don't waste the extra memory overhead on unused lines
			if (d_tris.length == 0)
				initLineSegments();
			else
				d_lineSegments = new GeomChoice[0];
		}
	}
	
	private static boolean isArea(AABox box) {
		// don't let a not-quite-1D box be considered an area
		return !theUtil.eq0(box.getWidth(), 1e-6) && !theUtil.eq0(box.getDepth(), 1e-6);
	}
	
	private void initTris() {
		if (d_tris != null)
			return;
		
		if (
				((d_component != null && d_component.isDoor()) ||
				(d_component == null && !isArea(d_bounds)))) {
			// it's a door, or, it's world space but so thin as to be one-dimensional
			d_tris = new GeomChoice[0];
			// Empty arrays, rather than null, mark "not applicable", so later length checks never
			// hit null.
			return;  // so it must not ever be null
		}
		
		if (d_component != null) {
			d_tris = new GeomChoice[d_component.getMesh().size()];
			int ix = 0;
			for (Tri t : d_component.getMesh()) {
				d_tris[ix++] = new GeomChoice(t);
			}
		} else {
			d_tris = theUtil.toArray(getRegionTris(d_kb, d_bounds), GeomChoice.class);
		}
		if (d_tris.length == 0)
			d_kb.getParams().err.printf("[b9a8f] Could not generate triangles for occupant source%n");
		finalizeChoices(d_tris);
	}

	private void initLineSegments() {
		if (d_lineSegments != null)
			return;
		
		if (
				(d_component != null && !d_component.isDoor()) ||
				(d_component == null && isArea(d_bounds)))
				// it's a region, which is not one dimensional
			d_lineSegments = new GeomChoice[0];
		else {
			if (d_component != null) {
				d_lineSegments = new GeomChoice[d_component.getDoorEdges().size()];
				int ix = 0;
				for (WingedEdge edge : d_component.getDoorEdges()) 
					d_lineSegments[ix++] = new GeomChoice(edge);
			} else {
				d_lineSegments = theUtil.toArray(getRegionLineSegments(d_kb, d_bounds), GeomChoice.class);
			}
			if (d_lineSegments.length == 0)
				d_kb.getParams().err.printf("[a83f4] Could not generate line segments for occupant source%n");
		}
	
		finalizeChoices(d_lineSegments);
	}
	
	private static void finalizeChoices(GeomChoice[] choices) {
		double totSize = 0;
		for (GeomChoice tc : choices)
			totSize += tc.size;
		
		// Converts the weights to a cumulative distribution ending at 1. For example, weights 1, 3
		// give 0.25 and 1.0. A zero total divides by zero and gives infinity, but an empty array
		// is never touched.
		double its = 1.0/totSize;
		double size = 0;
		for (GeomChoice tc : choices) {
			// this makes sure the last element has size==1
			size += tc.size*its;
			tc.size = size;
		}
	}

	private Point3d[] sampleTri() {
		return sampleGeom(d_occCreatorRand, d_tris);
	}
	
	private Point3d[] sampleLineSeg() {
		return sampleGeom(d_occCreatorRand, d_lineSegments);
	}

	private static Point3d[] sampleGeom(Random random, GeomChoice[] choices) {
		if (choices.length == 0)
			return null;
		
		GeomChoice finder = new GeomChoice(0, new Point3d[0]);
		finder.size = random.nextDouble();
		// Binary search on cumulative sizes: a miss returns the insertion point, which is the
		// first choice whose cumulative size is at least the draw. Since the draw is below 1 and
		// the last size is 1, the index is always in range.
		int ix = Arrays.binarySearch(choices, finder);
		if (ix < 0)
			ix = -1 - ix;  // convert from BS's fudged index to real index
		return choices[ix].geom;
	}

	private Point3d samplePointInTri(Point3d[] tri) {
		Point3d loc = new Point3d();
		double r1 = d_occCreatorRand.nextDouble();
		double r2 = d_occCreatorRand.nextDouble();
		// Square-root warping of r1 gives area-uniform barycentric coordinates. Without it, points
		// would cluster toward the first vertex.
		double c1 = 1-Math.sqrt(r1);
		double c2 = Math.sqrt(r1)*(1-r2);
		double c3 = Math.sqrt(r1)*r2;
		
		double x = c1*tri[0].x + c2*tri[1].x + c3*tri[2].x;
		double y = c1*tri[0].y + c2*tri[1].y + c3*tri[2].y;
		double z = c1*tri[0].z + c2*tri[1].z + c3*tri[2].z;
		loc.set(x, y, z);
		return loc;
	}

	/**
	 * Intersects a closed aabox with a triangle, by constructing a model from the triangle and the box faces
	 * 
	 * @param bounds
	 * @param tri
	 * @param result
	 */
	private static void isectAABoxTri(AABox bounds, Tri tri, Consumer<Face> result) {
		// Group id that tags the box faces, so triangle-derived pieces can be told apart from box
		// pieces.
		final int[] boxid = {10463731};
		IntPredicate gtest = g -> g != boxid[0];
		
		try {
			Model model = new Model();
			if (!model.addPolygonFace(0, new Plane3d(tri.plane.x, tri.plane.y, tri.plane.z, tri.plane.w), new Point3d[] {tri.v[0].p, tri.v[1].p, tri.v[2].p}))
				return;
			
			boolean allAdded = true;
			for (Point3d[] face : bounds.getFaces()) {
				Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
				if (plane == null || 
						!model.addPolygonFace(plane, new Point3d[][] {face}, boxid, Collections.nCopies(4, boxid))) {
					allAdded = false;
					break;
				}
			}
			if (!allAdded)
				return;
			
			Set<Face> closedFaces = new IdentityHashSet<>();
			
			for (Edge edge : model.getEdges(boxid[0])) {
				for (Face eface : edge.faces) {
					// only place drawable parts of the face in the result
					if (!closedFaces.add(eface) ||
							!NmtUtil.testGroups(eface.groups, gtest))
						 continue;

					Point3d tp = model.findPointInFace(eface);
					if (tp != null && bounds.contains(tp, 1e-6))
						result.accept(eface);
				}
			}
		} catch (CancellationException e) {
			// let it propagate up the call chain
			throw e;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Intersects the faces of an aabox with a triangle, by constructing a model from the triangle and the box faces
	 * 
	 * @param bounds
	 * @param tri
	 * @param result edges in the boundaries of the box
	 */
	private static void isectAABoxFacesTri(AABox bounds, Tri tri, Consumer<Edge> result) {
		final int[] boxid = {10463731};

		try {
			Model model = new Model();
			if (!model.addPolygonFace(0, new Plane3d(tri.plane.x, tri.plane.y, tri.plane.z, tri.plane.w), new Point3d[] {tri.v[0].p, tri.v[1].p, tri.v[2].p}))
				return;
			
			boolean anyAdded = false;
			for (Point3d[] face : bounds.getFaces()) {
				Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
				// Unlike isectAABoxTri, a box face that fails to be added is skipped, and the rest
				// continue.
				anyAdded |= 
						plane != null && 
						model.addPolygonFace(plane, new Point3d[][] {face}, boxid, Collections.nCopies(4, boxid));
			}
			if (!anyAdded)
				return;
			
			IntPredicate gtest = g -> g != boxid[0];
			for (Edge edge : model.getEdges(boxid[0])) {
				// Keeps box edges that are also tagged by a non-box group, that is, where the
				// triangle meets the box faces.
				if (NmtUtil.testGroups(edge.groups, gtest)) 
					result.accept(edge);
			}
		} catch (CancellationException e) {
			// let it propagate up the call chain
			throw e;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static final Predicate<Tri> TRI_FILTER = t -> t.node.getElevatorLevel() == null;
	
	private static List<GeomChoice> getRegionTris(KB kb, AABox region) {
		if (!region.isValid())
				return Collections.emptyList();

		List<Tri> tris = kb.getMesh().findTris(new AABoxTest(region, 1e-6), TRI_FILTER);
		// Shared points map to one index each, so resultTris holds index triples into the
		// insertion order.
		Map<Point3d, Integer> pmap = new LinkedHashMap<>();
		List<Integer> resultTris = new ArrayList<>();
		
		for (Tri tri : tris) {
			List<Face> faces = new ArrayList<>();
			isectAABoxTri(region, tri, faces::add);
			for (Face face : faces) {
				try {
					if (!face.triangulate(0, pmap, resultTris))
						System.err.println("[0xab98f] Couldn't triangulate part of occ source region");
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		
		List<Point3d> points = new ArrayList<>(pmap.keySet());
		List<GeomChoice> result = new ArrayList<>();
		for (int m=0; m<resultTris.size(); /*inc by 3 in loop*/) {
			Point3d[] t = new Point3d[3];
			for (int n=0; n<3; n++)
				t[n] = points.get(resultTris.get(m++));
			double area = Util3D.simplePolygonArea(Arrays.asList(t));
			
			result.add(new GeomChoice(area, t));
		}
		return result;
	}

	private static List<GeomChoice> getRegionLineSegments(KB kb, AABox region) {
		if (!region.isValid())
				return Collections.emptyList();

		final List<Tri> tris = kb.getMesh().findTris(new AABoxTest(region, 1e-6), TRI_FILTER);
		final List<GeomChoice> resultEdges = new ArrayList<>();
		
		for (Tri tri : tris) {
			List<Edge> edges = new ArrayList<>();
			isectAABoxFacesTri(region, tri, edges::add);
			for (Edge edge : edges) {
				resultEdges.add(new GeomChoice(edge.v1.loc.distance(edge.v2.loc), edge.v1.loc, edge.v2.loc));
			}
		}
		
		return resultEdges;
	}

	public IProgressNote getProgress(KB kb) {
		if (isFinished(kb.getCurrentSimTime()))
			return IProgressNote.PROGRESSING;
		return d_stuck? IProgressNote.NOT_PROGRESSING : IProgressNote.PROGRESSING;
	}

	public ANode getComponent() {
		return d_component;
	}
	
	/**
	 * If this occupant source is attached to an exit and the behavior's first action goal is an
	 * exit goal, the exit's door edges are excluded from the behavior's exit goals
	 *  
	 * @param behavior
	 * @return the original behavior, if no changes are needed,
	 * or a copy of the behavior with necessary changes applied 
	 */
	private BehaviorSim finalizeBehavior(BehaviorSim behavior) {
		if (d_component != null && d_component.isExitDoor()) {

			List<IGoal> goals = behavior.goals;
			Collection<IGoal> actionGoals = theUtil.filter(goals, g -> !g.isImmediate());
			if (actionGoals.isEmpty())
				return behavior;
			IGoal firstActionGoal = actionGoals.iterator().next();
			if (!(firstActionGoal instanceof ExitGoal))
				return behavior;

			Predicate<WingedEdge> filter = Filters.reject(d_component.getDoorEdges());
			goals = behavior.copyGoals();
			// Only exit goals are rebuilt, so agents leaving through this exit door do not
			// immediately target its own edges.
			goals.replaceAll(g -> g instanceof ExitGoal ?
					new ExitGoal(((ExitGoal) g).nodes, filter) :
					g);

			return new BehaviorSim(behavior.name, behavior.color, goals);
		} else {
			return behavior;
		}
	}
	
	private static class GeomChoice implements Serializable, Comparable<GeomChoice> {
		
		static final long serialVersionUID = 1L;

		public final Point3d[] geom;
		// weight; replaced by the cumulative normalized weight in finalizeChoices
		public double size;
		
		public GeomChoice(Tri t) {
			this(t.getArea(), t.v[0].p, t.v[1].p, t.v[2].p);
		}
		
		public GeomChoice(WingedEdge door) {
			this(door.base.n1.p.distance(door.base.n2.p), door.base.n1.p, door.base.n2.p);
		}

		public GeomChoice(double area, Point3d... geom) {
			this.geom = geom;
			this.size = area;
		}

		@Override
		public int compareTo(GeomChoice o) {
			// Orders choices by cumulative size, so the array is sorted after finalizeChoices for
			// binary search.
			return Double.compare(size, o.size);
		}
		
	}

	public IUrn<OccProfileSim> getProfileUrn() {
		return d_profUrn;
	}

	public IUrn<BehaviorSim> getBehaviorUrn() {
		return d_behaviorUrn;
	}
	
	public boolean isEnforceFlowrate() {
		return d_enforceFlowrate;
	}
	
	public IUrn<OccGroupType> getGroupUrn() {
		return d_groupUrn;
	}

}
