/*
 * Holds one spray definition as mutable state that a Sprinkler refers to. The state is the
 * particle, offset, flow rate, droplet count, jets, a free note and one set of extra PROP
 * keywords. The flow is one of three immutable FlowRate variants, each with a time ramp, and each
 * Jet is immutable too, so a change means building a new value and passing it to a setter. Every
 * setter stores its value and then fires changedEvt. The particle is the only dependency reported:
 * takeDepSnapshot lists it as required, and taskReplaceDep swaps it through setParticle.
 */
package eltabex.domain.devices.sprayers;

import eltabex.domain.devices.IDeviceModel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.tasks.AReplaceRefTask;

import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * The spray of a sprinkler or nozzle (an FDS PROP): the particles it sprays, how much flows, how
 * many droplets it inserts, how far from the head, and its jets.
 */
public class SprayModel extends NamedPyroObject implements IDeviceModel, IDirectDependent {
	static final long serialVersionUID = 1L;

	/** How the flow is given; each ramps up by d_ramp. */
	public static abstract class FlowRate implements Serializable {
		static final long serialVersionUID = 1L;

		/**
		 * Shared by all three variants; each subclass's equals compares it, but no hashCode uses
		 * it.
		 */
		public final TimeFunction<?> d_ramp;

		protected FlowRate(TimeFunction<?> ramp) {
			d_ramp = ramp;
		}
	}

	/** The flow rate itself (FDS FLOW_RATE). */
	public static class ExplicitFlowRate extends FlowRate {
		static final long serialVersionUID = 1L;

		public final UnitDouble d_rate;

		public ExplicitFlowRate(UnitDouble rate) {
			// Gives the default time function as the ramp when the caller passes only a rate.
			this(rate, TimeFunction.newDefault());
		}

		public ExplicitFlowRate(UnitDouble rate, TimeFunction<?> ramp) {
			super(ramp);
			d_rate = rate;
		}

		@Override
		public boolean equals(Object obj) {
			// Equal only when both rate and ramp match; Objects.equals treats two null rates as
			// equal.
			return obj instanceof ExplicitFlowRate && Objects.equals(((ExplicitFlowRate)obj).d_rate, d_rate) &&
				Objects.equals(((ExplicitFlowRate)obj).d_ramp, d_ramp);
		}

		@Override
		public int hashCode() {
			// Hashes only the rate; objects that are equal share a rate, so they still hash alike.
			return Objects.hashCode(d_rate);
		}
	}

	/** The flow from the operating pressure and the K-factor (FDS OPERATING_PRESSURE, K_FACTOR). */
	public static class PressurizedFlowRate extends FlowRate {
		static final long serialVersionUID = 1L;

		public final UnitDouble d_opPressure;
		public final UnitDouble d_kFactor;

		public PressurizedFlowRate(UnitDouble opPressure, UnitDouble kFactor, TimeFunction<?> ramp) {
			super(ramp);
			d_opPressure = opPressure;
			d_kFactor = kFactor;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof PressurizedFlowRate && Objects.equals(((PressurizedFlowRate)obj).d_opPressure, d_opPressure) &&
				Objects.equals(((PressurizedFlowRate)obj).d_kFactor, d_kFactor) && Objects.equals(((PressurizedFlowRate)obj).d_ramp, d_ramp);
		}

		@Override
		public int hashCode() {
			// Leaves the ramp out; equal objects share pressure and K-factor, so their hashes
			// agree.
			return Objects.hash(d_opPressure, d_kFactor);
		}
	}

	/**
	 * A flow that follows the pipe pressure over time (FDS PRESSURE_RAMP) with the operating
	 * pressure, K-factor and flow rate at that pressure.
	 */
	public static class VaryingFlowRate extends FlowRate {
		static final long serialVersionUID = 1L;

		/** The input of pressure ramps: time. */
		public static final IRampInput DEF_RAMP_INPUT = eltabex.domain.ramp.RampInputs.TIME;

