/*
 * Holds the simulation-wide settings of a model, split into section objects for timing,
 * calculation mode, environment, radiation, file output, particles, miscellaneous and evacuation
 * defaults, OpenMP and wind, plus a table of custom FDS properties keyed by record type. SimParams
 * owns one instance of each section: addToDomain and removeFromDomain pass the domain down with
 * SimParams as parent, clone copies every section, and equals compares them section by section.
 * Each section reports its own edits through changedEvt, so callers change the live objects that
 * the getters return. The readObject methods bring older saved streams up to date by checking the
 * stream version, and SimParams moves the pre-113 ambient velocity and lapse rate out of
 * Environment into Wind. Wind keeps its values in a property set keyed by Prop constants, while
 * the other sections use plain fields.
 */
package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.evac.Pers;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.FractionalRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.geom.Geometry;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.units.UnitPoint3D;
import melvotra.util.AUndoableTask;
import melvotra.util.CompositeTask;
import melvotra.util.DoubleVR;
import melvotra.util.EmptyTask;
import melvotra.util.IPropertySet;
import melvotra.util.IntVR;
import melvotra.util.PropertySet;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * Parameters for the simulation.
 */
public class SimParams extends APyroObject implements ICustomFDSPropsContainer {
	/**
	 * Kept at 1 for this class and for every nested section. Older streams are told apart by the
	 * EltaBex stream version that the readObject methods check, not by this value.
	 */
	static final long serialVersionUID = 1;

	//------------
	// Properties
	//------------

	// General

	private String						d_jobTitle;

	private Time						d_time;
	private Calculations				d_calcs;
	private Environment					d_env;
	private RadiationTransport			d_radi;
	private FileOutput					d_fileOutput;
	private Particles					d_particles;
	private Misc						d_misc;
	/**
	 * Evacuation defaults held as a Pers named "globals". clearPers replaces this instance, and so
	 * does readObject for streams older than version 31.
	 */
	private @SkipDep
	Pers								d_persGlobals;
	private OpenMp						d_openMp;
	private Wind						d_wind;
	/**
	 * Maps a record type name to its custom FDS properties. The constructor and clone both build a
	 * LinkedHashMap, so getCustomFDSTypes reports the types in the order createCustomPropsMap
	 * inserted them.
	 */
	private Map<String, CustomFDSProps>	d_customProps;

	//-------------
	// Constructor
	//-------------

	public SimParams(SurfaceManager surfMgr) {
		// Starts as an empty string rather than null, so a freshly built object has a usable title
		// before setJobTitle is called.
		d_jobTitle = "";

		d_time = new Time();
		d_calcs = new Calculations();

		d_env = new Environment();

		d_radi = new RadiationTransport();

		d_fileOutput = new FileOutput();
		d_particles = new Particles();
		// Misc needs the surface manager to look up the inert surface, which it uses both as the
		// default surface and as the default evacuation surface.
		d_misc = new Misc(surfMgr);

		d_persGlobals = initPers();

		d_openMp = new OpenMp();

		d_wind = new Wind();

		// Every record type starts with CustomFDSProps.EMPTY. setCustomFDSProps only accepts keys
		// that already exist here.
		d_customProps = createCustomPropsMap();
	}

	//-----------------------
	// Custom FDS properties
	//-----------------------

	private static Map<String, CustomFDSProps> createCustomPropsMap() {
		// These eight keys are the full set of record types this container offers. A new type must
		// be added here, and also in readObject so that streams saved without it still get the
		// key.
		final Map<String, CustomFDSProps> props = new LinkedHashMap<>();
		props.put("CLIP", CustomFDSProps.EMPTY);
		props.put("COMB", CustomFDSProps.EMPTY);
		props.put("DUMP", CustomFDSProps.EMPTY);
		props.put("MISC", CustomFDSProps.EMPTY);
		props.put("PRES", CustomFDSProps.EMPTY);
		props.put("RADI", CustomFDSProps.EMPTY);
		props.put("TIME", CustomFDSProps.EMPTY);
		props.put("WIND", CustomFDSProps.EMPTY);
		return props;
	}

	@Override
	public void getCustomFDSTypes(Collection<String> types) {
		// Appends to the caller's collection without clearing it first, so keys already in the
		// collection stay there.
		types.addAll(d_customProps.keySet());
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String recordType) {
		// A record type not in the map gives null, following Map.get.
		return d_customProps.get(recordType);
	}

	@Override
	public void setCustomFDSProps(String recordType, CustomFDSProps props) {
		// The assert only runs when assertions are enabled. With them off, an unknown record type
		// is simply inserted as a new key and then listed by getCustomFDSTypes.
		assert d_customProps.containsKey(recordType);
		d_customProps.put(recordType, props);
		changedEvt();
	}

	//-----------------------
	// Domain-related things
	//-----------------------

	@Override
	protected void removeFromDomain(PyroMod domain) {
		// The superclass is detached first, then each section gets a null domain and a null
		// parent. addToDomain reverses this, section for section.
		super.removeFromDomain(domain);
		d_time.setDomain(null, null);
		d_calcs.setDomain(null, null);
		d_env.setDomain(null, null);
		d_radi.setDomain(null, null);
		d_fileOutput.setDomain(null, null);
		d_particles.setDomain(null, null);
		d_misc.setDomain(null, null);
		d_persGlobals.setDomain(null, null);
		d_openMp.setDomain(null, null);
		d_wind.setDomain(null, null);
	}

	@Override
	protected void addToDomain(PyroMod domain, IPyroObject parent) {
		// Each section is attached with SimParams as its parent, so a section's own changedEvt and
		// dependency handling run inside this domain.
		super.addToDomain(domain, parent);
		d_time.setDomain(domain, this);
		d_calcs.setDomain(domain, this);
		d_env.setDomain(domain, this);
		d_radi.setDomain(domain, this);
		d_fileOutput.setDomain(domain, this);
		d_particles.setDomain(domain, this);
		d_misc.setDomain(domain, this);
		d_persGlobals.setDomain(domain, this);
		d_openMp.setDomain(domain, this);
		d_wind.setDomain(domain, this);
	}

	//----------------------
	// Equivalence / Copies
	//----------------------

	@Override
	public boolean equals(Object obj) {
		// Equal only to another SimParams whose ten sections and custom-props map all match by
		// their own equals.
		if (obj instanceof SimParams == false) return false;
		final SimParams params = (SimParams) obj;

		return params.d_time.equals(d_time) && params.d_calcs.equals(d_calcs) &&
				params.d_env.equals(d_env) && params.d_radi.equals(d_radi) &&
				params.d_fileOutput.equals(d_fileOutput) && params.d_particles.equals(d_particles) &&
				params.d_misc.equals(d_misc) && params.d_openMp.equals(d_openMp) &&
				params.d_wind.equals(d_wind) &&
				params.d_persGlobals.equals(d_persGlobals) &&
				params.d_customProps.equals(d_customProps);
	}

	@Override
	public boolean isEquiv(Object obj) {
		// Uses exactly the same section-by-section comparison as equals.
		if (obj instanceof SimParams == false) return false;
		final SimParams params = (SimParams) obj;

		return params.d_time.equals(d_time) && params.d_calcs.equals(d_calcs) &&
				params.d_env.equals(d_env) && params.d_radi.equals(d_radi) &&
				params.d_fileOutput.equals(d_fileOutput) && params.d_particles.equals(d_particles) &&
				params.d_misc.equals(d_misc) && params.d_openMp.equals(d_openMp) &&
				params.d_wind.equals(d_wind) &&
				params.d_persGlobals.equals(d_persGlobals) &&
				params.d_customProps.equals(d_customProps);
	}

	@Override
	public Object clone() {
		// super.clone gives a shallow copy, so each section is then replaced by its own clone, and
		// the copy can be edited without reaching the original.
		final SimParams sp = (SimParams) super.clone();

		sp.d_time = (Time) d_time.clone();
		sp.d_calcs = (Calculations) d_calcs.clone();
		sp.d_env = (Environment) d_env.clone();
		sp.d_radi = (RadiationTransport) d_radi.clone();
		sp.d_fileOutput = (FileOutput) d_fileOutput.clone();
		sp.d_particles = (Particles) d_particles.clone();
		sp.d_misc = (Misc) d_misc.clone();
		sp.d_openMp = (OpenMp) d_openMp.clone();
		// Wind.clone declares Wind as its return type, so unlike the other sections no cast is
		// needed here.
		sp.d_wind = d_wind.clone();
		sp.d_persGlobals = (Pers) d_persGlobals.clone();
		// A new LinkedHashMap keeps the key order and lets the copy's entries be replaced on their
		// own. The CustomFDSProps values themselves are shared between original and copy.
		sp.d_customProps = new LinkedHashMap<>();
		sp.d_customProps.putAll(d_customProps);

		return sp;
	}

	//-----------------
	// Pers-Globals ...
	//-----------------

	private static Pers initPers() {
		// Every call makes a new Pers, so clearPers and readObject never share an instance with
		// another SimParams.
		return new Pers("globals");
	}

	public void clearPers() {
		// The field is replaced rather than reset. Any reference obtained earlier from
		// getPersGlobals keeps pointing at the old object and its values.
		d_persGlobals = initPers();
	}

