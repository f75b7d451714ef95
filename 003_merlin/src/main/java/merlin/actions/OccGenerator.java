/*
 * Places occupants on the faces of a collection of room models, either at random points or on a
 * staggered grid, and collects them for adding to the scenario. The constructor triangulates every
 * face into one surface whose total weight serves as the floor area. generate then runs random or
 * grid placement. Both routes pass candidates through testLocation and addOccupant, which record
 * each placed occupant in d_agents by location and register it with a per-pass overlap detector.
 * Placed occupants persist across generate calls until reset, and finalizeData names them and
 * returns them. Static helpers wrap results in a new component with an undo entry and redistribute
 * behaviors or profiles over existing occupants.
 */
package merlin.actions;

import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.TriSurface;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Triangulation;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.IUrnSampler;
import melvotra.util.stat.InfiniteUrn;
import melvotra.util.stat.Urn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;

public class OccGenerator
	{
	/**
	 * Fixed seeds for the behavior and profile samplers, so each placement pass,
	 * distributeBehavior and the shuffles in calcProfileDistribution repeat the same sequence for
	 * a given urn.
	 */
	public static final long BEHAVIOR_SEED = -37831743867739398L;
	public static final long PROFILE_SEED = -6149906044434231366L;
	/**
	 * Bit flags combined in the options argument and checked with test; OPT_OVERLAP skips overlap
	 * checks between occupants, and OPT_FROM_EXISTING places the given existing occupants instead
	 * of creating new ones.
	 */
	public static final int OPT_OVERLAP = 1;
	public static final int OPT_FROM_EXISTING = 2;
	
	/**
	 * Converted to milliseconds in the constructor and kept in d_searchTimeoutMS.
	 */
	public static final UnitDouble DEF_SEARCH_TIMEOUT = new UnitDouble(0.125,SI.SECOND);
	/** default value: 200. */
	public static final int DEF_MAX_NUM_TRIES = 200;
	
	private final MerlinData d_data;
	private final Random d_rgen;
	private final Collection<Model> d_pgeoms;
	/**
	 * Largest occupant diameter in Geometry.LENGTH_UNIT; half of it is the radius for overlap
	 * tests and the grid offset, and it fixes the tightest packing density.
	 */
	private final double d_maxDiam;
	private final long d_searchTimeoutMS;
	private final int d_maxNumTries;
	private final IUrn<OccProfile> d_profiles;
	private final IUrn<Behavior> d_behaviors;
	
	/**
	 * Triangles of every face of every model merged together; its total weight is read as the
	 * occupiable area, and it supplies the random points.
	 */
	private TriSurface d_tris;
	/**
	 * Occupants placed so far, keyed by location in insertion order; addOccupant refuses a second
	 * occupant at an equal key, and grid placement replaces this map with a new one.
	 */
	private Map<OccLocation,EgressAgent> d_agents;
	
	/** populate pedestrians in the given set of 3d geometries,  */
	public OccGenerator(MerlinData md, Random rgen,
			Collection<Model> pgeoms,
			UnitDouble maxDiam, UnitDouble searchTimeout, int maxNumTries,
			IUrn<OccProfile> profiles,
			IUrn<Behavior> behaviors)
		{
		d_data = md;
		d_rgen = rgen;
		d_pgeoms = pgeoms;
		d_maxDiam = maxDiam.getValue(Geometry.LENGTH_UNIT);
		d_searchTimeoutMS = (long)searchTimeout.getValue(SI.MILLI(SI.SECOND));
		d_maxNumTries = maxNumTries;
		d_behaviors = behaviors;
		d_profiles = profiles;

		// Each face is triangulated separately and merged, so random points can fall on any face
		// of any model.
		d_tris = new TriSurface();
		for(Model geom : d_pgeoms)
			for(Face face : geom.getFaces())
				{
				TriSurface tset = getTris(face);
				d_tris.addTris(tset);
				}

		d_agents = new LinkedHashMap<>();
		}

	public double getTotalArea()
		{ return d_tris.totalWeight; }
	
	public static Collection<Model> getModels(Collection<? extends IEgressOccupiable> rooms)
		{
		// One model per room, in the collection's iteration order.
		List<Model> models = new ArrayList<>(rooms.size());
		for(IEgressOccupiable room : rooms)
			models.add(room.getModel());
		return models;
		}
	
	private static TriSurface getTris(Face pg)
		{
		TriSurface tset = new TriSurface();
		// The face is triangulated with argument 0, and its vertices and triangle indices are
		// copied into a fresh surface.
		Triangulation ti = pg.triangulate(0);
		tset.addTris(ti.verts,ti.tris);
		return tset;
		}
	
	private static void distributeNames(Collection<EgressAgent> agentsColl, IOccNameGen nameGenerator)
		{
		if(agentsColl.isEmpty())
			return;
		
		// Every occupant is named with female set to false, overwriting the placeholder name set
		// in addOccupant.
		for(EgressAgent agent : agentsColl)
			{
			boolean female = false;
			String name = nameGenerator.nextName(female);
			agent.setName(name);
			}
		}
			
	public void reset()
		{
		// Only the placed occupants are dropped; the triangulated surface stays valid for further
		// generate calls.
		d_agents.clear();
		}
		
	public boolean generate(int numOccs, int spacing, int options)
		{ return generate(numOccs, spacing, options, null); }
	
	public boolean generate(int numOccs, int spacing, int options, Collection<EgressAgent> existingOccs)
		{
		// Zero requested counts as success, even when there is no geometry.
		if(numOccs==0)
			return true;
		
		if(d_pgeoms.isEmpty() || d_tris.isEmpty())
			return false;
		
		// Count taken before placement, so the result reflects only this call's additions; for
		// example, with 5 already placed and 10 requested, ending at 13 means 8 new and returns
		// false.
		int count0 = d_agents.size();

		// Zero spacing selects grid placement; any other value selects random points.
		if(spacing == 0)
			populateUniformly(numOccs, options, existingOccs);
		else
			populateRandomly(numOccs, options, existingOccs);
		
		return (d_agents.size() - count0) == numOccs;
		}
	
	public int getNumOccupants()
		{
		return d_agents.size();
		}
		
	/** Call this after all occupants have been added (successfully or not).
	 * <p>
	 * This assigns generated names to the pedestrians.
	 * Returns the collection of pedestrians that have been created.
	 */
	public Collection<EgressAgent> finalizeData()
		{
		// now generate names
		distributeNames(d_agents.values(), d_data.occNameGen);
		
		return d_agents.values();
		}

	/**
	 * Draws random points and tries to place the current profile and behavior, or the next
	 * existing occupant, at each one. A success resets the miss count, and d_maxNumTries
	 * consecutive misses end the pass early; with 200 tries, the 200th miss in a row returns even
	 * if occupants remain.
	 */
	private void populateRandomly(int numAgents, int options, Collection<EgressAgent> existingOccs)
		{
		if(d_tris.isEmpty())
			return;
		
		Supplier<Point3d> pointGen = d_tris.getPointGenerator(d_rgen);

		// Unlike grid placement, occupants kept in d_agents from earlier calls are not added to
		// this detector.
		AgentOverlapDetector tempDet = new AgentOverlapDetector(d_data);
		
		final boolean occsFromExisting = test(options, OPT_FROM_EXISTING);
		
		InfiniteUrn<OccProfile> profiles = null;
		IUrnSampler<OccProfile> profileSampler = null;
		InfiniteUrn<Behavior> behaviors = null;
		IUrnSampler<Behavior> behaviorSampler = null;
		Iterator<EgressAgent> existingOccsIt = null;
		Set<EgressAgent> toIgnoreOverlap = new LinkedHashSet<>();	// when from existing, this stores occs not yet dealt with
		if(!occsFromExisting)
			{
			profiles = UrnUtil.makeInfinite(d_profiles);
			profileSampler = profiles.getSampler(new Random(PROFILE_SEED));

			behaviors = UrnUtil.makeInfinite(d_behaviors);
			behaviorSampler = behaviors.getSampler(new Random(BEHAVIOR_SEED));
			}
		else
			{
			existingOccsIt = existingOccs.iterator();
			toIgnoreOverlap.addAll(existingOccs);
			}
		
		long missCount = 0;
		EgressAgent nextExistingOcc = null;
		
		while(numAgents > 0)
			{
			// A new existing occupant is taken only after a success, so misses retry the same one;
			// existingOccs must hold at least numAgents entries, or next throws
			// NoSuchElementException.
			if(existingOccsIt != null && missCount == 0)
				nextExistingOcc = existingOccsIt.next();

			if(populateRandomly(d_agents, pointGen, tempDet,
				occsFromExisting ? nextExistingOcc.getProfile() : profileSampler.getCurrentSample(),
				occsFromExisting ? nextExistingOcc.getBehavior() : behaviorSampler.getCurrentSample(),
				options,
				nextExistingOcc,
				Filters.accept(toIgnoreOverlap)))
				{
				// Samplers advance only after a placement, so a miss retries the same choice; a
				// placed existing occupant leaves the ignore set, so later placements must keep
				// clear of it.
				if(!occsFromExisting)
					{
					profileSampler.sampleNext();
					behaviorSampler.sampleNext();
					}
				else
					toIgnoreOverlap.remove(nextExistingOcc);

				numAgents--;
				
				missCount = 0;
				}
			else
				{
				missCount++;
				if(missCount >= d_maxNumTries)
					return;
				}
			}
		}

	// return value: true if was successful (but placement may not necessarily be valid!, i.e. may overlap other pedestrians!!!)
	// return false if failed, either because placement was invalid or overlapped other pedestrians
	private boolean populateRandomly(Map<OccLocation,EgressAgent> agents, Supplier<Point3d> getNextLoc, AgentOverlapDetector tempDet,
			OccProfile profile, Behavior behavior,
			int options, EgressAgent existingOcc, Predicate<EgressAgent> toIgnoreOverlap)
		{
		// A null point from the generator counts as one miss in the caller.
		Point3d loc = getNextLoc.get();
		if(loc == null)
			return false;
		
		return addOccupant(agents, tempDet, profile, behavior, loc, options, existingOcc, toIgnoreOverlap);
		}
	
	// when calculating min distance:
	// no overlap + as tightly packed as possible:
	private static final double kd = 2.0/Math.pow(12,0.25);
	private static final double kh = Math.sqrt(3)/2.0;
	/**
	 * Area per occupant at tightest hexagonal packing, r*r*sqrt(12); diameter 0.6 gives
	 * 0.09*3.4641 = 0.3118, and feeding that back through kd gives spacing 0.6, one diameter
	 * between neighbours both within a row and across rows.
	 */
	private static double calcMinOccDensityNoOverlap(double diameter) { double r = diameter*0.5; return r*r*Math.sqrt(12.0); }

	/**
	 * Despite its name, the value is the area per occupant at tightest packing, not occupants per
	 * area.
	 */
	public UnitDouble getMaxDensity()
		{
		double dens = calcMinOccDensityNoOverlap(d_maxDiam);
		return new UnitDouble(dens, SIUS.unit(2));
		}

	public int getMaxNumOccs()
		{
		// calculate max number of pedestrians from the tightest packing density
		double density = 1.0/getMaxDensity().get(SIUS.unit(2));
		// Total area divided by area per occupant, rounded down; 10 units of area at 0.3118 each
		// gives 32.
		long count = (long)Math.floor(density * d_tris.totalWeight);
		// Clamped so very large areas do not overflow int.
		return (int)Math.min(count, Integer.MAX_VALUE);
		}

	/**
	 * True only when every bit of option is set in options.
	 */
	private static boolean test(int options, int option) { return (options & option) == option; }

	/** populate on a grid:
	 * try and find value for density that allows enough agents to be placed without overlap.
	 */
	private void populateUniformly(long numOccs, int options, Collection<EgressAgent> existingOccs)
		{
		// Tries grid spacings from the evenly spread value down to the tightest packing, stopping
		// at the first one that places everyone. For example, 100 area units and 50 occupants give
		// 2.0 per occupant; with a tightest value of 0.3118 and 10 attempts, each attempt lowers
		// it by about 0.1876. Each attempt rebuilds its candidate locations from scratch.
		double radius = d_maxDiam*0.5;
		
		List<FacePopulateInfo> popInfos = new ArrayList<>(d_pgeoms.size());
		for(Model model : d_pgeoms)
			{
			for(Face face : model.getFaces())
				popInfos.add(calcFacePopInfo(model, face, radius));
			}

		// Area per occupant if the requested count were spread evenly over all faces.
		double maxDensity = d_tris.totalWeight/numOccs;
		
		double minDensity = calcMinOccDensityNoOverlap(d_maxDiam);

		int numAttempts;
		// With overlap allowed, the spacing may shrink almost to nothing, in twice as many steps.
		if(test(options, OPT_OVERLAP))
			{
			// allow overlap:
			minDensity = 0.000001;
			numAttempts = 20;
			}
		else
			{
			numAttempts = 10;
			}
		
		if(maxDensity < minDensity)
			{
			// not enough tile space
			maxDensity = minDensity;
			}
		// Exact comparison, true after the clamp above, so only one attempt is made, at the
		// tightest packing.
		if(theUtil.eq(maxDensity, minDensity, 0.0)) // enough tile space to place agents as closely as possible
			numAttempts = 1;
		
		// Starts from a copy and is reset to that copy on every attempt, so earlier occupants in
		// d_agents are kept and each attempt adds numOccs more.
		Map<OccLocation,EgressAgent> agents = new LinkedHashMap<>(d_agents);
		// Earlier occupants plus this call's request; an attempt succeeds only when the map
		// reaches exactly this size.
		int targetCount = d_agents.size() + (int)numOccs;
		for(int m=0; m<numAttempts; ++m)
			{
			// m = 0 uses the evenly spread value and the last attempt the minimum, linearly in
			// between.
			double occDensity = (numAttempts == 1) ? maxDensity : theUtil.lerp(maxDensity, minDensity, (double)m/(numAttempts-1));
			
			// Each attempt restarts from the occupants placed before this call, discarding the
			// previous attempt's additions.
			agents.clear();
			agents.putAll(d_agents);

			populateUniformly(agents, popInfos, occDensity, targetCount, options, existingOccs);
			
			if(agents.size() == targetCount)
				break;
			}
		
		// The last attempt's result is kept even when it fell short of the target.
		d_agents = agents;
		}
	
	/**
	 * Per-face grid frame and bounds, computed once per call and reused by every spacing attempt.
	 */
	private static class FacePopulateInfo
		{
		public final Model model;
		public final Face face;
		// transform from grid space to world space
		public final Matrix4d gridToFaceXform;
		// face bounds in local coord space
		public final Rectangle2D localFaceBounds;

		public FacePopulateInfo(Model model, Face face, Matrix4d gridToFaceXform, Rectangle2D localFaceBounds)
			{
			this.model = model;
			this.face = face;
			this.gridToFaceXform = gridToFaceXform;
			this.localFaceBounds = localFaceBounds;
			}
		}
	
	/** Bound face then align grid with the longest edge.
	 */
	private static FacePopulateInfo calcFacePopInfo(Model model, Face face, double radius)
		{
		// align to longest face edge:
		double longestEdgeLen = 0;
		// The longest edge of the outer loop fixes the grid's x axis; a face without an outer
		// loop, or with only zero-length edges, keeps null and uses the plane's own frame.
		EdgeUse longestEdge = null;
		FaceLoop loop = face.outerLoop();
		if(loop != null)
			{
			for(EdgeUse eu : loop.edges)
				{
				double len = eu.edge.curve.length();
				if(len > longestEdgeLen)
					{
					longestEdgeLen = len;
					longestEdge = eu;
					}
				}
			}
		
		Matrix4d lwXform;
		
		if(longestEdge != null)
			{
			// get edge tangent:
			Vector3d x = longestEdge.getTangent(0);
			x.normalize();
			// Frame axes: x along the edge tangent at parameter 0, z the unit face normal, and y =
			// z cross x, perpendicular to both.
			Vector3d z = Util3D.normalize(face.plane.getNormal());
			// get perpendicular
			Vector3d y = Util3D.cross(z,x);

			// line midpoint:
			Point3d origin = longestEdge.curve().get(0.5);
			// offset position
			origin.sub(Util3D.scale(x,radius));
			// The origin sits one radius back along x from the edge midpoint and just over one
			// radius along y, so grid row 0 runs parallel to the edge at slightly more than one
			// radius from its line.
			origin.add(Util3D.scale(y,radius+1e-6));

			// Translation times rotation, so a grid point p maps to origin + p.x*x + p.y*y +
			// p.z*z.
			lwXform = new Matrix4d(
						1, 0, 0, origin.x,
						0, 1, 0, origin.y,
						0, 0, 1, origin.z,
						0, 0, 0, 1);
						
			// interpret x,y,z as a matrix, and multiply lwXform by it:
			Matrix4d rot = new Matrix4d(
					x.x, y.x, z.x, 0,
					x.y, y.y, z.y, 0,
					x.z, y.z, z.z, 0,
					0, 0, 0, 1);
			
			lwXform.mul(rot);
			}
		else
			{
			// face has no edges
			lwXform = Geometry.getLocalToWorldXform(face.plane);
			}
		
		Matrix4d wlXform = new Matrix4d();
		// The inverse takes face vertices into grid space, where the face's extent is measured.
		wlXform.invert(lwXform);

		AABox lbounds = new AABox();
		if(loop != null)
			{
			for(EdgeUse eu : loop.edges)
				{
				// The start vertex of every edge use in the outer loop extends the bounds.
				Point3d p = Util3D.xform(wlXform, eu.v1().loc);
				lbounds.add(p);
				}
			}
		
		// we only care about xy:
		Rectangle2D bounds = new Rectangle2D.Double(lbounds.getMinX(), lbounds.getMinY(), lbounds.getWidth(), lbounds.getDepth());
		
		return new FacePopulateInfo(model, face, lwXform, bounds);
		}

	/*
	 * Lays a staggered (hexagonal) grid over each face and collects the valid
	 * occupant locations per profile. occDensityM is the area per occupant.
	 */
	private Map<OccProfile,Deque<Pair<OccLocation,Long>>> queuePotentialUniformLocations(
			List<FacePopulateInfo> popInfos,
			double occDensityM, Set<OccProfile> allProfiles, int options,
			Predicate<EgressAgent> toIgnoreOverlap)
		{
		// With A = occDensityM, cd is the spacing within a row and ch the row height; A = 0.3118
		// gives cd = 0.6 and ch = 0.5196.
		double cd = kd * Math.sqrt(occDensityM);
		double ch = cd*kh;
		
		double xdist = cd;
		double ydist = ch;
		Map<OccProfile,List<Pair<OccLocation,Long>>> profileLocs = new LinkedIdentityHashMap<>();
		double halfXDist = 0.5*xdist;

		Point3d loc = new Point3d(); // creating outside for performance
		Rectangle2D bb;
		// store boundaries in grid space:
		// ** SHOULD BE LONG TO AVOID INTEGER OVERFLOW! **
		long beginx, beginy, endx, endy; // note: coordinates here are for the grid
		for(FacePopulateInfo popInfo : popInfos)
			{
			bb = popInfo.localFaceBounds;
			
			// Grid index range covering the bounds, widened by floor and ceil; bounds 0.1 to 2.0
			// with spacing 0.6 give columns 0 to 4, and points off the face are dropped below.
			beginx = (long)Math.floor(bb.getMinX()/xdist);
			beginy = (long)Math.floor(bb.getMinY()/ydist);
			endx = (long)Math.ceil(bb.getMaxX()/xdist);
			endy = (long)Math.ceil(bb.getMaxY()/ydist);

			if(beginx > endx || beginy > endy) // a face which doesnt face up might have a zero area bounding box
				continue;
			
			Matrix4d worldXform = popInfo.gridToFaceXform;

			for(long row = beginy; row <= endy; row++)
				{
				double xoffset = 0;
				// Java's remainder is -1 for negative odd rows, so those rows are shifted too and
				// the staggering stays regular.
				if(row % 2 != 0) // odd rows shifted:
					xoffset += halfXDist;

				double y = ydist*row;
				for(long col = beginx; col <= endx; col++)
					{
					double x = xoffset + xdist*col;
					
					loc.set(x,y,0);
					// loc is overwritten every iteration, so it is transformed to world space in
					// place.
					worldXform.transform(loc);
					
					// only check if point is on the original face, not the grid face:
					if(popInfo.model.testPointOnFace(popInfo.face, loc).outside)
						continue;

					// Every profile is tested at every grid point, so one point can be queued for
					// several profiles; later checks in addOccupant decide whether a second
					// occupant may use it.
					for(OccProfile profile : allProfiles)
						{
						// test for occupant position + orientation:
						long seed = OccProfile.newSeed();
						// The seed is stored with the location and handed to addOccupant, which
						// derives the orientation again from it.
						double angle = ((UnitDouble)profile.getDistVal(OccProfile.PROP_INIT_ORIENT, new Random(), seed)).getValue(Geometry.ANGLE_UNIT);

						OccLocation oloc = testLocation(profile, loc, angle, options, toIgnoreOverlap);
						if(oloc != null)
							{
							List<Pair<OccLocation,Long>> potLocs = profileLocs.get(profile);
							// Profiles with no valid point get no entry, so a later lookup for
							// them returns null.
							if(potLocs == null)
								{
								potLocs = new ArrayList<>();
								profileLocs.put(profile, potLocs);
								}
							potLocs.add(new Pair<>(oloc, seed));
							}
						}
					}
				}
			}
		
		// distribute potential locations per profile to queues for placement:
		Map<OccProfile,Deque<Pair<OccLocation,Long>>> queue = new IdentityHashMap<>();
		
		// randomly distribute the valid locations within teh queues:
		// this ensures contiguous ranges of accepted locations are avoided:
		Random r = new Random();
		// The unseeded Random makes the candidate order differ from run to run.
		for(Map.Entry<OccProfile, List<Pair<OccLocation,Long>>> entry : profileLocs.entrySet())
			{
			Collections.shuffle(entry.getValue(), r);
			queue.put(entry.getKey(), new ArrayDeque<>(entry.getValue()));
			}
		return queue;
		}
	
	/**
	 * Fills agents up to totalNumOccs from the grid candidates for one spacing. New occupants
	 * follow the profile and behavior samplers, while existing occupants are grouped by profile
	 * and placed group by group. Each candidate is popped once, and the loop stops at the target,
	 * when all queues are empty, or when the current profile has no queue left.
	 */
	private void populateUniformly(Map<OccLocation,EgressAgent> agents, List<FacePopulateInfo> popInfos, double occDensityM, int totalNumOccs, int options, Collection<EgressAgent> existingOccs)
		{
		Set<OccProfile> allProfiles = new LinkedIdentityHashSet<>();
		
		Map<OccProfile,Deque<EgressAgent>> profsToAgents = new LinkedHashMap<>();

		// Groups existing occupants per profile in arrival order, creating the deque on first use.
		BiConsumer<EgressAgent,OccProfile> addToMap = (EgressAgent agent, OccProfile prof) ->
			{
			Deque<EgressAgent> profAgents = profsToAgents.get(prof);
			if(profAgents == null)
				profAgents = new ArrayDeque<>();
			profAgents.add(agent);
			profsToAgents.put(prof, profAgents);
			};
		
		InfiniteUrn<OccProfile> profiles = null;
		IUrnSampler<OccProfile> profileSampler = null;
		InfiniteUrn<Behavior> behaviors = null;
		IUrnSampler<Behavior> behaviorSampler = null;
		Iterator<OccProfile> profileIt = null;
		Set<EgressAgent> toIgnoreOverlap = new LinkedHashSet<>();
		EgressAgent nextExistingOcc = null;
		OccProfile nextProf = null;

		boolean fromExisting = test(options, OPT_FROM_EXISTING);
		if(fromExisting)
			{
			final OccProfile.IsLocalProp localProp = new OccProfile.IsLocalProp<>(OccProfile.PROP_INIT_ORIENT);
			for(EgressAgent occ : existingOccs)
				{
				// When the IsLocalProp check for initial orientation is true, the occupant is
				// grouped under its own profile; otherwise it is grouped under that profile's
				// parent.
				if((Boolean)occ.getProperty(localProp))
					{
					allProfiles.add(occ.getProfile());
					addToMap.accept(occ, occ.getProfile());
					}
				else
					{
					allProfiles.add(occ.getProfile().getProfParent());
					addToMap.accept(occ, occ.getProfile().getProfParent());
					}
				}

			profileIt = allProfiles.iterator();
			// Needs at least one existing occupant; the first group's first occupant is placed
			// first.
			nextProf = profileIt.next();
			
			nextExistingOcc = profsToAgents.get(nextProf).poll();

			toIgnoreOverlap.addAll(existingOccs);
			}
		else
			{
			// Every distinct profile in the urn gets candidate locations, while the sampler
			// decides the order they are used in.
			d_profiles.getUnique(allProfiles);
			profiles = UrnUtil.makeInfinite(d_profiles);
			profileSampler = profiles.getSampler(new Random(PROFILE_SEED));

			behaviors = UrnUtil.makeInfinite(d_behaviors);
			behaviorSampler = behaviors.getSampler(new Random(BEHAVIOR_SEED));
			}
		
		Map<OccProfile, Deque<Pair<OccLocation,Long>>> profileLocs = queuePotentialUniformLocations(popInfos, occDensityM, allProfiles, options, Filters.accept(toIgnoreOverlap));

		AgentOverlapDetector tempDet = new AgentOverlapDetector(d_data);
		// Occupants kept from earlier calls are not in the model yet, so they are added here to
		// keep new occupants from overlapping them.
		agents.values().forEach(tempDet::add);
		
		// Moves to the next profile only once the current group is empty and another group exists;
		// otherwise the current profile is kept.
		BiFunction<OccProfile, Iterator<OccProfile>, OccProfile> getNextProfile = (OccProfile profile, Iterator<OccProfile> profileIterator) ->
			{ return profsToAgents.get(profile).isEmpty() && profileIterator.hasNext() ? profileIterator.next() : profile; };
			
		// Stops at the target, or when no candidate location remains for any profile.
		while(!profileLocs.isEmpty() && agents.size() < totalNumOccs)
			{
			OccProfile profile = fromExisting ? nextProf : profileSampler.getCurrentSample();
			
			Deque<Pair<OccLocation,Long>> locs = profileLocs.get(profile);

			// The current profile has no candidates left, which ends the whole pass even if other
			// profiles still have some.
			if(locs == null)
				break;

			Pair<OccLocation, Long> testLocPair = locs.pop();
			OccLocation testLoc = testLocPair.v1;
			long occSeed = testLocPair.v2;
			
			// Emptied queues are removed, so the loop condition sees when all candidates are used.
			if(locs.isEmpty())
				profileLocs.remove(profile);

			Behavior behavior = fromExisting ? nextExistingOcc.getBehavior() : behaviorSampler.getCurrentSample();
			
			// A failed candidate is simply discarded; the samplers and the existing-occupant
			// cursor stay put, so the same profile tries its next location.
			if(addOccupant(agents, tempDet, profile, behavior, testLoc, options, occSeed, nextExistingOcc, Filters.accept(toIgnoreOverlap)))
				{
				if(!fromExisting)
					{
					profileSampler.sampleNext();
					behaviorSampler.sampleNext();
					}
				else
					{
					toIgnoreOverlap.remove(nextExistingOcc);
					// get next property and next existing occ:
					nextProf = getNextProfile.apply(profile, profileIt);
					nextExistingOcc = profsToAgents.get(nextProf).poll();
					}
				}
			}
		}
	
	/**
	 * Asks the data model for an occupant location at loc with the given orientation, using the
	 * profile's shape and room filter. Returns null when no room is found, the shape overlaps
	 * walls or the room fails the filter. Unless OPT_OVERLAP is set, it also returns null when the
	 * result reports overlapping agents; bit 1 of the find options is set when overlap is allowed.
	 */
	private OccLocation testLocation(OccProfile profile, Point3d loc, double angle, int options, Predicate<EgressAgent> toIgnoreOverlap)
		{
		boolean checkExisting = !test(options, OPT_OVERLAP);
		Predicate<IEgressOccupiable> roomFilter = EgressAgent.getRoomFilter(profile);
		int foptions = 0;
		if(!checkExisting)
			foptions |= 1;

		OccLocation oloc = d_data.findValidOccLocation(profile.getProperty(OccProfile.PROP_SHAPE), loc, new UnitDouble(d_maxDiam,Geometry.LENGTH_UNIT), angle, foptions, roomFilter, toIgnoreOverlap);
		if(oloc.room == null || oloc.overlapsWalls || oloc.failsFilter)
			return null;
		if(checkExisting && oloc.isOverlappingAgents())
			return null;
		
		return oloc;
		}
	
	// return value: true if was successful (but placement may not necessarily be valid!, i.e. may overlap other pedestrians!!!)
	// return false if failed, either because placement was invalid or overlapped other pedestrians
	private boolean addOccupant(Map<OccLocation,EgressAgent> agents, AgentOverlapDetector tempDet,
			OccProfile profile, Behavior behavior, Point3d loc, int options,
			EgressAgent existingOcc,
			Predicate<EgressAgent> toIgnoreOverlap)
		{
		// A fresh seed gives this attempt its orientation; the seed is passed on, and the overload
		// below derives the angle again from it.
		long occSeed = OccProfile.newSeed();
		double angle = ((UnitDouble)profile.getDistVal(OccProfile.PROP_INIT_ORIENT, new Random(), occSeed)).getValue(Geometry.ANGLE_UNIT);

		OccLocation oloc = testLocation(profile, loc, angle, options, toIgnoreOverlap);
		if(oloc == null)
			return false;

		return addOccupant(agents, tempDet, profile, behavior, oloc, options, occSeed, existingOcc, toIgnoreOverlap);
		}
		
	private boolean addOccupant(Map<OccLocation,EgressAgent> agents, AgentOverlapDetector tempDet,
			OccProfile profile, Behavior behavior, OccLocation oloc, int options, long occSeed,
			EgressAgent existingOcc,
			Predicate<EgressAgent> toIgnoreOverlap)
		{
		double radius = d_maxDiam*0.5;

		boolean checkNew = !test(options, OPT_OVERLAP);

		double angle = ((UnitDouble)profile.getDistVal(OccProfile.PROP_INIT_ORIENT, new Random(), occSeed)).getValue(Geometry.ANGLE_UNIT);
		boolean checkAttachedPositions = true;
		// Unless overlap is allowed, the pass's detector rejects a location that overlaps
		// occupants placed so far, apart from those the predicate ignores.
		if(checkNew && !tempDet.detectOverlap(profile.getProperty(OccProfile.PROP_SHAPE), oloc.point, radius, angle, checkAttachedPositions, toIgnoreOverlap).isEmpty())
			return false;
		
		// Two occupants at an equal location key are never stored, even with overlap allowed.
		if(agents.containsKey(oloc))
			return false;

		// Existing occupants are moved rather than recreated, and only their orientation seed is
		// replaced.
		boolean fromExisting = test(options, OPT_FROM_EXISTING);
		
		// place occupant according to user settings
		EgressAgent agent = fromExisting ? existingOcc : new EgressAgent(new OccProfile(profile), behavior, occSeed);

		// Placeholder name for new occupants; finalizeData later replaces every name.
		String name = Intl.intl("Occupant");
		if(!fromExisting) // name will be generated later anyway:
			agent.setName(name);
		
		if(fromExisting)
			agent.setOrientSeed(occSeed);
		
		agent.setLocation(oloc);
		
		// Registering with the detector makes later placements in the same pass avoid this
		// occupant.
		agents.put(oloc, agent);
		tempDet.add(agent);
		
		return true;
		}

	// spawned occupants are added to a new component named newGroupName
	public static void distributeAgents(MerlinData md, Collection<EgressAgent> agents, String newGroupName)
		{
		// An empty collection creates no component and no undo entry.
		if(agents.isEmpty())
			return;
		
		EgressAgentComp comp = new EgressAgentComp(newGroupName);
		comp.addAll(agents);

		// now commit:
		Undo.insertUndoEntry_delete(md, md.agents, comp);
		// The undo entry is recorded before the component is added, and the new component then
		// becomes the selection.
		md.agents.add(comp);
		md.selection.set(comp);
		}
	
	/**
	 * Assigns behaviors by sampling the urn once per occupant in iteration order, so the same
	 * order yields the same assignment. When requested, the undo entry is taken before any
	 * property changes, so it restores the old behaviors.
	 */
	public static void distributeBehavior(MerlinData md, Collection<EgressAgent> agents, IUrn<Behavior> dval, boolean addUndoEntries)
		{
		if(addUndoEntries)
			Undo.insertUndoEntry_propRestore(md, agents, EgressAgent.BEHAVIOR);

		InfiniteUrn<Behavior> urn = UrnUtil.makeInfinite(dval);
		IUrnSampler<Behavior> sampler = urn.getSampler(new Random(BEHAVIOR_SEED));
		for(EgressAgent agent : agents)
			{
			Behavior nextVal = sampler.sampleNext();
			agent.setProperty(EgressAgent.BEHAVIOR, nextVal);
			}
		}
	
	/**
	 * Matches each occupant to a profile from a finite urn sized to the occupant count, respecting
	 * each profile's room filter. Up to 10 seeded shuffles of the occupants are tried, and the
	 * first that leaves no occupant unmatched is returned; otherwise the result is null. With
	 * allowInvalidLocs, a profile that finds no compatible occupant takes the first remaining one
	 * anyway; without it, that shuffle is abandoned.
	 */
	public static Map<EgressAgent, OccProfile> calcProfileDistribution(MerlinData md, Collection<EgressAgent> agents, IUrn<OccProfile> dval, boolean allowInvalidLocs)
		{
		Urn<OccProfile> urn = UrnUtil.makeFinite(dval, agents.size());
		
		List<OccProfile> sortedProfiles = new ArrayList<>(urn.getValues());
		// Profiles whose room filter is not the shared accept-all instance go first, so restricted
		// profiles choose while more occupants remain. The sort is stable, so other order is kept,
		// and the check compares filter references, not what they accept.
		Collections.sort(sortedProfiles, new Comparator<OccProfile>()
			{
			@Override			
			public int compare(OccProfile o1, OccProfile o2)
				{
				boolean restricted1 = EgressAgent.getRoomFilter(o1) != Filters.acceptAll(IEgressOccupiable.class);
				boolean restricted2 = EgressAgent.getRoomFilter(o2) != Filters.acceptAll(IEgressOccupiable.class);
				if(restricted1 && !restricted2) // o1 comes before o2
					return -1;
				if(!restricted1 && restricted2)
					return 1;
				return 0;
				}
			});
		
		final int numTries = 10;
		
		// Seeded, so the sequence of shuffles, and with it the result, repeats for the same
		// inputs.
		Random r = new Random(PROFILE_SEED);
		List<EgressAgent> lagents = new ArrayList<>(agents);
		
		for(int o=0; o<numTries; ++o)
			{
			Collections.shuffle(lagents, r);

			Map<EgressAgent, OccProfile> newProfileMatches = new LinkedIdentityHashMap<>();
			
			Deque<EgressAgent> remainingAgents = new ArrayDeque<>(lagents);
			for(int m=0; m<sortedProfiles.size(); m++)
				{
				final OccProfile profile = sortedProfiles.get(m);
				Predicate<IEgressOccupiable> roomFilter = EgressAgent.getRoomFilter(profile);
	
				int remAgentCount = remainingAgents.size();
				// loop over all remaining agents and find a compatible agent:
				for(int n=0; n<remAgentCount; n++)
					{
					// Each rejected occupant rotates to the back, so after remAgentCount steps the
					// deque is back in its original order unless one was taken.
					EgressAgent agent = remainingAgents.removeFirst();
					OccLocation oloc = agent.getLocInfo();

					// if room is null just put it anywhere:
					if(oloc.room == null || roomFilter.test(oloc.room))
						{
						newProfileMatches.put(agent, profile);
						break;
						}
					remainingAgents.addLast(agent);
					}
				// An unchanged size means no remaining occupant passed this profile's filter.
				if(remainingAgents.size() == remAgentCount)
					{
					// no luck
					if(allowInvalidLocs)
						{
						EgressAgent agent = remainingAgents.removeFirst();
						newProfileMatches.put(agent, profile);
						}
					else
						break;
					}
				}
			// Success only when every occupant received a profile.
			if(remainingAgents.isEmpty())
				return newProfileMatches;
			}
		return null;
		}
	
	/**
	 * Largest diameter across the distinct profiles in the urn, or null when there are none.
	 */
	public static UnitDouble getMaxDiam(IUrn<OccProfile> profDist)
		{
		Set<OccProfile> profiles = new LinkedIdentityHashSet<>();
		profDist.getUnique(profiles);
		return getMaxDiam(profiles);
		}
	
	public static UnitDouble getMaxDiam(Collection<OccProfile> profiles)
		{ return getMax(profiles, OccProfile.PROP_DIAMETER); }
	
	/**
	 * Curve-valued properties contribute their maximum, and plain values count as themselves; the
	 * largest by compareTo wins, and an empty collection yields null.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static<T> UnitDouble getMax(Collection<OccProfile> profiles, OccProfile.Prop<T> prop)
		{
		UnitDouble max = null;
		for(OccProfile prof : profiles)
			{
			UnitDouble curr = null;
			T obj = prof.getProperty(prop);
			if(obj instanceof ICurve)
				{
				ICurve curve = (ICurve)obj;
				if(curve == null)
					continue;
				curr = curve.getMax();
				}
			else if(obj instanceof UnitDouble)
				{
				curr = (UnitDouble)obj;
				}
			else
				assert false;
			
			if(max == null || curr.compareTo(max) > 0)
				max = curr;
			}
		return max;
		}
	}
