/*
 * Models one egress-simulation occupant. It holds a name, an occupant profile, a behavior tree,
 * two random seeds and an OccLocation, which bundles a point, the containing room, the overlapping
 * agents and wall/filter flags. Distributed profile values such as shoulder width, orientation,
 * height and avatar are resolved through the profile. The initial orientation uses the orientation
 * seed and every other distributed property uses the profile seed. Setters batch their events
 * between pauseUpdates/resumeUpdates, mark topology and overlap-detector state dirty when
 * geometry-relevant data change, and fire events on named channels. The nested AgentGeom supplies
 * bounds, transformation and drag handles, which re-validate placement through
 * findValidOccLocation.
 */
package merlin.data.egress.agents;

import inferno.geom.Inter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.geom.Geometry;
import merlin.geom.Inter2D;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.units.UnitDouble;
import melvotra.util.CancelledException;
import melvotra.util.EventChannel;
import melvotra.util.Filters;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.Sets;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.theUtil;

/**
 * Representation of a single agent
 */
public class EgressAgent extends AMerlinObj implements Serializable, IEgressObj {
	/**
	 * A fixed width in metres that other code can use; the agent's own width comes from the
	 * profile's diameter distribution, not from this constant.
	 */
	public static final UnitDouble AVG_SHOULDER_WIDTH = new UnitDouble(0.4558, SI.METER);
	

	/**
	 * Kept at 1; older streams are handled by the version checks in readObject rather than by
	 * changing this value.
	 */
	static final long serialVersionUID = 1;
	public static final Object NAME = NamedMerlinObj.NAME;
	/**
	 * Property keys are matched by identity (==) in getProperty/setProperty, so callers must pass
	 * these exact objects; an equal but different String is not recognised.
	 */
	public static final Object LOC = "Agent.LOC";
	public static final Object ORIENT = "Agent.ORIENT";
	public static final Object PROFILE = "Agent.Profile";
	public static final Object BEHAVIOR = "Agent.Behavior";
	
	/* Note:  if adding any more props, make they re storable via Profile.setProperty or
	 * this will already get out of hand.
	 */
	private static final Set<Object> s_propTypes;
	static {
		// Combines every occupant-profile property type with the agent-level keys; getPropTypes
		// returns this same set whatever options it is given.
		s_propTypes = Sets.appendLHS(OccProfile.PROP_TYPES, new Object[] {
			LOC, NAME, PROFILE, BEHAVIOR, MerlinData.VISIBILITY, MerlinData.ENABLED });
	}
	
	/**
	 * May be null; toString prints it as "null".
	 */
	private String d_name;
	private OccProfile d_profile;
	private long d_profileSeed;	//used for distributions in profile
	private long d_orientSeed;	//used by agent profile for assigned init orient dist, if there is one
	/**
	 * Starts at the origin with no room, so a new agent has no connections until its topology is
	 * computed.
	 */
	private OccLocation d_location = new OccLocation(new Point3d());
	/**
	 * Top level behavior (useful for displaying both total # and # remaining).
	 */
	private Behavior d_behavior;
	/**
	 * isVisible also requires d_enabled, so a hidden flag of true can still report invisible.
	 */
	private boolean d_visible = true;
	private boolean d_enabled = true;


	/**
	 * Draws a fresh seed, so two agents built from the same profile can sample different widths,
	 * orientations and avatars.
	 */
	public EgressAgent(OccProfile prof, Behavior behavior) {
		//could also have had profile create the distribution, which created the seed
		this(prof, behavior, OccProfile.newSeed());
	}
	
	public EgressAgent(OccProfile prof, Behavior behavior, long profileSeed) {
		// The profile must already have a parent profile; this is checked only when assertions are
		// enabled.
		assert prof.getProfParent() != null;
		d_profile = prof;
		d_behavior = behavior;
		d_profileSeed = profileSeed;
		// The two seeds start equal; setOrientSeed later decouples the orientation sample from the
		// other profile samples.
		d_orientSeed = profileSeed;	//by default couple these
	}