		public final Ramp d_pressureRamp;
		public final UnitDouble d_opPressure;
		public final UnitDouble d_kFactor;
		public final UnitDouble d_rate;

		public VaryingFlowRate(Ramp pressureRamp, UnitDouble opPressure, UnitDouble kFactor, UnitDouble rate,
				TimeFunction<?> ramp) {
			super(ramp);
			d_pressureRamp = pressureRamp;
			d_opPressure = opPressure;
			d_kFactor = kFactor;
			d_rate = rate;
		}

		@Override
		public boolean equals(Object obj) {
			// The instanceof test also rejects null.
			if (!(obj instanceof VaryingFlowRate)) return false;
			VaryingFlowRate v = (VaryingFlowRate)obj;
			return Objects.equals(v.d_pressureRamp, d_pressureRamp) && Objects.equals(v.d_opPressure, d_opPressure) &&
				Objects.equals(v.d_kFactor, d_kFactor) && Objects.equals(v.d_rate, d_rate) && Objects.equals(v.d_ramp, d_ramp);
		}

		@Override
		public int hashCode() {
			// Leaves out both ramps; the three hashed fields are all part of equals.
			return Objects.hash(d_opPressure, d_kFactor, d_rate);
		}
	}

	/**
	 * One jet of the spray: the droplet velocity or the orifice diameter, its share of the flow,
	 * and the spray pattern's longitude and latitude ranges.
	 */
	public static class Jet implements Serializable {
		static final long serialVersionUID = 1L;

		/**
		 * One of these two may be null: the default spray gives a velocity and passes null for the
		 * orifice.
		 */
		public final UnitDouble d_velocity;
		public final UnitDouble d_orificeDiam;
		/**
		 * The default single jet uses 1.0, the whole flow.
		 */
		public final double d_flowFrac;
		/**
		 * Angle values; isConicalSpray reads the longitudes in degrees.
		 */
		public final UnitDouble d_long1, d_long2, d_lat1, d_lat2;

		public Jet(UnitDouble velocity, UnitDouble orificeDiam, double flowFrac, UnitDouble long1, UnitDouble long2,
				UnitDouble lat1, UnitDouble lat2) {
			d_velocity = velocity;
			d_orificeDiam = orificeDiam;
			d_flowFrac = flowFrac;
			d_long1 = long1;
			d_long2 = long2;
			d_lat1 = lat1;
			d_lat2 = lat2;
		}