	//---------------
	// Serialization
	//---------------

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Fields are read first; the version blocks below then fill in or move whatever older
		// streams did not contain, working from the oldest version up.
		in.defaultReadObject();

		// Streams before version 31 carry no global Pers, so a default one is created.
		if (EltaBexObjectInputStream.getVersion(in) < 31) d_persGlobals = initPers();

		// Streams before version 61 have no OpenMP section.
		if (EltaBexObjectInputStream.getVersion(in) < 61) d_openMp = new OpenMp();

		// A stream with no map at all gets the full default map. The checks that follow add single
		// keys to maps that were saved before those keys existed; put on a key that is already
		// present only resets its value to EMPTY.
		if (d_customProps == null) d_customProps = createCustomPropsMap();
		if (EltaBexObjectInputStream.getVersion(in) < 98) {
			d_customProps.put("PRES", CustomFDSProps.EMPTY);
		}

		// Before version 113, wind data lived in Environment. The ambient velocity and lapse rate
		// move into a new Wind, the old fields are nulled so they are neither saved again nor
		// migrated twice, and the WIND record type is added.
		if (EltaBexObjectInputStream.getVersion(in) < 113) {
			d_wind = new Wind();
			d_customProps.put("WIND", CustomFDSProps.EMPTY);

			// Move the old ambient velocity and lapse rate into the wind settings
			final UnitPoint3D ambVel = d_env.d_ambVel;
			// A zero vector counts as no wind, so Wind keeps its SPEED option and zero components.
			// For a velocity of (1, 2, 0), INITSPEEDOPT becomes UV with U0 = 1, V0 = 2 and W0 = 0
			// in the vector's units.
			if (ambVel != null && !ambVel.equals(new UnitPoint3D(0, 0, 0, SIUS.unit(8)))) {
				d_wind.set(Wind.INITSPEEDOPT, Wind.InitSpeedOptions.UV);
				d_wind.set(Wind.U0, ambVel.xu());
				d_wind.set(Wind.V0, ambVel.yu());
				d_wind.set(Wind.W0, ambVel.zu());
			}
			d_env.d_ambVel = null;

			// The old lapse rate is copied only when one was saved; otherwise LAPSE_RATE keeps its
			// Wind default.
			if (d_env.d_atmLapseRate != null) {
				d_wind.set(Wind.LAPSE_RATE, d_env.d_atmLapseRate);
				d_env.d_atmLapseRate = null;
			}
		}
		// Wind data saved by versions 113 to 115 is dropped and replaced by defaults. The WIND
		// custom-props entry read from the stream is left unchanged.
		if (EltaBexObjectInputStream.getVersion(in) >= 113 &&
				EltaBexObjectInputStream.getVersion(in) < 116) {
			// Discard wind settings saved by versions 113 to 115
			d_wind = new Wind();
		}
		// Streams before version 124 lack the COMB record type.
		if (EltaBexObjectInputStream.getVersion(in) < 124) {
			d_customProps.put("COMB", CustomFDSProps.EMPTY);
		}
		// Streams before version 129 lack the CLIP record type.
		if (EltaBexObjectInputStream.getVersion(in) < 129) {
			d_customProps.put("CLIP", CustomFDSProps.EMPTY);
		}
	}

	//---------------
	// Misc methods
	//---------------

	public String getJobTitle() {
		return d_jobTitle;
	}

	public void setJobTitle(String title) {
		d_jobTitle = title;
		changedEvt();
	}

	/**
	 * Like the other section getters, this returns the live section object and not a copy. Edits
	 * made through it fire that section's own change events.
	 */
	public Time getTime() {
		return d_time;
	}

	public Calculations getCalculations() {
		return d_calcs;
	}

	public Environment getEnvironment() {
		return d_env;
	}

	public RadiationTransport getRadiTransport() {
		return d_radi;
	}

	public FileOutput getFileOutput() {
		return d_fileOutput;
	}

	public Particles getParticles() {
		return d_particles;
	}

	public Misc getMisc() {
		return d_misc;
	}

	public Pers getPersGlobals() {
		return d_persGlobals;
	}

	public OpenMp getOpenMp() {
		return d_openMp;
	}

	public Wind getWind() {
		return d_wind;
	}

	//-----------------------------------------------------------------------------------------
	//
	// NESTED CLASSES
	//
	//-----------------------------------------------------------------------------------------

	public static class Wind extends APyroObject implements Serializable {
		/**
		 * Wind settings keep every value in one property set, read and written through the Prop
		 * constants below. Equality, copying and the default check all run over ALL_PROPS.
		 */
		static final long serialVersionUID = 1;

		// Constants
		private static final VariantProfile	FRACTION_TIME_RAMP_PROFILE	= new VariantProfile(new DefaultProfile(
																				Intl.intl("Default")), new DefRampProfile(
																				Intl.intl("Custom"), 28,
																				new DefRampProfile.Input[] {
																					DefRampProfile.Input.TIME }));
		/**
		 * Same shape as FRACTION_TIME_RAMP_PROFILE, but the custom ramp takes the z position as
		 * its input instead of time.
		 */
		private static final VariantProfile	FRACTION_Z_RAMP_PROFILE		= new VariantProfile(new DefaultProfile(
																				Intl.intl("Default")), new DefRampProfile(
																				Intl.intl("Custom"), 28,
																				new DefRampProfile.Input[] {
																					DefRampProfile.Input.ZPOS }));

		/**
		 * A default choice plus a custom ramp over time. It is built with 29 where the fraction
		 * profiles use 28.
		 */
		public static final VariantProfile		DIRECTION_RAMP_PROFILE		= new VariantProfile(new DefaultProfile(
																				Intl.intl("Default")), new DefRampProfile(
																				Intl.intl("Custom"), 29,
																				new DefRampProfile.Input[] {
																					DefRampProfile.Input.TIME }));
		/**
		 * The speed, z-speed and temperature-z profiles are not separate objects. They are aliases
		 * of the two private fraction profiles, so they share the same VariantProfile instances
		 * and defaults.
		 */
		public static final VariantProfile	SPEED_TIME_RAMP_PROFILE		= FRACTION_TIME_RAMP_PROFILE;
		public static final VariantProfile	SPEED_Z_RAMP_PROFILE		= FRACTION_Z_RAMP_PROFILE;

		public static final VariantProfile TMP0_Z_RAMP_PROFILE = FRACTION_Z_RAMP_PROFILE;

		/**
		 * Three choices: default, a constant of zero in pascals per metre, and a fractional ramp
		 * over time whose base value is that same zero. FORCEX, FORCEY and FORCEZ all start from
		 * its default.
		 */
		public static final VariantProfile FORCE_PROFILE = new VariantProfile(new DefaultProfile(
				"Default"), new ConstProfile(Intl.intl("Constant"), 92, new UnitDouble(0, SI.PASCAL
						.divide(SI.METER))), new FractionalRampProfile(Intl.intl("Custom"),
								92, new UnitDouble(0, SI.PASCAL.divide(SI.METER)), 28,
								new DefRampProfile.Input[] { DefRampProfile.Input.TIME }));

		/**
		 * SPEED describes the wind by one speed value; UV describes it by the U0, V0 and W0
		 * components. readObject picks UV when it moves a nonzero old ambient velocity into Wind.
		 */
		public static enum InitSpeedOptions {
			SPEED, UV
		}

		// Properties
		public static final IPropertySet.Prop<Variant>			DIRECTION_RAMP	= new IPropertySet.Prop<Variant>(
																						0,
																						DIRECTION_RAMP_PROFILE.getDefault());
		/**
		 * Each Prop pairs an integer id, 0 through 24 in this class with none repeated, with the
		 * value used as its default.
		 */
		public static final IPropertySet.Prop<UnitDouble>		SPEED			= new IPropertySet.Prop<>(1,
																						SIUS.newud(0.0, 8));
		public static final IPropertySet.Prop<UnitDouble>		U0				= new IPropertySet.Prop<>(2,
																						SIUS.newud(0.0, 8));
		public static final IPropertySet.Prop<UnitDouble>		V0				= new IPropertySet.Prop<>(3,
																						SIUS.newud(0.0, 8));
		public static final IPropertySet.Prop<UnitDouble>		W0				= new IPropertySet.Prop<>(4,
																						SIUS.newud(0.0, 8));
		public static final IPropertySet.Prop<Variant>			U0T				= new IPropertySet.Prop<Variant>(
																						5,
																						SPEED_TIME_RAMP_PROFILE.getDefault());
		public static final IPropertySet.Prop<Variant>			V0T				= new IPropertySet.Prop<Variant>(
																						6,
																						SPEED_TIME_RAMP_PROFILE.getDefault());
		public static final IPropertySet.Prop<Variant>			W0T				= new IPropertySet.Prop<Variant>(
																						7,
																						SPEED_TIME_RAMP_PROFILE.getDefault());
		public static final IPropertySet.Prop<Variant>			SPEED_RAMP		= new IPropertySet.Prop<Variant>(
																						8,
																						SPEED_TIME_RAMP_PROFILE.getDefault());
		public static final IPropertySet.Prop<Variant>			U0Z				= new IPropertySet.Prop<Variant>(
																						9,
																						SPEED_Z_RAMP_PROFILE.getDefault());
		public static final IPropertySet.Prop<Variant>			V0Z				= new IPropertySet.Prop<Variant>(
																						10,
																						SPEED_Z_RAMP_PROFILE.getDefault());
		public static final IPropertySet.Prop<Variant>			W0Z				= new IPropertySet.Prop<Variant>(
																						11,
																						SPEED_Z_RAMP_PROFILE.getDefault());
		public static final IPropertySet.Prop<UnitDouble>		ZREF			= new IPropertySet.Prop<>(12,
																						new UnitDouble(2.0, SI.METER));
		public static final IPropertySet.Prop<UnitDouble>		Z0				= new IPropertySet.Prop<>(13,
																						new UnitDouble(0.03, SI.METER));
		public static final IPropertySet.Prop<UnitDouble>		L				= new IPropertySet.Prop<>(14,
																						new UnitDouble(0.0, SI.METER));
		/**
		 * THETASTAR and USTAR have null defaults. set compares values with Objects.equals, so a
		 * null stored value is handled there without a null check.
		 */
		public static final IPropertySet.Prop<UnitDouble>		THETASTAR		= new IPropertySet.Prop<>(15,
																						null);
		public static final IPropertySet.Prop<UnitDouble>		USTAR			= new IPropertySet.Prop<>(16,
																						null);
		public static final IPropertySet.Prop<Variant> FORCEX = new IPropertySet.Prop<Variant>(
				17, FORCE_PROFILE.getDefault());
		public static final IPropertySet.Prop<Variant> FORCEY = new IPropertySet.Prop<Variant>(
				18, FORCE_PROFILE.getDefault());
		public static final IPropertySet.Prop<Variant> FORCEZ = new IPropertySet.Prop<Variant>(
				19, FORCE_PROFILE.getDefault());

		public static final IPropertySet.Prop<InitSpeedOptions> INITSPEEDOPT = new IPropertySet.Prop<>(
				20, InitSpeedOptions.SPEED);
		public static final IPropertySet.Prop<UnitDouble> LAPSE_RATE = new IPropertySet.Prop<>(21,
				SIUS.newud(0.0, 5));
		public static final IPropertySet.Prop<Variant> TMP0Z_RAMP = new IPropertySet.Prop<Variant>(
				22, TMP0_Z_RAMP_PROFILE.getDefault());
		public static final IPropertySet.Prop<UnitDouble> GROUND_LEVEL = new IPropertySet.Prop<>(23,
				SIUS.newud(0, 0));
		/**
		 * Direction starts at 270 degrees. It is stored as a UnitDouble in degrees, unlike the
		 * SI-based defaults around it.
		 */
		public static final IPropertySet.Prop<UnitDouble> DIRECTION = new IPropertySet.Prop<>(24,
				new UnitDouble(270.0, NonSI.DEGREE_ANGLE));

		/**
		 * Built by collecting the public static Prop fields of Wind. Java runs static initializers
		 * in textual order, so this line must stay after every Prop declaration; a Prop declared
		 * below it would still be null when the list is built.
		 */
		public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet
				.getAllDeclaredPublicStaticProps(Wind.class);

		/**
		 * The set that holds all wind values. readObject recreates it when a stream supplies none,
		 * and clone swaps in a fresh one.
		 */
		private IPropertySet d_props = new PropertySet();

		//---------------
		// Serialization
		//---------------

		private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
				// A stream without a saved property set would otherwise leave d_props null, and
				// every get and set would then fail.
				in.defaultReadObject();
				if (d_props == null) d_props = new PropertySet();
			}

		//----------------------
		// Equivalence / Copies
		//----------------------

		@Override
		public Wind clone() {
			// super.clone would share d_props with the original, so the copy gets its own empty
			// set, and copyVals then merges this object's values into it over ALL_PROPS.
			final Wind wind = (Wind) super.clone();
			wind.d_props = new PropertySet();
			wind.copyVals(this);
			return wind;
		}

		@Override
		public boolean equals(Object obj) {
			// Uses an exact class match instead of instanceof, so a subclass instance never equals
			// a plain Wind. Only the props listed in ALL_PROPS are compared.
			if (obj == this) return true;
			if (obj == null) return false;
			if (!obj.getClass().equals(getClass())) return false;
			final Wind wind = (Wind) obj;
			return d_props.compare(wind.d_props, ALL_PROPS);
		}

		/**
		 * Copies all the values from the specified Wind object into this one.
		 * @param wind the wind
		 */
		public void copyVals(Wind wind) {
			// Works only over ALL_PROPS. A value stored under a Prop that is not a public static
			// field of Wind is not carried across.
			d_props.merge(wind.d_props, ALL_PROPS);
		}

		//-----------
		// Accessors
		//-----------

		public <T> void set(IPropertySet.Prop<T> prop, T value) {
			// Stores the value and fires changedEvt only when it differs by Objects.equals.
			// Setting SPEED to a value equal to the current one therefore fires no event, and two
			// nulls also count as equal.
			if (!Objects.equals(d_props.get(prop), value)) {
				d_props.set(prop, value);
				changedEvt();
			}
		}

		/**
		 * Stores the value and fires changedEvt even when it equals the current value.
		 */
		public <T> void setNoCheck(IPropertySet.Prop<T> prop, T value) {
			d_props.set(prop, value);
			changedEvt();
		}

		public <T> T get(IPropertySet.Prop<T> prop) {
			return d_props.get(prop);
		}

		//-----
		// Etc
		//-----

		@Override
		public boolean isEquiv(Object obj) {
			// Identity only, unlike equals, which compares values.
			return obj == this;
		}
		public boolean isDefault() {
			// An empty PropertySet is the reference point, so this is true when every prop in
			// ALL_PROPS compares equal to what a new set gives.
			return d_props.compare(new PropertySet(), ALL_PROPS);
		}
	}

	/**
	 * General settings.
	 */

	public static class Time extends APyroObject implements Serializable {
		static final long serialVersionUID = 1;
		/**
		 * The time step range is measured in the SIUS time unit; WALL_INC_RANGE is an integer
		 * range starting at 1.
		 */
		public static final UnitDoubleVR TIME_STEP_RANGE = UnitDoubleVR.above(0.0, SIUS.getInstance()
				.getTimeUnit(), false);
		public static final IntVR WALL_INC_RANGE = IntVR.above(1, true);

		private UnitDouble			d_startTime;
		private UnitDouble			d_stopTime;
		// null => FDS chooses time increment
		private UnitDouble			d_dt					= null;
		/**
		 * Kept only so that old streams still deserialize. readObject clears it for versions
		 * before 86.
		 */
		@Deprecated
		private UnitDouble			d_dtHvac				= null;
		private int								d_wallIncrement;

		private boolean							d_lockTimeStep;
		private boolean							d_restrictTimeStep;

		private Map<String, Object>	d_evacProps;

		/**
		 * Defaults: start at 0 s, stop at 10 s, time steps not locked but restricted, a wall
		 * increment of 2, and the default evacuation timing map. d_dt keeps its null initializer.
		 */
		public Time() {
			d_startTime = new UnitDouble(0.0, SI.SECOND);
			d_stopTime = new UnitDouble(10.0, SI.SECOND);
			d_lockTimeStep = false;
			d_restrictTimeStep = true;
			d_wallIncrement = 2;
			d_evacProps = initEvacProps();
		}

		@Override
		public Object clone() {
			// The evacuation map is copied into a new HashMap, so puts on the clone do not reach
			// the original. The values in it and the UnitDouble fields are shared.
			final Time clone = (Time) super.clone();
			clone.d_evacProps = new HashMap<String, Object>(d_evacProps);
			return clone;
		}

		/**
		 * Returns a newly allocated map with the default values for evac timing properties.
		 * @return New default map.
		 */
		public static Map<String, Object> initEvacProps() {
			// Returns a new map on each call, so callers may change it without affecting other
			// Time objects. It holds two keys: a 0.01 s flow-field step and a 0.05 s steady-state
			// step.
			final Map<String, Object> evacProps = new HashMap<String, Object>();
			evacProps.put("EVAC_DT_FLOWFIELD", new UnitDouble(0.01, SI.SECOND));
			evacProps.put("EVAC_DT_STEADY_STATE", new UnitDouble(0.05, SI.SECOND));
			return evacProps;
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			// Version checks run only for EltaBex streams; a plain ObjectInputStream leaves the
			// fields exactly as they were read.
			if (in instanceof EltaBexObjectInputStream) {
				// Streams before version 31 lack the restriction flag and the evacuation timing
				// map, so both are set to their constructor defaults.
				if (((EltaBexObjectInputStream) in).getVersion() < 31) {
					d_restrictTimeStep = true;
					d_evacProps = initEvacProps();
				}
			}
			if (in instanceof EltaBexObjectInputStream) {
				// Any HVAC time step in a stream before version 86 is thrown away.
				if (((EltaBexObjectInputStream) in).getVersion() < 86) {
					d_dtHvac = null;
				}
			}
		}

		// Lock/restrict time steps
		public void setTimeStepLocks(boolean lock, boolean restrict) {
			// Both flags change together and fire a single change event.
			d_lockTimeStep = lock;
			d_restrictTimeStep = restrict;
			changedEvt();
		}

		// Whether time steps are locked
		public boolean lockTimeSteps() {
			return d_lockTimeStep;
		}

		public boolean restrictTimeSteps() {
			return d_restrictTimeStep;
		}

		// Wall style increment
		public int getWallIncrement() {
			return d_wallIncrement;
		}

		public void setWallIncrement(int wallIncrement) {
			d_wallIncrement = wallIncrement;
			changedEvt();
		}

		// Start Time
		public UnitDouble getStartTime() {
			return d_startTime;
		}

		public void setStartTime(UnitDouble startTime) {
			d_startTime = startTime;
			changedEvt();
		}

		// Stop Time
		public UnitDouble getStopTime() {
			return d_stopTime;
		}

		public void setStopTime(UnitDouble stopTime) {
			d_stopTime = stopTime;
			changedEvt();
		}

		// Initial time increment
		public UnitDouble getInitTimeStep() {
			return d_dt;
		}

		public void setInitTimeStep(UnitDouble timeStep) {
			d_dt = timeStep;
			changedEvt();
		}

		// HVAC time step
		@Deprecated
		public UnitDouble getHvacTimeStep() {
			return d_dtHvac;
		}

		@Deprecated
		public void setHvacTimeStep(UnitDouble timeStep) {
			d_dtHvac = timeStep;
			changedEvt();
		}

		// Evac timing properties
		public void setEvacProps(Map<String, Object> props) {
			// Stores the caller's map itself, not a copy, so later changes the caller makes to
			// that map show through here. No change event fires.
			d_evacProps = props;
		}

		public void setEvacProp(String key, Object prop) {
			// Compares by reference, so a different but equal object, such as a second UnitDouble
			// of 0.01 s, is still put in the map and fires an event. Storing the very same
			// instance again fires nothing.
			if (d_evacProps.get(key) != prop) {
				d_evacProps.put(key, prop);
				changedEvt();
			}
		}

		public Object getEvacProp(String key) {
			return d_evacProps.get(key);
		}

		public Map<String, Object> getEvacProps() {
			return d_evacProps;
		}

		@Override
		public boolean isEquiv(Object obj) {
			return this == obj;
		}
	}

	/**
	 * Fire settings.
	 */

	public static class Calculations extends APyroObject implements Serializable {

		static final long serialVersionUID = 1;

		public static enum SimulationMode {
			/**
			 * Arguments follow the constructor order: names, baroclinic, cflVelNorm, checkVN,
			 * constSpecHeatRatio, maxPressureIter, projection. This is not the order the fields
			 * are declared in. SVLES, for example, has baroclinic false, clfVelNorm 3, checkVN
			 * false, constSpecHeatRatio true, 3 pressure iterations and projection false.
			 */
			DNS("DNS", Intl.intl("Direct Numerical"), true, 1, true, false, 10, true), LES(
				"LES", Intl.intl("Large-Eddy"), true, 2, true, false, 10, true), VLES("VLES",
				Intl.intl("Very Large-Eddy"), true, 0, true, false, 10, false), SVLES("SVLES",
				Intl.intl("Simple Very Large-Eddy"), false, 3, false, true, 3, false);

			public final String simpleName;
			public final String detailName;
			public final boolean baroclinic;
			public final int clfVelNorm;
			public final boolean checkVN;
			public final boolean constSpecHeatRatio;
			public final boolean projection;
			public final int maxPressureIter;

			private SimulationMode(String simpleName, String detailName, boolean baroclinic,
				int cflVelNorm, boolean checkVN,
				boolean constSpecHeatRatio, int maxPressureIter, boolean projection) {
				this.simpleName = simpleName;
				this.detailName = detailName;
				this.baroclinic = baroclinic;
				this.clfVelNorm = cflVelNorm;
				this.checkVN = checkVN;
				this.constSpecHeatRatio = constSpecHeatRatio;
				this.maxPressureIter = maxPressureIter;
				this.projection = projection;
			}

			public String getDisplayName() {
				// The format pattern itself goes through Intl.intl. With an untranslated pattern,
				// LES displays as "Large-Eddy (LES)".
				return String.format(Intl.intl("%s (%s)"), detailName, simpleName);
			}
		}

		public static enum BaroclinicState {
			AUTO(Intl.intl("AUTO")), TRUE(Intl.intl("TRUE")), FALSE(Intl.intl("FALSE"));

			public final String displayName;

			private BaroclinicState(String displayName) {
				this.displayName = displayName;
			}

			/**
			 * TRUE and FALSE override the mode. AUTO falls back to the mode's baroclinic flag, so
			 * AUTO gives true with LES and false with SVLES.
			 */
			public boolean getFDSRepresentation(SimulationMode mode) {
				if (this.equals(TRUE)) return true;
				if (this.equals(FALSE)) return false;
				return mode.baroclinic;
			}
		}

		/**
		 * All three dimensionless numbers accept any double; no range is imposed on them here.
		 */
		public static final DoubleVR SC_RANGE = DoubleVR.UNBOUNDED;
		public static final DoubleVR PR_RANGE = DoubleVR.UNBOUNDED;
		public static final DoubleVR CSMAG_RANGE = DoubleVR.UNBOUNDED;

		private SimulationMode d_simMode;
		private BaroclinicState d_baroclinic;
		// range
		private double								d_cflMin;
		private double								d_cflMax;

		private double d_vnMin;
		private double d_vnMax;


		// Smagorinsky turbulence constant
		private double								d_csmag;
		// Non-dimensional Prandtl number
		private double								d_prandtlNum;
		// Non-dimensional Schmidt number
		private double								d_schmidtNum;
		// Non-dimensional fraction of gas initially unmixed
		private double d_initUnmixedFraction;

		@Deprecated
		private boolean d_calcDNS;
		@Deprecated
		private boolean d_correctBaroclinicTorque;


		/**
		 * New objects start in VLES mode with AUTO baroclinic handling and CFL and VN ranges of
		 * 0.8 to 1.0. The deprecated flags are set so that they match the state that readObject's
		 * migration maps to the same mode.
		 */
		public Calculations() {
			d_simMode = SimulationMode.VLES;
			d_baroclinic = BaroclinicState.AUTO;
			d_cflMin = 0.8;
			d_cflMax = 1.0;
			d_vnMin = 0.8;
			d_vnMax = 1.0;
			d_csmag = 0.2;
			d_prandtlNum = 0.5;
			d_schmidtNum = 0.5;
			d_initUnmixedFraction = 1;
			d_calcDNS = false;
			d_correctBaroclinicTorque = true;
		}

		@Override
		public Object clone() {
			return super.clone();
		}



		@Deprecated
		public boolean calcDNS() {
			return d_calcDNS;
		}

		@Deprecated
		public void setCalcDNS(boolean calcDNS) {
			d_calcDNS = calcDNS;
			changedEvt();
		}

		public SimulationMode getSimMode() {
			return d_simMode;
		}

		public void setSimMode(SimulationMode mode) {
			d_simMode = mode;
		}

		/**
		 * Returns a new two-element array of {min, max} on each call, so writing to it does not
		 * change the stored range.
		 */
		public double[] getCflRange() {
			return new double[] { d_cflMin, d_cflMax };
		}

		public void setCflRange(double cflMin, double cflMax) {
			d_cflMin = cflMin;
			d_cflMax = cflMax;
			changedEvt();
		}

		public BaroclinicState getBaroclinicState() {
			return d_baroclinic;
		}

		public void setBaroclinicState(BaroclinicState baroclinic) {
			d_baroclinic = baroclinic;
			changedEvt();
		}

		@Deprecated
		public boolean isCorrectBaroclinicTorque() {
			return d_correctBaroclinicTorque;
		}

		@Deprecated
		public void setCorrectBaroclinicTorque(boolean correctBaroclinicTorque) {
			d_correctBaroclinicTorque = correctBaroclinicTorque;
			changedEvt();
		}

		public double getCsmag() {
			return d_csmag;
		}

		public void setCsmag(double csmag) {
			d_csmag = csmag;
			changedEvt();
		}

		public double getPrandtlNum() {
			return d_prandtlNum;
		}

		public void setPrandtlNum(double prandtlNum) {
			d_prandtlNum = prandtlNum;
			changedEvt();
		}

		public double getSchmidtNum() {
			return d_schmidtNum;
		}

		public void setSchmidtNum(double schmidtNum) {
			d_schmidtNum = schmidtNum;
			changedEvt();
		}

		public double getInitUnmixedFraction() {
			return d_initUnmixedFraction;
		}

		public void setInitUnmixedFraction(double initUnmixedFraction) {
			d_initUnmixedFraction = initUnmixedFraction;
			changedEvt();
		}

		public double[] getVnRange() {
			return new double[] { d_vnMin, d_vnMax };
		}

		public void setVnRange(double vnMin, double vnMax) {
			d_vnMin = vnMin;
			d_vnMax = vnMax;
			changedEvt();
		}

		//---------------
		// Serialization
		//---------------

		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
			// Only EltaBex streams carry a version. A plain ObjectInputStream returns here with
			// the fields exactly as they were read.
			stream.defaultReadObject();

			if (!(stream instanceof EltaBexObjectInputStream)) return;
			final EltaBexObjectInputStream ps = (EltaBexObjectInputStream) stream;

			if (ps.getVersion() < 55) {
				// Streams before version 55 lack this fraction, so it is set to the constructor
				// default of 1.
				d_initUnmixedFraction = 1;
			}

			if (ps.getVersion() < 123) {
				// Migrate the Sim Mode and Baroclinic State from the old
				// settings.
				if (d_calcDNS) {
					// The mode and baroclinic state are derived from the deprecated flags. calcDNS
					// true gives DNS with AUTO. Otherwise the mode is VLES, and
					// correctBaroclinicTorque picks AUTO when true or FALSE when false. So false
					// and false gives VLES with FALSE.
					d_simMode = SimulationMode.DNS;
					d_baroclinic = BaroclinicState.AUTO;
				} else {
					d_simMode = SimulationMode.VLES;
					if (d_correctBaroclinicTorque) {
						d_baroclinic = BaroclinicState.AUTO;
					} else {
						d_baroclinic = BaroclinicState.FALSE;
					}
				}
			}
		}

		//-----
		// Etc
		//-----

		@Override
		public boolean isEquiv(Object obj) {
			return this == obj;
		}
	}

	/**
	 * Environment
	 */

	public static class Environment extends APyroObject implements Serializable {
		static final long serialVersionUID = 1;
		/**
		 * Relative humidity must lie between 0 and 100 percent. Pressure and temperature ranges
		 * start at zero pascals and zero kelvin.
		 */
		public static final UnitDoubleVR RELATIVE_HUMIDITY_RANGE = UnitDoubleVR
				.between(0, 100, NonSI.PERCENT, true, true);
		public static final UnitDoubleVR AMBIENT_PRESSURE_RANGE = UnitDoubleVR.above(0.0, SI.PASCAL,
				true);
		public static final UnitDoubleVR TEMPERATURE_RANGE = UnitDoubleVR.above(0.0, SI.KELVIN,
				true);

		// Variants
		public static final VariantProfile GRAVX_PROFILE = newGravProfile(0.0);
		public static final VariantProfile GRAVY_PROFILE = newGravProfile(0.0);
		public static final VariantProfile GRAVZ_PROFILE = newGravProfile(-9.81);

		/**
		 * Ambient temperature
		 */
		private UnitDouble d_ambTemp;
		/**
		 * Ambient pressure
		 */
		private UnitDouble d_ambPressure;
		/**
		 * Ambient Oxygen fraction.
		 */
		private UnitDouble d_ambMFO2;
		/**
		 * Ambient carbon dioxide fraction.
		 */
		private UnitDouble d_ambMFCO2;
		/**
		 * Kept only so that pre-113 streams can be read. SimParams.readObject moves its value into
		 * Wind.LAPSE_RATE and then sets it to null.
		 */
		@Deprecated
		private UnitDouble							d_atmLapseRate;
		/**
		 * Stored as a bare number in percent. getRelHumidity wraps it in a new UnitDouble on each
		 * call, and setRelHumidity converts its argument to percent before storing.
		 */
		private double											d_relHumidity;
		/**
		 * Ground level elevation
		 */
		private UnitDouble							d_groundLevel;
		/**
		 * Maximum visibility.
		 */
		private UnitDouble							d_maxVis;
		/**
		 * Visibility factor.
		 */
		private double d_visFactor;
		private Variant d_gravityX;
		private Variant d_gravityY;
		private Variant d_gravityZ;
		/**
		 * Kept only so that pre-113 streams can be read. SimParams.readObject moves it into the
		 * Wind components and then sets it to null.
		 */
		@Deprecated
		private UnitPoint3D d_ambVel;

		public Environment() {
			final SIUS si = SIUS.getInstance();
			// Defaults: 20 in the SIUS temperature unit, 101325 Pa, O2 and CO2 mass fractions of
			// 0.232378 and 0.000595, 40 percent humidity, ground at 0 m, 30 length units of
			// visibility, and a visibility factor of 3.
			d_ambTemp = new UnitDouble(20, si.getTempUnit());
			d_ambPressure = new UnitDouble(101325.0, SI.PASCAL);
			d_ambMFO2 = new UnitDouble(0.232378, si.getMassFractionUnit());
			d_ambMFCO2 = new UnitDouble(0.000595, si.getMassFractionUnit());
			d_relHumidity = 40; // %
			d_groundLevel = new UnitDouble(0.0, SI.METER);
			d_maxVis = new UnitDouble(30, si.getLengthUnit());
			d_visFactor = 3.0;

			d_gravityX = GRAVX_PROFILE.getDefault();
			d_gravityY = GRAVY_PROFILE.getDefault();
			d_gravityZ = GRAVZ_PROFILE.getDefault();
		}

		/**
		 * Offers two choices: a constant starting at initVal, or a table-driven ramp that takes
		 * time and x position as inputs. The constant choice is the one new objects receive as the
		 * profile default.
		 */
		private static VariantProfile newGravProfile(double initVal) {
			return new VariantProfile(new ConstProfile(Intl.intl("Constant"), 6, SIUS.newud(initVal,
					6)), new DefRampProfile(Intl.intl("From Table"), 6,
							new DefRampProfile.Input[] { DefRampProfile.Input.TIME,
								DefRampProfile.Input.XPOS }));
		}

		//----------------------
		// Equivalence / Copies
		//----------------------

		@Override
		public Object clone() {
			// A shallow copy. The clone shares the UnitDouble and Variant instances, and the
			// setters replace these references rather than change the objects.
			return super.clone();
		}

		//--------------------
		// Accessor functions
		//--------------------

		public UnitDouble getRelHumidity() {
			return new UnitDouble(d_relHumidity, NonSI.PERCENT);
		}

		public void setRelHumidity(UnitDouble relHumidity) {
			// Any percent-convertible unit is accepted. A value given as 40 percent is stored as
			// 40.
			d_relHumidity = relHumidity.get(NonSI.PERCENT);
			changedEvt();
		}

		public void setGravityAccel(Variant xVar, Variant yVar, Variant zVar) {
			d_gravityX = xVar;
			d_gravityY = yVar;
			d_gravityZ = zVar;
			changedEvt();
		}

		public Variant getGravityX() {
			return d_gravityX;
		}

		public Variant getGravityY() {
			return d_gravityY;
		}

		public Variant getGravityZ() {
			return d_gravityZ;
		}

		public UnitDouble getAmbPressure() {
			return d_ambPressure;
		}

		public void setAmbPressure(UnitDouble ambPressure) {
			d_ambPressure = ambPressure;
			changedEvt();
		}

		public UnitDouble getAmbTemp() {
			return d_ambTemp;
		}

		public void setAmbTemp(UnitDouble ambTemp) {
			d_ambTemp = ambTemp;
			changedEvt();
		}

		public UnitDouble getGroundLevel() {
			return d_groundLevel;
		}

		public void setGroundLevel(UnitDouble groundLevel) {
			d_groundLevel = groundLevel;
			changedEvt();
		}

		public UnitDouble getAmbMFO2() {
			return d_ambMFO2;
		}

		public void setAmbMFO2(UnitDouble ambMFO2) {
			d_ambMFO2 = ambMFO2;
		}

		public UnitDouble getAmbMFCO2() {
			return d_ambMFCO2;
		}

		public void setAmbMFCO2(UnitDouble ambMFCO2) {
			d_ambMFCO2 = ambMFCO2;
		}

		public UnitDouble getMaxVisibility() {
			return d_maxVis;
		}

		public void setMaxVisibility(UnitDouble maxVis) {
			d_maxVis = maxVis;
		}

		public double getVisibilityFactor() {
			return d_visFactor;
		}

		public void setVisibilityFactor(double visFactor) {
			d_visFactor = visFactor;
		}

		//-----
		// Etc
		//-----

		@Override
		public boolean isEquiv(Object obj) {
			return this == obj;
		}
	}

	/**
	 * Radiation transport settings.
	 */

	public static class RadiationTransport extends APyroObject implements Serializable {
		/**
		 * Ranges below: angle counts from 0, time-step and angle increments from 1, and radiative
		 * fraction between 0 and 1 inclusive.
		 */
		static final long serialVersionUID = 1;
		public static final UnitDoubleVR TEMPERATURE_RANGE = UnitDoubleVR.above(0.0, SI.KELVIN,
				true);
		public static final IntVR ANGLE_NUM_RANGE = IntVR.above(0, true);
		public static final IntVR TIME_STEP_RANGE = IntVR.above(1, true);
		public static final IntVR ANGLE_INCREMENT_RANGE = IntVR.above(1, true);
		public static final DoubleVR RADIATIVE_FRACTION_RANGE = DoubleVR.between(0, 1.0, true, true);

		/**
		 * Whether radiation is on or off.
		 */
		private boolean d_radiationOn;
		private int d_angleIncrement;
		private UnitDouble d_constAbsorptionCoef;
		private int d_numPolarAngles;
		private int d_numSolidAngles;
		private UnitDouble d_radCalcPathLen;
		private double d_radiativeLossFraction;

		private UnitDouble							d_assumedRadSourceTemp;
		/**
		 * Number of iterations before time step change.
		 */
		private int								d_timeStepInc;
		private boolean d_nonGrayGasAssumption;

		/**
		 * Constructor
		 */
		public RadiationTransport() {
			// Defaults: radiation on, angle increment 5, zero absorption coefficient, 15 polar and
			// 100 solid angles, a 0.1 m path length, a 0.35 loss fraction, a 900 °C source
			// temperature and a time-step increment of 3.
			d_radiationOn = true;
			d_angleIncrement = 5;
			d_constAbsorptionCoef = new UnitDouble(0, SI.METER.pow(-1));
			d_numPolarAngles = 15;
			d_numSolidAngles = 100;
			d_radCalcPathLen = new UnitDouble(0.1, SI.METER);
			d_radiativeLossFraction = 0.35;
			d_assumedRadSourceTemp = new UnitDouble(900, SI.CELSIUS);
			d_timeStepInc = 3;
			d_nonGrayGasAssumption = false;
		}

		//----------------------
		// Equivalence / Copies
		//----------------------

		@Override
		public Object clone() {
			return super.clone();
		}

		@Override
		public boolean isEquiv(Object obj) {
			// Compares each field by value, except the deprecated radiative loss fraction, which
			// is left out of the comparison.
			if (obj instanceof RadiationTransport == false) return false;
			final RadiationTransport radi = (RadiationTransport) obj;

			return d_radiationOn == radi.d_radiationOn &&
					d_angleIncrement == radi.d_angleIncrement &&
					d_constAbsorptionCoef.equals(radi.d_constAbsorptionCoef) &&
					d_numPolarAngles == radi.d_numPolarAngles &&
					d_numSolidAngles == radi.d_numSolidAngles &&
					theUtil.equal(d_radCalcPathLen, radi.d_radCalcPathLen) &&
					theUtil.equal(d_assumedRadSourceTemp, radi.d_assumedRadSourceTemp) &&
					d_timeStepInc == radi.d_timeStepInc &&
					d_nonGrayGasAssumption == radi.d_nonGrayGasAssumption;
		}

		@Override
		public boolean equals(Object obj) {
			// Uses exactly the same field comparison as isEquiv.
			if (obj instanceof RadiationTransport == false) return false;
			final RadiationTransport radi = (RadiationTransport) obj;

			return d_radiationOn == radi.d_radiationOn &&
					d_angleIncrement == radi.d_angleIncrement &&
					d_constAbsorptionCoef.equals(radi.d_constAbsorptionCoef) &&
					d_numPolarAngles == radi.d_numPolarAngles &&
					d_numSolidAngles == radi.d_numSolidAngles &&
					theUtil.equal(d_radCalcPathLen, radi.d_radCalcPathLen) &&
					theUtil.equal(d_assumedRadSourceTemp, radi.d_assumedRadSourceTemp) &&
					d_timeStepInc == radi.d_timeStepInc &&
					d_nonGrayGasAssumption == radi.d_nonGrayGasAssumption;
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();

			// A stream without a path length gets the constructor default of 0.1 m.
			if (d_radCalcPathLen == null) d_radCalcPathLen = new UnitDouble(0.1, SI.METER);
		}

		//--------------------
		// Accessor functions
		//--------------------

		/**
		 * Returns whether radiation is being calculated.
		 * @return is on
		 */
		public boolean isRadiationOn() {
			return d_radiationOn;
		}

		/**
		 * Sets whether radiation is being calculated.
		 * @param radiationOn true = on, false = off
		 */
		public void setRadiationOn(boolean radiationOn) {
			d_radiationOn = radiationOn;
			changedEvt();
		}

		public int getAngleIncrement() {
			return d_angleIncrement;
		}

		public void setAngleIncrement(int angleIncrement) {
			d_angleIncrement = angleIncrement;
			changedEvt();
		}

		public UnitDouble getConstAbsorptionCoef() {
			return d_constAbsorptionCoef;
		}

		public void setConstAbsorptionCoef(UnitDouble constAbsorptionCoef) {
			d_constAbsorptionCoef = constAbsorptionCoef;
			changedEvt();
		}

		public int getNumPolarAngles() {
			return d_numPolarAngles;
		}

		public void setNumPolarAngles(int numPolarAngles) {
			d_numPolarAngles = numPolarAngles;
			changedEvt();
		}

		public int getNumSolidAngles() {
			return d_numSolidAngles;
		}

		public void setNumSolidAngles(int numSolidAngles) {
			d_numSolidAngles = numSolidAngles;
			changedEvt();
		}

		public UnitDouble getRadCalcPathLen() {
			return d_radCalcPathLen;
		}

		public void setRadCalcPathLen(UnitDouble radCalcPathLen) {
			d_radCalcPathLen = radCalcPathLen;
			changedEvt();
		}

		/**
		 * Returns the radiation fraction lost.
		 * @return rad lost
		 */
		@Deprecated
		public double getRadiativeLossFraction() {
			return d_radiativeLossFraction;
		}

		/**
		 * Sets the radiation fraction lost.
		 * @param radiativeLossFraction the new fraction
		 */
		@Deprecated
		public void setRadiativeLossFraction(double radiativeLossFraction) {
			d_radiativeLossFraction = radiativeLossFraction;
			changedEvt();
		}

		public UnitDouble getAssumedRadSourceTemp() {
			return d_assumedRadSourceTemp;
		}

		public void setAssumedRadSourceTemp(UnitDouble assumedRadSourceTemp) {
			d_assumedRadSourceTemp = assumedRadSourceTemp;
			changedEvt();
		}

		public int getTimeStepInc() {
			return d_timeStepInc;
		}

		public void setTimeStepInc(int timeStepInc) {
			d_timeStepInc = timeStepInc;
			changedEvt();
		}

		public boolean isNonGrayGasAssumption() {
			return d_nonGrayGasAssumption;
		}

		public void setNonGrayGasAssumption(boolean nonGrayGasAssumption) {
			d_nonGrayGasAssumption = nonGrayGasAssumption;
			changedEvt();
		}

	}

	/**
	 * File output parameters.
	 */

	public static class FileOutput extends APyroObject implements Serializable, IDirectDependent {
		static final long serialVersionUID = 1;
		/**
		 * Output intervals start at zero in the SIUS time unit, and the frame count starts at 1.
		 */
		public static final UnitDoubleVR TIME_RANGE_FILE_OUT = UnitDoubleVR.above(0,
				SIUS.getInstance().getTimeUnit(), true);
		public static final IntVR NUM_FRAMES_RANGE = IntVR.above(1, true);

		private boolean d_suppressDiagnostics = false;
		private boolean d_limitCSVColumns = false;
		// null = no output / disabled
		private UnitDouble							d_dtBoundaryFile			= null;
		// null = no output / disabled
		private UnitDouble							d_dtDeviceFiles				= null;
		// null = no output / disabled
		private UnitDouble							d_dtHeatReleaseRateFiles	= null;
		// null = no output / disabled
		private UnitDouble							d_dtIsofFiles				= null;
		// null = no output / disabled
		private UnitDouble							d_dtParticleFiles			= null;
		/**
		 * A null profile dump interval is the constructor default.
		 */
		private UnitDouble							d_dtProfileDumpInterval		= null;
		/**
		 * A 300 s restart interval and a 0.25 s 3D slice interval are set by field initializers,
		 * so they apply before the constructor body runs.
		 */
		private UnitDouble							d_dtRestartFile				= new UnitDouble(300.0, SI.SECOND);
		// null = no output / disabled
		private UnitDouble							d_dtSliceFiles				= null;
		private UnitDouble							d_dtSlice3dFiles			= new UnitDouble(
																						0.25, SI.SECOND);

		/**
		 * Number of frames to dump.
		 */
		private int								d_numOutputFrames;
		private boolean					d_visualize3dSmoke;
		private IQuantity						d_smokeQuantity = null;
		/**
		 * A legacy smoke species, kept only for convertPre28SpecToQuantity.
		 */
		private ExSpec							d_smokeSpec;
		private boolean					d_writeSpeciesMassFile;

		// null = no output / disabled
		/**
		 * Time in seconds between output of mass tally files.
		 */
		private UnitDouble							d_dtMassFiles				= null;
		private UnitDouble							d_dtPlot3dFile				= null;

		/**
		 * Constructor
		 */
		public FileOutput() {
			// Defaults: 1000 output frames, 3D smoke shown, no smoke quantity and no species mass
			// file.
			d_dtProfileDumpInterval = null;
			d_numOutputFrames = 1000;
			d_visualize3dSmoke = true;
			d_smokeQuantity = null;
			d_writeSpeciesMassFile = false;
		}

		// Equivalence / Copies

		@Override
		public Object clone() {
			return super.clone();
		}

		// Accessor functions

		public boolean isSuppressDiagnostics() {
			return d_suppressDiagnostics;
		}

		public void setSuppressDiagnostics(boolean suppress) {
			d_suppressDiagnostics = suppress;
			changedEvt();
		}

		public boolean isLimitCSVColumns() {
			return d_limitCSVColumns;
		}

		public void setLimitCSVColumns(boolean limitCSVColumns) {
			d_limitCSVColumns = limitCSVColumns;
			changedEvt();
		}

		public UnitDouble getDtBoundaryFile() {
			return d_dtBoundaryFile;
		}

		public void setDtBoundaryFile(UnitDouble dtBoundaryFile) {
			d_dtBoundaryFile = dtBoundaryFile;
			changedEvt();
		}

		public UnitDouble getDtDeviceFiles() {
			return d_dtDeviceFiles;
		}

		public void setDtDeviceFiles(UnitDouble dtDeviceFiles) {
			d_dtDeviceFiles = dtDeviceFiles;
			changedEvt();
		}

		public UnitDouble getDtHeatReleaseRateFiles() {
			return d_dtHeatReleaseRateFiles;
		}

		public void setDtHeatReleaseRateFiles(UnitDouble dtHeatReleaseRateFiles) {
			d_dtHeatReleaseRateFiles = dtHeatReleaseRateFiles;
			changedEvt();
		}

		public UnitDouble getDtIsofFiles() {
			return d_dtIsofFiles;
		}

		public void setDtIsofFiles(UnitDouble dtIsofFiles) {
			d_dtIsofFiles = dtIsofFiles;
			changedEvt();
		}

		public UnitDouble getDtParticleFiles() {
			return d_dtParticleFiles;
		}

		public void setDtParticleFiles(UnitDouble dtParticleFiles) {
			d_dtParticleFiles = dtParticleFiles;
			changedEvt();
		}

		public UnitDouble getDtRestartFile() {
			return d_dtRestartFile;
		}

		public void setDtRestartFile(UnitDouble dtRestartFile) {
			d_dtRestartFile = dtRestartFile;
			changedEvt();
		}

		public UnitDouble getDtSliceFiles() {
			return d_dtSliceFiles;
		}

		public void setDtSliceFiles(UnitDouble dtSliceFiles) {
			d_dtSliceFiles = dtSliceFiles;
			changedEvt();
		}

		public UnitDouble getDtSlice3dFiles() {
			return d_dtSlice3dFiles;
		}

		public void setDtSlice3dFiles(UnitDouble dtSlice3dFiles) {
			d_dtSlice3dFiles = dtSlice3dFiles;
			changedEvt();
		}

		public UnitDouble getDtMassFiles() {
			return d_dtMassFiles;
		}

		public void setDtMassFiles(UnitDouble dtMassFiles) {
			d_dtMassFiles = dtMassFiles;
			changedEvt();
		}

		public UnitDouble getDtPlot3dFile() {
			return d_dtPlot3dFile;
		}

		public void setDtPlot3dFile(UnitDouble dtPlot3dFile) {
			d_dtPlot3dFile = dtPlot3dFile;
			changedEvt();
		}

		public UnitDouble getDtProfileDumpInterval() {
			return d_dtProfileDumpInterval;
		}

		public void setDtProfileDumpInterval(UnitDouble dtProfileDumpInterval) {
			d_dtProfileDumpInterval = dtProfileDumpInterval;
			changedEvt();
		}

		public int getNumOutputFrames() {
			return d_numOutputFrames;
		}

		public void setNumOutputFrames(int numOutputFrames) {
			d_numOutputFrames = numOutputFrames;
			changedEvt();
		}

		public boolean isVisualize3dSmoke() {
			return d_visualize3dSmoke;
		}

		public void setVisualize3dSmoke(boolean visualize3dSmoke) {
			d_visualize3dSmoke = visualize3dSmoke;
			changedEvt();
		}

		public IQuantity getSmokeQuantity() {
			return d_smokeQuantity;
		}

		public void setSmokeQuantity(IQuantity msr) {
			d_smokeQuantity = msr;
			changedEvt();
		}

		/**
		 * A quantity is valid as smoke only if QuantityUtil reports it as a species mass fraction.
		 */
		public static boolean isValidSmokeQuantity(Quantity msr) {
			return QuantityUtil.isSpecMassFraction(msr);
		}

		/**
		 * Wraps isValidSmokeQuantity in a Predicate so that lists of quantities can be filtered
		 * with the same rule.
		 */
		public static Predicate<Quantity> getSmokeQuantityFilter() {
			return new Predicate<Quantity>() {
				@Override
				public boolean test(Quantity o) {
					return isValidSmokeQuantity(o);
				}
			};
		}

		public void convertPre28SpecToQuantity() {
			// Builds a species mass fraction quantity from the legacy species and then clears the
			// species, so a second call finds nothing to convert.
			if (d_smokeSpec != null) {
				d_smokeQuantity = Quantity.SPEC_MASS_FRACTION.create(d_smokeSpec);
				d_smokeSpec = null;
			}
		}

		public boolean isWriteSpeciesMassFile() {
			return d_writeSpeciesMassFile;
		}

		public void setWriteSpeciesMassFile(boolean writeSpeciesMassFile) {
			d_writeSpeciesMassFile = writeSpeciesMassFile;
			changedEvt();
		}

		//----------------
		// Domain-changes
		//----------------

		@Override
		public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
			// Builds a replacer bound to the current domain, which filters the candidate set for
			// the current smoke quantity.
			final SmokeQuantReplacer repl = new SmokeQuantReplacer(getDomain());
			repl.removeInvalidReplacements(old, objs, d_smokeQuantity);
		}

		@Override
		public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
			final SmokeQuantReplacer repl = new SmokeQuantReplacer(getDomain());
			// The replacer decides whether old refers to the smoke quantity and, if it does,
			// builds the task that swaps it.
			return repl.taskReplaceDep(old, replacement, d_smokeQuantity);
		}

		@Override
		public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
			// Nothing to do
			return EmptyTask.INSTANCE;
		}

		@Override
		public void takeDepSnapshot(DepList deps) {
			// A WEAK link: the smoke quantity is recorded as a dependency, but with WEAK strength
			// rather than REQUIRED.
			QuantityUtil.takeDepSnapshot(deps, DLink.WEAK, d_smokeQuantity);
		}

		/**
		 * A non-static inner class, so the task it builds calls setSmokeQuantity on the enclosing
		 * FileOutput.
		 */
		private class SmokeQuantReplacer extends QuantityReplacer {
			public SmokeQuantReplacer(PyroMod domain) {
				super(domain);
			}

			@Override
			protected boolean canReplaceQuant(IQuantity old, IQuantity repl) {
				// A replacement is accepted only when its underlying Quantity passes the same
				// smoke test as direct input.
				return isValidSmokeQuantity(repl.get());
			}

			@Override
			protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
				// The task holds the old and new quantities. It applies each one through
				// setSmokeQuantity, so every value the task applies fires a change event.
				return new AReplaceRefTask<IQuantity>(oldMsr, newMsr) {
					@Override
					protected void set(IQuantity obj) {
						setSmokeQuantity(obj);
					}
				};
			}
		}

		//---------------
		// Serialization
		//---------------

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			if (in instanceof EltaBexObjectInputStream) {
				// Streams before version 86 do not hold this flag, so diagnostics stay
				// unsuppressed.
				if (((EltaBexObjectInputStream) in).getVersion() < 86) {
					d_suppressDiagnostics = false;
				}
			}
		}

		//-----
		// Etc
		//-----

		@Override
		public boolean isEquiv(Object obj) {
			return this == obj;
		}
	}

	public static class Particles extends APyroObject implements Serializable {
		static final long serialVersionUID = 1;
		/**
		 * The per-mesh particle limit must be above 0; the false argument differs from the
		 * inclusive ranges used elsewhere.
		 */
		public static final IntVR MAX_PARTICLES_PER_MESH = IntVR.above(0, false);

		/**
		 * Defaults set by field initializers: porous floor on, underside droplets off, and at most
		 * 500000 particles per mesh.
		 */
		private boolean d_porousFloor = true;
		private boolean d_allowUndersideDroplets = false;
		/* Max # droplets per mesh */
		private int									d_maxParticlesPerMesh = 500000;

		//----------------------
		// Equivalence / Copies
		//----------------------

		@Override
		public Object clone() {
			return super.clone();
		}

		//--------------------
		// Accessor functions
		//--------------------

		public boolean isPourousFloor() {
			return d_porousFloor;
		}

		public void setPourousFloor(boolean pourousFloor) {
			d_porousFloor = pourousFloor;
			changedEvt();
		}

		public boolean getAllowUndersideDroplets() {
			return d_allowUndersideDroplets;
		}

		public void setAllowUndersideDroplets(boolean allowUndersideDroplets) {
			d_allowUndersideDroplets = allowUndersideDroplets;
			changedEvt();
		}

		public int getMaxParticlesPerMesh() {
			return d_maxParticlesPerMesh;
		}

		public void setMaxParticlesPerMesh(int maxParticlesPerMesh) {
			d_maxParticlesPerMesh = maxParticlesPerMesh;
			changedEvt();
		}

		//-----
		// Etc
		//-----

		@Override
		public boolean isEquiv(Object obj) {
			return this == obj;
		}
	}

	/**
	 * Misc.
	 */

	public static class Misc extends APyroObject implements IDirectDependent, Serializable {
		static final long serialVersionUID = 1;

		/**
		 * A three-way setting: AUTO, TRUE or FALSE, each with a display name.
		 */
		public static enum SUPPRESSION {
			AUTO(Intl.intl("Auto")), TRUE(Intl.intl("True")), FALSE(Intl.intl("False"));

			public final String dispName;

			private SUPPRESSION(String dispName) {
				this.dispName = dispName;
			}
		}

		/**
		 * Default surface
		 */
		private Surface								d_surfDefault;
		/**
		 * Texture map origin
		 */
		private UnitPoint3D							d_textureOrigin;
		private SUPPRESSION d_suppression;
		private boolean d_predictCOProd;
		private Map<String, Object> d_evacProps;

		/**
		 * Transient, so the flag is not saved. After deserialization it is false, because the
		 * initializer does not run for deserialized objects.
		 */
		private transient boolean	d_resume	= false;

		private boolean				d_forceMixFrac;

		/**
		 * Constructor
		 */
		public Misc(SurfaceManager surfMgr) {
			// The default surface and the evacuation default surface both come from the manager's
			// inert surface. The texture origin starts at Geometry.UP3D_ZERO.
			d_surfDefault = surfMgr.get(PredefSurf.INERT);
			d_textureOrigin = Geometry.UP3D_ZERO;
			d_suppression = SUPPRESSION.AUTO;
			d_predictCOProd = false;
			initEvacProps(surfMgr);
		}

		@Override
		public Object clone() {
			// The evacuation map is copied so that setEvacProp on the clone leaves the original
			// unchanged. Surfaces and other values are shared.
			final Misc clone = (Misc) super.clone();
			clone.d_evacProps = new HashMap<String, Object>(d_evacProps);
			return clone;
		}

		/**
		 * Resets d_evacProps to the default evacuation settings.
		 * @param surfMgr surface manager providing the default evacuation surface
		 */
		public void initEvacProps(SurfaceManager surfMgr) {
			// Replaces the whole map rather than resetting its entries. Defaults: MC mode off, 50
			// pressure iterations, 50 time iterations, and the inert surface as the evacuation
			// default.
			d_evacProps = new HashMap<String, Object>();
			d_evacProps.put("EVACUATION_MC_MODE", false);
			d_evacProps.put("EVAC_PRESSURE_ITERATIONS", 50);
			d_evacProps.put("EVAC_TIME_ITERATIONS", 50);
			d_evacProps.put("EVAC_SURF_DEFAULT", surfMgr.get(PredefSurf.INERT));
		}

		/**
		 * Sets whether FDS should be resumed.
		 * @param val the resume value
		 */
		public void setResume(boolean val) {
			d_resume = val;
		}

		/**
		 * Gets/clears FDS halted state.
		 * @return d_resume setting
		 */
		public boolean getAndClearResume() {
			// Reads and resets the flag in one call, so a resume request is consumed once. After
			// setResume(true), the first call returns true and the next returns false.
			final boolean resume = d_resume;
			d_resume = false;
			return resume;
		}

		//----------------
		// Domain-changes
		//----------------

		@Override
		public void takeDepSnapshot(DepList deps) {
			// The default surface is a REQUIRED dependency and the evacuation surface a WEAK one.
			// The cast assumes that EVAC_SURF_DEFAULT holds a Surface.
			final Surface evacSurf = (Surface) getEvacProp("EVAC_SURF_DEFAULT");
			deps.add(DLink.REQUIRED, d_surfDefault);
			deps.add(DLink.WEAK, evacSurf);
		}

		@Override
		public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
			// Either surface may be the one being replaced. Each match gives its own task: t1
			// swaps the default surface, and t2 sets the evacuation surface on run and restores
			// old on undo.
			final Task t1 = old == getSurfDefault() ? taskSetSurfDefault((Surface) replacement) : null;
			final Task t2 = old == getEvacProp("EVAC_SURF_DEFAULT") ? new AUndoableTask() {
				@Override
				public void run() {
					setEvacProp("EVAC_SURF_DEFAULT", replacement);
				}

				@Override
				public void undo() {
					setEvacProp("EVAC_SURF_DEFAULT", old);
				}
			} : null;

			// When old is both the default and the evacuation surface, the two tasks are combined
			// into one CompositeTask on the domain, so they run and undo together. With one match
			// that task is returned; with none, EmptyTask.
			if (t1 != null && t2 != null) {
				final CompositeTask<PyroMod> t = new CompositeTask<>(getDomain());
				t.addTask(t1);
				t.addTask(t2);
				return t;
			}
			if (t1 != null) return t1;
			else if (t2 != null) return t2;
			else return EmptyTask.INSTANCE;
		}

		@Override
		public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
			return EmptyTask.INSTANCE; // We don't change when other objects do.
		}

		public boolean predictCOProd() {
			return d_predictCOProd;
		}

		//--------------------
		// Accessor functions
		//--------------------

		/**
		 * Returns the default surface.
		 * @return surface
		 */
		public Surface getSurfDefault() {
			return d_surfDefault;
		}

		/**
		 * Sets the default surface
		 * @param surfDefault surface to use
		 */
		public void setSurfDefault(Surface surfDefault) {
			d_surfDefault = surfDefault;
			changedEvt();
		}

		public SUPPRESSION getSuppression() {
			return d_suppression;
		}

		public void setSuppression(SUPPRESSION suppress) {
			d_suppression = suppress;
			changedEvt();
		}

		/**
		 * Returns the origin of texture space for surfaces in the problem.
		 * @return texture origin
		 */
		public UnitPoint3D getTextureOrigin() {
			return d_textureOrigin;
		}

		/**
		 * Sets the origin of texture space for surfaces in the problem.
		 * @param textureOrigin texture origin
		 */
		public void setTextureOrigin(UnitPoint3D textureOrigin) {
			d_textureOrigin = textureOrigin;
			changedEvt();
		}

		/**
		 * Sets an evacuation property
		 * @param key name of property
		 * @param value value of property
		 */
		public void setEvacProp(String key, Object value) {
			// Compares by reference, so only storing the same instance again is skipped. An equal
			// but distinct value still replaces the entry and fires an event.
			if (d_evacProps.get(key) != value) {
				d_evacProps.put(key, value);
				changedEvt();
			}
		}

		/**
		 * Gets an evacuation property
		 * @param key name of property
		 * @return value of property
		 */
		public Object getEvacProp(String key) {
			return d_evacProps.get(key);
		}

		//--------------------
		// Special constraints
		//--------------------

		@Override
		public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
			// Only surfaces can replace this one
			Util.keepIfNullOr(objs, Surface.class);
		}

		//--------
		// Tasks
		//--------

		public Task taskSetSurfDefault(Surface surfDefault) {
			// The old surface is captured when the task is created, not when it runs. Both
			// directions go through setSurfDefault, so each applied value fires a change event.
			return new AReplaceRefTask<Surface>(d_surfDefault, surfDefault) {
				@Override
				protected void set(Surface obj) {
					setSurfDefault(obj);
				}
			};
		}

		//---------------
		// Serialization
		//---------------

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();

			// Streams before version 118 do not hold a suppression setting, so it is set to AUTO.
			if (EltaBexObjectInputStream.getVersion(in) < 118) {
				d_suppression = SUPPRESSION.AUTO;
			}
		}

		//-----
		// Etc
		//-----

		@Override
		public boolean isEquiv(Object obj) {
			return this == obj;
		}
	}

	public static class OpenMp extends APyroObject implements Serializable {
		static final long serialVersionUID = 1;

		/**
		 * Starts true through its initializer. The MPI and stack size flags are set to true in the
		 * constructor.
		 */
		private boolean								d_ompNumThreadsFlag			= true;
		private String								d_ompNumThreads;
		private boolean								d_ompNumThreadsMPIFlag;
		private String								d_ompNumThreadsMPI;
		private boolean								d_ompStacksizeFlag;
		private String								d_ompStacksize;

		public OpenMp() {
			// The thread count defaults to half the available processors, capped at 4 and rounded
			// down by integer division. So 8 processors give "4", 6 give "3", 16 give "4", and a
			// single processor gives "0".
			final int nprocs = Runtime.getRuntime().availableProcessors();
			final int ompDefault = Math.min(nprocs / 2, 4);
			d_ompNumThreads = Integer.toString(ompDefault);
			d_ompNumThreadsMPIFlag = true;
			d_ompNumThreadsMPI = "1";
			d_ompStacksizeFlag = true;
			d_ompStacksize = "16M";
		}

		// Serialization

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			// Streams saved without an MPI thread count get the constructor default of "1".
			if (d_ompNumThreadsMPI == null) d_ompNumThreadsMPI = "1";
		}

		// Accessors

		public boolean getOmpNumThreadsFlag() {
			return d_ompNumThreadsFlag;
		}

		public void setOmpNumThreadsFlag(boolean flag) {
			d_ompNumThreadsFlag = flag;
			changedEvt();
		}

		public String getOmpNumThreads() {
			return d_ompNumThreads;
		}

		/**
		 * Thread counts and stack size are kept as strings as given, with no parsing or range
		 * check here.
		 */
		public void setOmpNumThreads(String value) {
			d_ompNumThreads = value;
			changedEvt();
		}

		public boolean getOmpNumThreadsMPIFlag() {
			return d_ompNumThreadsMPIFlag;
		}

		public void setOmpNumThreadsMPIFlag(boolean flag) {
			d_ompNumThreadsMPIFlag = flag;
			changedEvt();
		}

		public String getOmpNumThreadsMPI() {
			return d_ompNumThreadsMPI;
		}

		public void setOmpNumThreadsMPI(String value) {
			d_ompNumThreadsMPI = value;
			changedEvt();
		}

		public boolean getOmpStacksizeFlag() {
			return d_ompStacksizeFlag;
		}

		public void setOmpStacksizeFlag(boolean flag) {
			d_ompStacksizeFlag = flag;
			changedEvt();
		}

		public String getOmpStacksize() {
			return d_ompStacksize;
		}

		public void setOmpStacksize(String value) {
			d_ompStacksize = value;
			changedEvt();
		}

		// Misc

		@Override
		public boolean isEquiv(Object obj) {
			// Identity only; no field comparison is done.
			return this == obj;
		}
	}
}