	/**
	 * Serializable field initializers do not run on deserialization, so d_enabled is set to true
	 * before reading; a stream that lacks the field then leaves it enabled instead of false.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		d_enabled = true;
		
		in.defaultReadObject();
		
		//recover if the profile was not deserialized
		if (d_profile == null)
			d_profile = new OccProfile();
		
		// For streams older than VER_0004 the stored seed is replaced by a new one, which fixes
		// the spacing sample from then on.
		if(MerlinOIS.isPrior(in, MerlinIO.Version.VER_0004)) {
			//pre0004 didn't have spacing distribution
			d_profileSeed = OccProfile.newSeed();
		}
		// For streams older than VER_0123, orientation shares the profile seed so that reloaded
		// agents keep the orientation they sampled before.
		if(MerlinOIS.isPrior(in, MerlinIO.Version.VER_0123)) {
			//pre0123 init orient distribution was coupled with profile dist, so set seeds equal
			d_orientSeed = d_profileSeed;
		}
	}

	/**
	 * Only the location carries topology; readTopology must consume exactly what this writes, in
	 * the same order.
	 */
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		d_location.writeTopology(oos);
	}

	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_location.readTopology(ois);
	}

	@SneakyThrows
	@Override
	public EgressAgent clone() {
		EgressAgent agent = (EgressAgent)super.clone();
		agent.d_profile = d_profile.clone();
		return agent;
	}
	
	public Predicate<IEgressOccupiable> getRoomFilter() {
		return getRoomFilter(d_profile);
	}
	
	/**
	 * With no domain on the profile, every occupiable passes. Otherwise the profile's
	 * restricted-component set, read once here, is ANDed in, so later profile changes need a new
	 * filter.
	 */
	public static Predicate<IEgressOccupiable> getRoomFilter(OccProfile profile) {
		Predicate<IEgressOccupiable> filter = Filters.acceptAll(IEgressOccupiable.class);
		MerlinData md = (MerlinData)profile.getDomain();
		if(md==null) {
			return filter;
		}
		OccProfile.CompRestrictions compRestrictions = profile.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
		return Predicates.and(filter, o -> compRestrictions.isAccepted(o));
	}

	/**
	 * Pairs with restoreFrom, which copies the snapshot's fields back into this agent.
	 */
	public Object getRestoreObj() {
		//use clone() to save everything--d_profile is the big ticket item
		return this.clone();	//not copied for undo:  Behaviors
	}

	/**
	 * Events from setProfile and setLocation are held by pauseUpdates and released together with
	 * the general event at resumeUpdates. setLocation takes only the snapshot's point and keeps
	 * this agent's current room and overlap data.
	 */
	public void restoreFrom(Object obj) {
		assert(obj instanceof EgressAgent);
		EgressAgent agent = (EgressAgent)obj;
		
		pauseUpdates();
		d_name = agent.d_name;
		setProfile(agent.d_profile);
		d_behavior = agent.d_behavior;
		d_profileSeed = agent.d_profileSeed;
		d_orientSeed = agent.d_orientSeed;
		d_visible = agent.d_visible;
		d_enabled = agent.d_enabled;
		setLocation(agent.d_location);
		changedEvt();
		resumeUpdates();
	}
	
	/**
	 * True when the behavior tree contains at least one AssistOccupants node.
	 */
	public boolean getAssistanceOffered() {
		//TODO: have profile override all behavior, for now: return true, if any agent does
		return !getBehavior().flatten(AssistOccupants.class).isEmpty();
	}


	/**
	 * Agents whose vehicle shape is NONE never desire assistance. Otherwise a sampled
	 * requires-assistance flag or any WaitForAssistance node in the behavior makes the result
	 * true.
	 */
	public boolean getAssistanceDesired() {
		VehicleShape shape = getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
		if(shape==VehicleShape.NONE) {
			return false;
		}

		//TODO: should store rnd inside of agent so each agent has a separate distribution
		boolean requiresAssistance = calcDistributedProfileVal(OccProfile.PROP_REQUIRES_ASSISTANCE, new Random());
		if(requiresAssistance) {
			return true;
		}

		return !getBehavior().flatten(WaitForAssistance.class).isEmpty();
	}

	/**
	 * Replaces the whole location (point, room, overlaps, flags) with the domain's search result
	 * at the current point, sampled shoulder width and angle. It needs the agent to be in a
	 * MerlinData domain and returns true in every case that does not throw.
	 */
	public boolean updateTopo() {
		//would be nice if we could move this out of here -- code smell
		OccLocation loc=((MerlinData)getDomain()).findValidOccLocation(getProfile().getProperty(OccProfile.PROP_SHAPE), d_location.point,
				getShoulderWidth(), getAngle().getValue(Geometry.ANGLE_UNIT),
				0, getRoomFilter(), Filters.accept(this));
		d_location = loc;
		changedEvt();
		return true;
	}
	
	/**
	 * True while the agent has no room, whatever type is asked for.
	 */
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return getRoom()==null;
	}
	/**
	 * Fires only the TOPOLOGY channel; listeners on that channel decide what to recompute.
	 */
	private void markTopoDirty() { changedEvt(MerlinData.TOPOLOGY); }

	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] {IEgressOccupiable.class, EgressAgent.class};
	}

	/**
	 * The room, when present, comes first, followed by the overlapping agents; the capacity is
	 * sized for the overlaps plus that one room.
	 */
	public Collection<? extends IEgressObj> getConnections() {
		ArrayList<IEgressObj> conns = new ArrayList(d_location.getOverlappingAgents().size() + 1);
		if(d_location.room != null) {
			conns.add(d_location.room);
		}
		conns.addAll(d_location.getOverlappingAgents());
		return conns;
	}
	/**
	 * Only agent-to-agent links are recorded here; rooms enter the location through updateTopo.
	 * The event fires only when add reports that the agent was newly added.
	 */
	public void connectTo(IEgressObj obj) {
		if(obj instanceof EgressAgent) {
			if(d_location.add((EgressAgent)obj)) {
				changedEvt(MerlinData.CONNECTION);
			}
		}
	}
	/**
	 * Rooms are compared by identity. Because the room is part of the location, a new OccLocation
	 * is built with room null while the overlaps, flags and point are kept.
	 */
	public void disconnectFrom(IEgressObj obj) {
		if(obj instanceof IEgressOccupiable) {
			if(d_location.room==obj) {
				d_location = new OccLocation(null, d_location.getOverlappingAgents(), d_location.overlapsWalls, d_location.failsFilter, d_location.point);
				changedEvt(MerlinData.CONNECTION);
			}
		}else if(obj instanceof EgressAgent) {
			if(d_location.remove((EgressAgent)obj)) {
				changedEvt(MerlinData.CONNECTION);
			}
		}
	}

	/**
	 * Registers with the domain's overlap detector and hands the domain to the profile, which
	 * getRoomFilter needs for its component restrictions.
	 */
	@Override
	protected void addToDomain(MerlinData domain, IMerlinObj parent) {
		super.addToDomain(domain, parent);
		domain.agentOverlapDetector.add(this);
		d_profile.setDomain(domain);
	}
	/**
	 * Undoes addToDomain in reverse order, clearing the profile's domain before the superclass
	 * detaches the agent.
	 */
	@Override
	protected void removeFromDomain(MerlinData domain, IMerlinObj parent) {
		d_profile.setDomain(null);
		domain.agentOverlapDetector.remove(this);
		super.removeFromDomain(domain, parent);
	}

	/**
	 * For path search the agent is a single point: the test point, the projection and the shared
	 * point all return the agent's location.
	 */
	public Point3d astarGetTestPoint() {
		return d_location.point;
	}
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		return d_location.point;
	}
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return d_location.point;
	}
	/**
	 * Does nothing while the agent is outside a domain, so agents that are being built can be
	 * edited without a detector.
	 */
	private void markOverlapDirty() {
		if(getDomain()!=null) {
			((MerlinData)getDomain()).agentOverlapDetector.update(this);
		}
	}
	
	public boolean isEnabled() {
		return d_enabled;
	}
	/**
	 * Enabling also fires VISIBILITY, because isVisible depends on d_enabled.
	 */
	public void setEnabled(boolean enabled) {
		if(enabled != d_enabled) {
			d_enabled = enabled;
			changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
		}
	}
	public boolean isVisible() {
		return d_visible && d_enabled;
	}
	public void setVisible(boolean visible) {
		if(visible != d_visible) {
			d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}
	/**
	 * Fires NAME even when the name is unchanged.
	 */
	public void setName(String name) {
		d_name = name;
		changedEvt(NAME);
	}
	public String getName() {
		return d_name;
	}
	
	/**
	 * @return	shoulder width
	 */
	public UnitDouble getShoulderWidth() {
		return calcDistributedProfileVal(OccProfile.PROP_DIAMETER, new Random());
	}
	
	/**
	 * The curve's maximum, independent of either seed; it is an upper bound on any width
	 * getShoulderWidth can return.
	 */
	public UnitDouble getMaxShoulderWidth() {
		ICurve diam = d_profile.getProperty(OccProfile.PROP_DIAMETER);
		return diam.getMax();
	}
	
	/**
	 * An explicit geometric diameter in the profile takes precedence. Without one, nullAllowed
	 * chooses between null and the sampled shoulder width.
	 */
	public UnitDouble getGeomShoulderWidth(boolean nullAllowed) {
		UnitDouble geomDiameter = getProfile().getProperty(OccProfile.PROP_GEOM_DIAMETER);
		if(geomDiameter==null) {
			return nullAllowed ? null : getShoulderWidth();
		}
		return geomDiameter;
	}
	
	/**
	 *  Orientation angle
	 */
	public UnitDouble getAngle() {
		return calcDistributedProfileVal(OccProfile.PROP_INIT_ORIENT, new Random());
	}

	public UnitDouble getMaxSpeed() {
		ICurve vel = d_profile.getProperty(OccProfile.PROP_MAXVEL);
		return vel.getMax();
	}

	/**
	 * Mostly a refactoring point, for now.
	 */
	public IAvatar getAvatar() {
		// Reads d_profileSeed directly, unlike the other samplers, which go through
		// calcDistributedProfileVal.
		return d_profile.getDistVal(OccProfile.PROP_OCCMODEL, new Random(), d_profileSeed);
	}
	
	public long getProfileSeed() {
		return d_profileSeed;
	}
	
	public void newProfileSeed() {
		setProfileSeed(OccProfile.newSeed());
	}
	
	/**
	 * Equal seeds are ignored. Any new seed can change width, shape and spacing samples, so
	 * updateProps marks both topology and overlap dirty.
	 */
	public void setProfileSeed(long seed) {
		if(d_profileSeed==seed) return;
		d_profileSeed = seed;
		updateProps();
	}
	
	public long getOrientSeed() {
		return d_orientSeed;
	}

	/**
	 * Changes only the orientation sample, but it goes through the same full updateProps refresh.
	 */
	public void setOrientSeed(long seed) {
		if(d_orientSeed==seed) return;
		d_orientSeed = seed;
		updateProps();
	}

	/**
	 * Equality is checked against the whole OccLocation, yet only loc.point is used afterwards.
	 * The room and overlaps carried by loc are ignored, and the markings below flag the old ones
	 * as out of date.
	 */
	public void setLocation(OccLocation loc) {
		if(d_location.equals(loc)) {
			return;
		}
		//keep the cached room and overlap info of the current location, only the point is replaced
		d_location = new OccLocation(d_location.room, d_location.getOverlappingAgents(), d_location.overlapsWalls, d_location.failsFilter, loc.point);
		markTopoDirty();
		markOverlapDirty();
		changedEvt(LOC);
	}
	
	/**
	 * The angle is taken in Geometry.ANGLE_UNIT and compared after wrapping, so 0 and 2π count as
	 * unchanged. A change is stored as a ConstantCurve, replacing any orientation distribution
	 * with this single value.
	 */
	public void setOrient(double angle) {
		UnitDouble oldAngle = (UnitDouble)getProfileProp(OccProfile.PROP_INIT_ORIENT);
		UnitDouble newAngle = new UnitDouble(angle, Geometry.ANGLE_UNIT);
		if(!equalAngles(oldAngle, newAngle, 1e-9)) {
			setConstantProfileProp(OccProfile.PROP_INIT_ORIENT, new ConstantCurve(newAngle));
			markTopoDirty();	//edge detection is sensitive to angles so there may be topological changes
			markOverlapDirty();
			changedEvt(ORIENT);
		}
	}
	
	/**
	 * Example: -π/2 rad gives div = -0.25 and floor(div) = -1, so frac = 0.75·2π = 3π/2. An angle
	 * of 5π gives div = 2.5 and frac = π.
	 */
	private static double toCompareAngle(UnitDouble angle) {
		//gets into radians and wraps into [0, 2pi), negative angles included
		double arad = angle.get(SI.RADIAN);
		
		double div = arad / (Math.PI * 2.0);
		double frac = (div-Math.floor(div))*(Math.PI*2.0);
		
		return frac;
	}
	
	/**
	 * Both angles are wrapped into [0, 2π) before the tolerance test, so angles a whole turn apart
	 * compare equal.
	 */
	private static boolean equalAngles(UnitDouble a1, UnitDouble a2, double tol) {
		double a1r = toCompareAngle(a1);
		double a2r = toCompareAngle(a2);
		return theUtil.eq(a1r, a2r, tol);
	}
	
	public IEgressOccupiable getRoom() { return d_location.room; }
	public Point3d getLocation() { return d_location.point; }
	
	public OccLocation getLocInfo() {
		return d_location;
	}
	
	/**
	 * Builds a snapshot from the current samples. The radius is half the sampled shoulder width,
	 * and attached positions are included in the bounds.
	 */
	public IGeomNode getGeom() {
		boolean checkAttachedPositions = true;
		IGeom geom = new AgentGeom(getProfile().getProperty(OccProfile.PROP_SHAPE), d_location, getShoulderWidth().getValue(Geometry.LENGTH_UNIT)*0.5, getAngle().getValue(Geometry.ANGLE_UNIT), getRoomFilter(), checkAttachedPositions);
		return GeomNodeUtil.newNode(geom);
	}

	/**
	 * Accepts the result of a handle edit. An AgentGeom sets both point and orientation, a bare
	 * Point moves only the location, and any other geometry is ignored.
	 */
	public void setGeom(IGeomNode node) {
		IGeom geom = node.flatten().getLocalGeom();
		if(geom instanceof AgentGeom) {
			AgentGeom ag = (AgentGeom)geom;
			setLocation(ag.location);
			setOrient(ag.angle);
		}else if(geom instanceof Point) {
			setLocation(new OccLocation(((Point)geom).loc));
		}
	}
	
	/**
	 * Agents draw nothing through this path, and the three picking methods below add no results,
	 * so they are never hit by point, box or ray picking.
	 */
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return DisplayGeom.EMPTY;
	}

	public void getAll(Consumer<Object> result, IIsectFilter filter) {
		// can't select agents as points in space
		// select them in isects list only
	}

	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) {
		// can't select agents as points in space
		// select them in isects list only
	}

	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
		// TODO: tell the isects whether we are selected
	}

	public String toString() {
		return "name=" + d_name + " loc=" + getLocation();
	}
	
	public OccProfile getProfile() { return d_profile; }
	/**
	 * The new profile receives the agent's current domain before events are fired, so listeners
	 * see a profile that is already linked to the domain.
	 */
	public void setProfile(OccProfile profile) {
		d_profile = profile;
		d_profile.setDomain(getDomain());
		pauseUpdates();
		markTopoDirty();
		changedEvt(PROFILE);
		resumeUpdates();
	}
	/**
	 * Changes the parent of the existing profile object rather than replacing the profile.
	 * Inherited values can change, so topology is marked dirty.
	 */
	public void setProfileParent(OccProfile parent) {
		pauseUpdates();
		d_profile.setProfParent(parent);
		markTopoDirty();   //TODO:  revisit efficiency of marking topo dirty every time.
		changedEvt(PROFILE);
		resumeUpdates();
	}
	
	/**
	 * Hands over the legacy exit object read from old streams and clears it, so a second call
	 * returns null.
	 */
	public Object getAndClearPre9ExitObj() {
		Object exit = d_exit;
		d_exit = null;
		return exit;
	}
	/**
	 * Converts the legacy value into a set: empty when null, a one-door set for a single door,
	 * otherwise the stored set as is. The finally block clears the field on every path.
	 */
	public Set<EgressDoor> getAndClearPre17Exits() {
		try {
			if (d_exit == null) {
				return Collections.<EgressDoor>emptySet();
			} else if (d_exit instanceof EgressDoor) {
				return Sets.fromArrayIHS(new EgressDoor[] {(EgressDoor)d_exit}); 
			} else {
				return (Set<EgressDoor>)d_exit;
			}
		} finally {
			d_exit=null;
		}
	}
	/**
	 * Set only by deserializing old streams; nothing in this class writes it except the clearing
	 * getters above.
	 */
	private Object d_exit = null;
	
	public Behavior getBehavior() {
		return d_behavior;
	}
	/**
	 * Overlap and topology are both marked because behavior changes can affect them; all events
	 * are released together at resumeUpdates.
	 */
	public void setBehavior(Behavior behavior) {
		d_behavior = behavior;
		pauseUpdates();
		markOverlapDirty();
		markTopoDirty();	//todo:  move this into special agent topology marking....
		changedEvt();
		resumeUpdates();
	}
	
	public Set<Object> getPropTypes(int options) {
		return s_propTypes;
	}
	
	/**
	 * Agent-level keys are matched by identity first. Profile props go through getProfileProp, so
	 * distributed ones return this agent's sample rather than the distribution. IsLocalProp keys
	 * are answered by the profile itself, and anything else yields NOT_SUPPORTED.
	 */
	public Object getProperty(Object prop) {
		if(prop == MerlinData.VISIBILITY)
			return isVisible();
		else if(prop == MerlinData.ENABLED) {
			return isEnabled();
		}else if(prop == LOC)
			return getLocation();
		else if(prop == NAME)
			return d_name;
		else if(prop == PROFILE)
			return d_profile;
		else if(prop == BEHAVIOR) {
			return getBehavior();
		}

		else if(prop instanceof IPropertySet.Prop) {
			return getProfileProp((IPropertySet.Prop)prop);
		}
		else if(prop instanceof OccProfile.IsLocalProp) {
			//OccProfile does not inspect isProfileLocal(), nor will it honor these props, also changes to occ profile do not
			//have visibility of propChanged() so won't update overlap detector, redraw properly etc. for now we instead have to
			//bypass the implementation in occprofile and intercept the call here.
			return getProfile().getProperty(prop);
		}else if(prop == OccProfile.PROP_PROF_PARENT) {
			return getProfile().getProfParent();
		}else {
			return NOT_SUPPORTED;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public<T> void setProperty(Object prop, T value) {
		boolean wasHandled = false;
		
		if(prop == MerlinData.VISIBILITY) {
			setVisible((Boolean)value);
			wasHandled = true;
		}else if(prop == MerlinData.ENABLED) {
			setEnabled((Boolean)value);
			wasHandled = true;
		}else if(prop == NAME) {
			d_name = (String) value;
			changedEvt(prop);
			wasHandled = true;
		}else if(prop == PROFILE) {
			setProfile((OccProfile) value);
			wasHandled = true;
		}else if(prop == BEHAVIOR) {
			setBehavior((Behavior) value);
			wasHandled = true;
		}else if(prop instanceof IPropertySet.Prop) {
			setProfileProp((IPropertySet.Prop)prop, value);
			wasHandled=true;
		}else if(prop instanceof OccProfile.IsLocalProp) {
			OccProfile.IsLocalProp<?> ilp = (OccProfile.IsLocalProp) prop;
			Boolean val = (Boolean) value;
			// False removes the profile's own entry for the property. True writes the currently
			// resolved value back as the profile's own entry, which for a distributed property
			// pins this agent's sample as a constant.
			if(!val) {
				removeProfileProp(ilp.prop);
			}else{
				Object distVal = getProfileProp(ilp.prop);
				setProfileProp(ilp.prop, distVal);
			}
			wasHandled=true;
		}else if(prop == OccProfile.PROP_PROF_PARENT) {
			setProfileParent((OccProfile) value);
			wasHandled=true;
		}

		if(!wasHandled) {
			assert(false) : "Unsupported Operation: <EgressAgent>.setProperty(" + prop + ")";
		}
	}
	

	
	/**
	 * get property value
	 */
	public Object getProfileProp(IPropertySet.Prop<?> oprop) {
		if(oprop == OccProfile.PROP_SPACING) {
			OccProfile.Spacing spacing = getProfile().getProperty(OccProfile.PROP_SPACING);
			// The spacing value comes from the profile's own sampler with the profile seed; only
			// the spacing type is kept from the stored setting.
			UnitDouble val = getProfile().getSpacingVal(new Random(), getProfileSeed());
			return new OccProfile.Spacing(spacing.type, new ConstantCurve(val));
		} else if(oprop == OccProfile.PROP_SHAPE) {
			//TODO:  we are losing profile/agent handling code smell here by moving this part
			//       up here as code, we should move back to resolving as bottom level curve, then
			//       grouping.
			UnitDouble shoulderWidth = calcDistributedProfileVal(OccProfile.PROP_DIAMETER, new Random());
			UnitDouble geomShoulderWidth = getProfile().getProperty(OccProfile.PROP_GEOM_DIAMETER);   // TODO: distributed geom diamter?
			// Height is sampled with the profile seed just as the width above is, while the
			// geometric diameter and the squeeze factor are taken unsampled.
			UnitDouble height = calcDistributedProfileVal(OccProfile.PROP_HEIGHT, new Random());
			VehicleShape vehicleShape = getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
			Double minSqueezeFactor = getProfile().getProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST);
			return new OccProfile.OccShape(vehicleShape, new ConstantCurve(shoulderWidth), geomShoulderWidth, new ConstantCurve(height), minSqueezeFactor);
		} else if (oprop instanceof OccProfile.Prop && ((OccProfile.Prop)oprop).isDistributed()) {
			return calcDistributedProfileVal((OccProfile.Prop)oprop, new Random());
		} else {
			return getProfile().getProperty(oprop);			
		}
	}
	
	/**
	 * Calculates distributed profile values using the correct seed
	 */
	public <T> T calcDistributedProfileVal(OccProfile.Prop<? extends IDistributedVal<T>> oprop, Random rnd) {
		assert(oprop.isDistributed());
		long seed = ((Object)oprop == OccProfile.PROP_INIT_ORIENT) ? getOrientSeed() : getProfileSeed();
		return getProfile().getDistVal(oprop, rnd, seed);
	}

	/**
	 * Samples an arbitrary distribution through OccProfile.getDistVal, combining the caller's
	 * per-property seed with this agent's profile seed.
	 */
	public <T> T calcDistributedVal(IDistributedVal<T> dval, long propSeed, Random rnd) {
		return OccProfile.getDistVal(dval, propSeed, rnd, getProfileSeed());
	}

	/**
	 * Distributed properties get their value wrapped by newDistConstant, so a plain value such as
	 * a width replaces the whole distribution with a constant.
	 */
	public void setProfileProp(IPropertySet.Prop oprop, Object value) {
		if (oprop instanceof OccProfile.Prop && ((OccProfile.Prop)oprop).isDistributed()) {
			setDistributedProfileProp((OccProfile.Prop)oprop, value);
		} else {
			setConstantProfileProp(oprop, value);
		}
	}
	
	/**
	 * The pause/resume pair makes the profile write and the events from propChanged reach
	 * listeners together.
	 */
	private <T> void setConstantProfileProp(IPropertySet.Prop<T> oprop, T value) {
		pauseUpdates();
		getProfile().setProperty(oprop, value);
		propChanged(oprop);
		resumeUpdates();
	}
	
	public <T> void setDistributedProfileProp(OccProfile.Prop<? extends IDistributedVal<T>> oprop, T value) {
		assert(oprop.isDistributed());
		setConstantProfileProp((IPropertySet.Prop)oprop, oprop.newDistConstant(value));
	}
		
	/**
	 * After removal the property is resolved by whatever the profile does for missing entries, and
	 * the same dirty marking as a set is applied.
	 */
	public void removeProfileProp(IPropertySet.Prop<?> prop) {
		pauseUpdates();
		getProfile().remove(prop);
		propChanged(prop);
		resumeUpdates();
	}
	/**
	 * Geometric profile props invalidate topology. Only diameter and shape also move the overlap
	 * detector, since they change the agent's footprint.
	 */
	protected void propChanged(IPropertySet.Prop<?> prop) {
		if(prop instanceof OccProfile.Prop) {
			if(((OccProfile.Prop)prop).geometric)
				markTopoDirty();
		}
		if(prop == OccProfile.PROP_DIAMETER || prop == OccProfile.PROP_SHAPE) {
			markOverlapDirty();
		}
		
		changedEvt(PROFILE);
	}

	/**
	 * Marks everything a seed change can affect, without working out which samples actually
	 * changed.
	 */
	public void updateProps() {
		//brute force prop seed change handling
		markTopoDirty();
		markOverlapDirty();
		changedEvt(PROFILE);
	}


	/**
	 * An immutable snapshot of an agent's placement, used for editing. Its transform and handles
	 * return new instances instead of changing this one, and setGeom writes the result back to the
	 * agent.
	 */
	protected static class AgentGeom implements IGeom, IManipulatable {
		private final OccLocation location;
		private final double radius;
		private final Predicate<IEgressOccupiable> roomFilter;
		private final OccProfile.OccShape shape;
		private final double angle;
		private final boolean includeAttachedPositions;

		public AgentGeom(OccProfile.OccShape shape, OccLocation loc, double radius, double angle, Predicate<IEgressOccupiable> roomFilter, boolean includesAttachedPositions) {
			this.shape = shape;
			this.location = loc;
			this.radius = radius;
			this.angle = angle;
			this.roomFilter = roomFilter;
			this.includeAttachedPositions = includesAttachedPositions;
		}

		@Override
		public IGeom optimize(IPointOptimizer pointOptimizer) {
			return this;
		}

		/**
		 * Polygon shapes take the box around the vehicle outline, including attached positions
		 * when requested. Every other shape is treated as a circle whose box extends by the radius
		 * on all three axes, z included. The result is merged into the given box.
		 */
		public AABox getBoundingBox(AABox aabb) {
			Point3d loc = this.location.point;
			AABox aabox;
			switch(shape.type) {
			case POLYGON:
				Point3d[] points = includeAttachedPositions ? shape.vehicleShape.getOuterPoints(loc, angle) : shape.vehicleShape.getBodyPoints(loc, angle);
				aabox = new AABox(points);
				break;
			default: // CIRCLE
				Point3d min = new Point3d(loc.x-radius, loc.y-radius, loc.z-radius);
				Point3d max = new Point3d(loc.x+radius, loc.y+radius, loc.z+radius);
				aabox = new AABox(min, max);
			}
			aabb.add(aabox);
			return aabb;
		}

		public IDOF getDOF() {
			return IDOF.INVERTIBLE;
		}
		
		public IDOF getRetainingDOF() {
			return IDOF.INVERTIBLE;
		}
		
		/**
		 * The heading is carried through the transform as a unit +X vector rotated by angle,
		 * transformed, flattened onto XY and measured about +Z into [0, 2π). Example: angle π/2
		 * under a 90° turn about Z gives (0,1,0) → (-1,0,0), so the new angle is π. Unlike the
		 * handles, an invalid placement is returned instead of rejected.
		 */
		public IGeom transform(TransformInfo ti, int options) {
			if(ti.isIdentity()) {
				return this;
			}
			Matrix4d xform = ti.getMatrix();
			Point3d newLoc = Util3D.xform(xform, this.location.point);
			Vector3d ref = new Vector3d(1.0, 0.0, 0.0);
			Inter.rotateTuple2D(ref, angle, GeomConstants.VEC3D_ZPOS);
			xform.transform(ref);//rotate vector correctly
			double newAngle = Util3D.angle0To2PI(GeomConstants.VEC3D_XPOS, new Vector3d(ref.x, ref.y, 0), GeomConstants.VEC3D_ZPOS);
			// The placement is validated against the application-wide data, not the agent's own
			// domain, and the shape's diameter is rebuilt as twice the radius.
			OccLocation loc=MerlinApp.getApp().getData().findValidOccLocation(shape, newLoc, new UnitDouble(radius*2, Geometry.LENGTH_UNIT), newAngle, 0, roomFilter);
			return new AgentGeom(shape, loc, radius, newAngle, roomFilter, includeAttachedPositions);
		}
	
		//only composite as block; providing transparency has the same basic effect as providing access to 
		//drilldown anyway.
		public boolean isAxisAlignedBlock(TransformInfo parentXform) {return false;}
		
		@Override
		public boolean isShell() {
			return false;
		}

		/**
		 * The geometry exposes no primitives and cannot be exploded, so only its handles and
		 * bounds take part in editing.
		 */
		public int getNumPrims(int types) {
			return 0;
		}

		public boolean canExplode() {
			return false;
		}
		public Collection<IGeom> explode(Collection<IGeom> prims) {
			return prims;
		}

		public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
			// no isects
		}
		
		@Override
		public void pickBox(Object source, IIsectFilter filter, ConvexHull region, melvotra.geometry.objs.IBoxCollector isects) throws CancelledException {
			// no isects
		}

		public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
			// no prims
		}
		public void getAll(IResult<? super IPrimitive> result) {
			// no prims
		}

		/**
		 * Exactly two handles: position first, then orientation.
		 */
		public Collection<? extends IHandle> generateManipHandles() {
			List<IHandle> handles = new ArrayList<>(2);
			
			handles.add(new LocHandle(this));
			handles.add(new OrientHandle(this));
			
			return handles;
		}
		
		/**
		 * Drags the agent's point. Each successful modify replaces d_geom, and end returns the
		 * last accepted snapshot.
		 */
		protected static class LocHandle implements IHandle {
			protected AgentGeom d_geom;
			
			public LocHandle(AgentGeom geom) {
				d_geom=geom;
			}
			/**
			 * Equality ignores d_geom: any two LocHandle instances compare equal.
			 */
			public boolean equals(Object obj) {
				return obj==this || obj instanceof LocHandle;
			}
			public IGeomNode getGeom() {
				return GeomNodeUtil.newNode(new Point(d_geom.location.point));
			}
			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				// Snapping is limited to faces of occupiable objects that currently allow
				// occupants.
				IIsectFilter filter = new DefaultFilter(IEgressOccupiable.class, GeomType.FACE) {
					@Override
					public boolean acceptPickObject(Object obj) {
						return super.acceptPickObject(obj) && ((IEgressOccupiable)obj).getOccupantsAllowed();
					}
				};
				
				return new Pair(SnapMode.FILTERED_TWO_PASS, filter);
			}
			public ISnapConstraint getConstraint(Point3d handleLoc) {
				return null;
			}
			public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			}
			/**
			 * A placement without a room, one that overlaps walls or one that fails the room
			 * filter is rejected with ManipException. d_geom then keeps its previous valid value.
			 */
			public AgentGeom modify(Point3d newLoc) throws ManipException {
				OccLocation loc=MerlinApp.getApp().getData().findValidOccLocation(d_geom.shape, newLoc, new UnitDouble(d_geom.radius*2, Geometry.LENGTH_UNIT), d_geom.angle, 0, d_geom.roomFilter);

				//if it fails the filter it's invalid, the point was outside the room
				if(loc.room == null || loc.overlapsWalls || loc.failsFilter) {
					throw new ManipException();
				}
				d_geom=new AgentGeom(d_geom.shape, loc, d_geom.radius, d_geom.angle, d_geom.roomFilter, d_geom.includeAttachedPositions);
				return d_geom;
			}
			public AgentGeom end() {
				return d_geom;
			}
		}
		
		protected static class OrientHandle implements IHandle {
			private final double handleLength;
			private AgentGeom d_geom;
			
			/**
			 * For polygon shapes the length is the shortest distance from the body polygon's
			 * centroid to any of its edges. Example: a 2×2 square centred on the origin gives 1.
			 * Other shapes use the radius, and the result is clamped to at least 0.5.
			 */
			public OrientHandle(AgentGeom geom) {
				d_geom=geom;
				double handleLength;
				if(geom.shape.type==VehicleShape.ShapeType.POLYGON && geom.shape.vehicleShape!=null) {
					Point3d[] shape = geom.shape.vehicleShape.getBodyPoints();
					double minDistSq = Double.MAX_VALUE;
					Point3d centroid = Util3D.simplePolygonCentroid(shape);
					for(int m=0; m<shape.length; ++m) {
						Point3d p1=shape[m];
						Point3d p2=shape[(m+1)%shape.length];
						double distsq=Inter3D.distSqToNearestPtOnLineSeg(p1, p2, centroid);
						if(distsq < minDistSq) {
							minDistSq = distsq;
						}
					}
					handleLength = (minDistSq==Double.MAX_VALUE) ? 1 : Math.sqrt(minDistSq);
				}else{
					handleLength = geom.radius;
				}
				this.handleLength = Math.max(handleLength, 0.5);
			}
			
			/**
			 * Like LocHandle, equality ignores d_geom: any two OrientHandle instances compare
			 * equal.
			 */
			public boolean equals(Object obj) {
				return obj==this || obj instanceof OrientHandle;
			}
			/**
			 * Draws a segment of handleLength from the agent's point in the direction of the
			 * current angle.
			 */
			public IGeomNode getGeom() {
				//todo:  use queryShapeOutline() so that we are drawing the proper shape of the agent...?...
				Vector3d orient = new Vector3d(1,0,0);
				Inter.rotateTuple2D(orient, d_geom.angle, new Point3d(0,0,0));
				orient.scale(handleLength);
				orient.add(d_geom.location.point);
				Point3d orientPoint = new Point3d(orient);
				return GeomNodeUtil.newNode(new LineSeg(d_geom.location.point, orientPoint));
			}
			public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			}
			/**
			 * The new angle is measured at the agent between the +X direction and the dragged
			 * point. The point stays where it is, but the location is re-validated because a
			 * rotated shape can newly overlap walls or leave the room.
			 */
			public AgentGeom modify(Point3d newLoc) throws ManipException {
				Point3d agentLoc = d_geom.location.point;
				Point3d agentOrient = new Point3d(agentLoc);
				agentOrient.add(new Point3d(1, 0, 0));
				double newAngle = Inter2D.getAngle(agentLoc, agentOrient, newLoc);
				OccLocation loc=MerlinApp.getApp().getData().findValidOccLocation(d_geom.shape, d_geom.location.point, new UnitDouble(d_geom.radius*2, Geometry.LENGTH_UNIT), newAngle, 0, d_geom.roomFilter);
				if(loc.room == null || loc.overlapsWalls || loc.failsFilter) {
					throw new ManipException();
				}
				d_geom=new AgentGeom(d_geom.shape, loc, d_geom.radius, newAngle, d_geom.roomFilter, d_geom.includeAttachedPositions);
				return d_geom;
			}
			public Object end() {
				return d_geom;
			}
			
			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				//won't be snapping to anything, defer to the loc handle
				return new Pair(SnapMode.ANY, null);
			}
			/**
			 * Dragging is confined to the horizontal plane through the agent's point, so the
			 * handle stays at the agent's height.
			 */
			public ISnapConstraint getConstraint(Point3d handleLoc) {
				return new PlanarConstraint(new Plane3d(GeomConstants.VEC3D_ZPOS, d_geom.location.point));
			}
		}
	}
}