		/** Whether the jet sprays all round (a cone between two latitudes: SPRAY_ANGLE). */
		public boolean isConicalSpray() {
			// Exact comparison after converting to degrees, so the default jet's -180 and 180
			// pass, while a range such as -179 to 180 does not.
			return d_long1.getValue(NonSI.DEGREE_ANGLE) == -180 && d_long2.getValue(NonSI.DEGREE_ANGLE) == 180;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Jet)) return false;
			Jet j = (Jet)obj;
			return Objects.equals(j.d_velocity, d_velocity) && Objects.equals(j.d_orificeDiam, d_orificeDiam) &&
				j.d_flowFrac == d_flowFrac && Objects.equals(j.d_long1, d_long1) && Objects.equals(j.d_long2, d_long2) &&
				Objects.equals(j.d_lat1, d_lat1) && Objects.equals(j.d_lat2, d_lat2);
		}

		@Override
		public int hashCode() {
			// Hashes only velocity, orifice and fraction, all of which equals also compares.
			return Objects.hash(d_velocity, d_orificeDiam, d_flowFrac);
		}
	}

	private Particle d_particle;
	private UnitDouble d_sprayOffset;
	private FlowRate d_flowRate;
	/**
	 * An Integer, so it can hold null as well as a count.
	 */
	private Integer d_dropsPerSecond;
	/**
	 * A private copy made in the constructor; getJets returns this list itself, and changes made
	 * to it fire no changedEvt.
	 */
	private List<Jet> d_jets;
	/**
	 * setFYI replaces null, so this is never null.
	 */
	private String d_fyi = "";
	/**
	 * One keyword set for the single PROP record; the recType passed to the getter and setter is
	 * ignored.
	 */
	private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;

	/**
	 * A water spray of 60 L/min, 5000 droplets/s, 0.05 m from the head, one conical jet of 5 m/s
	 * between 60° and 75° latitude (the FDS example sprinkler).
	 */
	public SprayModel(String name, Particle particle) {
		// The flow unit is cubic metres times 0.001 per minute, i.e. litres per minute, so 60.0
		// means 60 L/min. The singleton jet list works here because the main constructor copies
		// it.
		this(name, particle, new UnitDouble(0.05, SI.METER),
			new ExplicitFlowRate(new UnitDouble(60.0, SI.METER.pow(3).times(0.001).divide(NonSI.MINUTE))), 5000,
			Collections.singletonList(new Jet(new UnitDouble(5.0, SI.METER.divide(SI.SECOND)), null, 1.0,
				new UnitDouble(-180, NonSI.DEGREE_ANGLE), new UnitDouble(180, NonSI.DEGREE_ANGLE),
				new UnitDouble(60, NonSI.DEGREE_ANGLE), new UnitDouble(75, NonSI.DEGREE_ANGLE))));
	}

	public SprayModel(String name) {
		// Leaves the particle null; every other value comes from the default spray above.
		this(name, null);
	}

	public SprayModel(String name, Particle particle, UnitDouble sprayOffset, FlowRate flowRate, Integer dropsPerSecond,
			List<Jet> jets) {
		super(name);
		d_particle = particle;
		d_sprayOffset = sprayOffset;
		d_flowRate = flowRate;
		d_dropsPerSecond = dropsPerSecond;
		// Copies the jets into an ArrayList so an immutable list such as the default singleton can
		// still be held; a null list throws NullPointerException.
		d_jets = new ArrayList<>(jets);
	}

	/** The particles sprayed (FDS PART_ID). */
	public Particle getParticle() { return d_particle; }
	public void setParticle(Particle p) { d_particle = p; changedEvt(); }
	/** FDS OFFSET. */
	public UnitDouble getSprayOffset() { return d_sprayOffset; }
	public FlowRate getFlowRate() { return d_flowRate; }
	public void setFlowRate(FlowRate rate) { d_flowRate = rate; changedEvt(); }
	/** FDS PARTICLES_PER_SECOND. */
	public Integer getDropsPerSecond() { return d_dropsPerSecond; }
	public void setDropsPerSecond(Integer n) { d_dropsPerSecond = n; changedEvt(); }
	public List<Jet> getJets() { return d_jets; }
	public String getFYI() { return d_fyi; }
	/**
	 * Turns null into an empty string.
	 */
	public void setFYI(String fyi) { d_fyi = fyi == null ? "" : fyi; changedEvt(); }

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes) {
		// PROP is the only record type reported, matching the single stored keyword set.
		recTypes.add("PROP");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String recType) {
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props) {
		d_customFDSProps = props;
		changedEvt();
	}

	//// dependencies: the particle

	@Override
	public void takeDepSnapshot(DepList deps) {
		// The particle is the only dependency, and a required one.
		deps.add(DLink.REQUIRED, d_particle);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// Filters candidates by Particle.class whatever old is, since the particle is the only
		// reference this model holds.
		eltabex.util.Util.keepIfNullOr(objs, Particle.class);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		// Identity comparison; any object other than the current particle yields
		// EmptyTask.INSTANCE.
		if (old != d_particle) return EmptyTask.INSTANCE;
		return new AReplaceRefTask<Particle>(old, replacement) {
			@Override
			protected void set(Particle obj) {
				// Goes through setParticle so the swap fires changedEvt.
				setParticle(obj);
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		// Changes inside the particle need no update here.
		return EmptyTask.INSTANCE;
	}
}
