/*
 * Provides a group template: it adds sizing settings (minimum and preferred member curves, whether
 * smaller groups are allowed, per-profile data and a leader profile) to the group properties and
 * turns them into a GroupCreationDataObj through getGroupCreationData. Its PROP_TYPES joins its
 * own and the inherited props, so the routing in OccGroupObj stores both kinds in the local set. A
 * NameGenerator based on the template's name hands out names for new groups, and setName and clone
 * keep it in step. OccGroupTypeComp holds templates plus a separate "Ungrouped" template whose
 * preferred size is one.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.IPropertySet.Prop;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.NameGenerator;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.LogNormCurve;
import melvotra.util.stat.StdNormCurve;
import melvotra.util.stat.UniformCurve;
import melvotra.util.theUtil;

@SuppressWarnings({"unchecked", "rawtypes"})
public class OccGroupTypeObj extends OccGroupObj implements Serializable {
	static final long serialVersionUID = 1L;
	
	public static final Prop<ICurve>                PROP_MIN_NUMBER_OF_MEMBERS          = new Prop<ICurve>               ("OccGroupObj.MIN_NUMBER_OF_MEMBERS", new ConstantCurve(new UnitDouble(1.0,Unit.ONE)));
	public static final Prop<ICurve>                PROP_PREF_NUMBER_OF_MEMBERS         = new Prop<ICurve>               ("OccGroupObj.PREF_NUMBER_OF_MEMBERS", new ConstantCurve(new UnitDouble(2.0,Unit.ONE)));
	public static final Prop<Boolean>               PROP_ALLOW_SMALLER_GROUPS           = new Prop<Boolean>              ("OccGroupObj.ALLOW_SMALLER_GROUPS", true);
	public static final Prop<Boolean>               PROP_USE_EXACT_DIST_CALCULATION     = new Prop<Boolean>              ("OccGroupObj.USE_EXACT_DIST_CALCULATION", true);
	public static final Prop<UnitDouble>            PROP_HEIGHT_MULTIPLIER              = new Prop<UnitDouble>           ("OccGroupObj.HEIGHT_MULTIPLIER", new UnitDouble(10, Unit.ONE));
	public static final Prop<Map<OccProfile, GroupCreationDataObj>>    PROP_PROFILE_DATA       = new Prop<Map<OccProfile, GroupCreationDataObj>>  ("OccGroupObj.PROFILE_DATA", new LinkedHashMap<OccProfile, GroupCreationDataObj>());
	public static final Prop<Boolean>               PROP_SPECIFY_PROFILES               = new Prop<Boolean>              ("OccGroupObj.SPECIFY_PROFILES", false);
	public static final Prop<OccProfile>            PROP_LEADER_PROFILE                 = new Prop<OccProfile>           ("OccGroupObj.LEADER_PROFILE", null);
	
	// The static block adds the parent's props, so Object-keyed property calls route inherited
	// keys such as PROP_NAME to the local set as well.
	public static final Set<Object> PROP_TYPES = new HashSet<Object>(IPropertySet.getAllDeclaredPublicStaticProps(OccGroupTypeObj.class));
	static {
		// add parent props
		PROP_TYPES.addAll(IPropertySet.getAllDeclaredPublicStaticProps(OccGroupObj.class));
	}
	
	// Created on demand by initNewGroupNameGenerator and rebased whenever setName runs.
	private NameGenerator newGroupNameGenerator;

	public OccGroupTypeObj() {
		super();
		// Built from whatever name the object has at this point; a later setName changes its base
		// name.
		initNewGroupNameGenerator();
		setRandomColor();
	}

	public Set<Object> getPropTypes(int options) {
		if(MerlinUtil.test(options, 1)) return OccGroupTypeObj.PROP_TYPES;
		return super.getPropTypes(options);
	}
	
	
	// ///////////////////////////////
	// Group Creation
	// ///////////////////////////////
	
	public String createNewGroupName() {
		// Creates the generator first if it is still null, then registers each generated name with
		// it straight after generating it.
		initNewGroupNameGenerator();
		final String name = newGroupNameGenerator.generateName();
		newGroupNameGenerator.registerName(name);
		return name;
	}

	private void initNewGroupNameGenerator() {
		if (newGroupNameGenerator != null) return;
		// The base name is the template's current name followed by an underscore.
		newGroupNameGenerator = new NameGenerator(this.getName() + "_");
	}

	@Override
	public OccGroupTypeObj clone() {
		OccGroupTypeObj clone = (OccGroupTypeObj) super.clone(); 
		// the clone must not share the name generator
		clone.newGroupNameGenerator = null;
		// reinstantiate newGroupNameGenerator
		clone.initNewGroupNameGenerator();
		// The new generator starts from the clone's name and knows none of the names registered on
		// the original.
		return clone;
	}
	
	public GroupCreationDataObj getGroupCreationData(Random rnd) {
		// Compound mode: each profile's curves are discretized, then a preferred count and, when
		// smaller groups are allowed, a minimum count are sampled with rnd and rounded. The
		// minimum is capped at the preferred count, or equals it when smaller groups are not
		// allowed. Example: profile A samples preferred 2.4 to 2 and minimum 1.6 to 2, giving
		// minimum 2, and profile B, which disallows smaller groups, gets preferred 3 and minimum
		// 3. The totals are 5 and 5, so allowSmallerGroups is false.
		if(getProperty(PROP_SPECIFY_PROFILES)) { // create a compound group creation data object
			int prefNumberOfMembers = 0, minNumberOfMembers = 0;
			// The curves are rebuilt on every call, as discretizeCurves keeps no cache.
			Map<OccProfile, GroupCreationDataObj> map = discretizeCurves(getProperty(PROP_PROFILE_DATA));
			Map<OccProfile, Integer> profPrefCounts = new LinkedIdentityHashMap<OccProfile, Integer>();
			Map<OccProfile, Integer> profMinCounts = new LinkedIdentityHashMap<OccProfile, Integer>();
			for(OccProfile prof : map.keySet()) {
				GroupCreationDataObj data = map.get(prof);
				int prefNumOfMembers = (int) Math.round(data.prefNumberOfMembers.getValue(rnd).get(Unit.ONE));
				prefNumberOfMembers += prefNumOfMembers;
				// Per profile, the preferred value is drawn before the minimum, and the minimum is
				// drawn only when smaller groups are allowed, so the order of draws from rnd
				// follows the map's iteration order.
				int minNumOfMembers = data.allowSmallerGroups ? 
						Math.min((int) Math.round(data.minNumberOfMembers.getValue(rnd).get(Unit.ONE)), prefNumOfMembers) :
							prefNumOfMembers;
				minNumberOfMembers += minNumOfMembers;
				profPrefCounts.put(prof, prefNumOfMembers);
				profMinCounts.put(prof, minNumOfMembers);
			}
			// The totals become constant curves, and smaller groups are allowed exactly when the
			// summed minimum differs from the summed preferred count.
			GroupCreationDataObj data = new GroupCreationDataObj(
					new ConstantCurve(new UnitDouble(prefNumberOfMembers, Unit.ONE)), 
					prefNumberOfMembers != minNumberOfMembers,
					new ConstantCurve(new UnitDouble(minNumberOfMembers, Unit.ONE)));
			data.profilePrefCounts = profPrefCounts;
			data.profileMinCounts = profMinCounts;
			return data;
		}
		// Outside compound mode the stored curves are returned unsampled and not discretized, with
		// no per-profile maps.
		return new GroupCreationDataObj(getProperty(PROP_PREF_NUMBER_OF_MEMBERS), getProperty(PROP_ALLOW_SMALLER_GROUPS), getProperty(PROP_MIN_NUMBER_OF_MEMBERS));
	}
	/** Discretizes each value in the map. <b><i>No caching is performed!!!</b></i> */
	private Map<OccProfile, GroupCreationDataObj> discretizeCurves(Map<OccProfile, GroupCreationDataObj> map) {
		// A null map gives null; otherwise a new map with the same keys in iteration order is
		// built and the input is left untouched.
		if(map==null) return null;
		Map<OccProfile, GroupCreationDataObj> newMap = new LinkedHashMap<OccProfile, GroupCreationDataObj>();
		for(OccProfile prof : map.keySet()) {
			GroupCreationDataObj data = map.get(prof);
			ICurve prefNumberOfMembers = discretizeCurve(data.prefNumberOfMembers);
			ICurve minNumberOfMembers = discretizeCurve(data.minNumberOfMembers);
			GroupCreationDataObj newData = new GroupCreationDataObj(prefNumberOfMembers, data.allowSmallerGroups, minNumberOfMembers);
			newMap.put(prof, newData);
		}
		return newMap;
	}
	// Constant curves come back unchanged and null gives null. Uniform, standard normal and
	// log-normal curves are rebuilt with bounds moved to half-integers in the unit of their
	// average, keeping the average and the standard deviation.
	private static ICurve discretizeCurve(ICurve curve) {
		if(curve==null) return null;
		if(curve instanceof ConstantCurve) return curve;
		Unit unit = curve.getAvg().getUnit();
		double min = curve.getMin().get(unit);
		double max = curve.getMax().get(unit);
		// An integral minimum drops by a half (2.0 becomes 1.5), a fractional one goes to the next
		// half above its floor (2.3 becomes 2.5); the maximum always becomes its floor plus a half
		// (3.0 and 3.7 both become 3.5).
		min = min == Math.floor(min) ? min-.5 : Math.floor(min)+.5;
		max = Math.floor(max)+.5;
		UnitDouble minUD = new UnitDouble(min, unit);
		UnitDouble maxUD = new UnitDouble(max, unit);
		if(curve instanceof UniformCurve) return new UniformCurve(minUD, maxUD);
		if(curve instanceof StdNormCurve) return new StdNormCurve(minUD, maxUD, curve.getAvg(), ((StdNormCurve)curve).getStdDev());
		if(curve instanceof LogNormCurve) return new LogNormCurve(minUD, maxUD, curve.getAvg(), ((LogNormCurve)curve).getStdDev());
		// Any other curve type fails this assertion when assertions are on and yields null when
		// they are off.
		assert(false);
		return null;
	}

	// Sizing for one group: the three final fields are set by each constructor, and the
	// per-profile count maps are filled only by the compound branch of getGroupCreationData.
	public static class GroupCreationDataObj implements Serializable {
		static final long serialVersionUID = 1L;
		public final ICurve prefNumberOfMembers;
		public final boolean allowSmallerGroups;
		public final ICurve minNumberOfMembers;
		/** These fields are only used for compound group creation data */
		public Map<OccProfile, Integer> profilePrefCounts; 
		public Map<OccProfile, Integer> profileMinCounts;
		public GroupCreationDataObj(ICurve prefNumberOfMembers, boolean allowSmallerGroups, ICurve minNumberOfMembers) {
			this.prefNumberOfMembers = prefNumberOfMembers;
			this.allowSmallerGroups = allowSmallerGroups;
			this.minNumberOfMembers = minNumberOfMembers;
		}
		/** Takes the member counts from the given group template. */
		public GroupCreationDataObj(OccGroupTypeObj dataObj) {
			// The curves are taken exactly as stored on the template, without discretizing.
			prefNumberOfMembers = dataObj.getProperty(PROP_PREF_NUMBER_OF_MEMBERS);
			allowSmallerGroups = dataObj.getProperty(PROP_ALLOW_SMALLER_GROUPS);
			minNumberOfMembers = dataObj.getProperty(PROP_MIN_NUMBER_OF_MEMBERS);
			profilePrefCounts = null;
		}
		/** Creates data with zero preferred and minimum members; the profile is not used. */
		public GroupCreationDataObj(OccProfile prof) {
			prefNumberOfMembers = new ConstantCurve(new UnitDouble(0, Unit.ONE));
			allowSmallerGroups = false;
			minNumberOfMembers = new ConstantCurve(new UnitDouble(0, Unit.ONE));
			profilePrefCounts = null;
		}
	}
	
	public static class OccGroupTypeComp extends Composite<OccGroupTypeObj> {
		static final long serialVersionUID = 4200385297076337319L;
	
		/**
		 * Kept as a field rather than added as a child here; its preferred size is one, and its
		 * other settings are defaults.
		 */
		public OccGroupTypeObj NO_GROUP_TYPE;

		public OccGroupTypeComp() { this(Intl.intl("Movement Group Templates")); }
		/**
		 * Every construction path goes through here, so NO_GROUP_TYPE is set once construction
		 * finishes.
		 */
		public OccGroupTypeComp(String name) { super(name); initNoGroupType(); }
		
		public void initNoGroupType() {
			NO_GROUP_TYPE = new OccGroupTypeObj();
			NO_GROUP_TYPE.setName(Intl.intl("Ungrouped"));
			NO_GROUP_TYPE.setProperty(PROP_PREF_NUMBER_OF_MEMBERS, new ConstantCurve(new UnitDouble(1.0,Unit.ONE)));
		}
		@Override // from Composite
		public Composite<?> newGroup(String name) { return new OccGroupTypeComp(name); }
		
		@Override
		public Object getProperty(Object property) {
			// A request for PROP_NAME is answered with the container's own name; other keys go to
			// Composite.
			if(property==OccGroupTypeObj.PROP_NAME)
				return getName();
			return super.getProperty(property);
		}

		@Override
		public String getNewGroupName() { return Intl.intl("Movement Group Template Group"); }

		public void restoreFrom(OccGroupTypeComp root) {
			super.restoreFrom(root);
			// Takes the root's Ungrouped template object itself and builds a fresh one only when
			// the root has none.
			NO_GROUP_TYPE = root.NO_GROUP_TYPE;
			if(NO_GROUP_TYPE==null)
				initNoGroupType();
		}
	}

	@Override
	public void setName(String name) {
		// The generator must exist before its base name can change; new group names then use the
		// new name plus an underscore.
		initNewGroupNameGenerator();
		newGroupNameGenerator.setBaseName(name + "_");
		super.setName(name);
	}
	
	/**Returns an empty collection if this group type does not use multiple occprofiles*/
	public Set<OccProfile> getAllProfiles() {
		// Keeps, in the profile map's iteration order, each profile whose preferred-count curve
		// maximum passes theUtil.gt0.
		if(!getProperty(PROP_SPECIFY_PROFILES)) return Collections.emptySet();
		Set<OccProfile> allProfiles = new LinkedHashSet<OccProfile>();
		Map<OccProfile, GroupCreationDataObj> profileData = getProperty(PROP_PROFILE_DATA);
		for(Map.Entry<OccProfile, GroupCreationDataObj> entry : profileData.entrySet()) {
			double maxCount = entry.getValue().prefNumberOfMembers.getMax().get(Unit.ONE);
			if(theUtil.gt0(maxCount, 0))
				allProfiles.add(entry.getKey());
		}
		return allProfiles;
	}
} // end class OccGroupTypeObj
