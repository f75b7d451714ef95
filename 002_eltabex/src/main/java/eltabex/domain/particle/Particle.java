/*
 * Holds the settings of one particle type, from which the FDS PART record is built, and reports
 * each change through changedEvt. The species and the surface are the references the type depends
 * on; they and the control pin are reported in takeDepSnapshot and swapped in taskReplaceDep,
 * while changes inside a dependency need no task. The distribution setters change the kind, the
 * median, the limits and the shape parameters together under one change event.
 */
package eltabex.domain.particle;

import java.awt.Color;
import java.util.Collection;
import java.util.Set;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.variant.Variant;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * A particle type (FDS PART): massless tracers, liquid droplets of a species, or solid particles
 * with a surface; with their size distribution, drag and output.
 */
public class Particle extends NamedPyroObject implements ICustomFDSPropsContainer, IDirectDependent, ISignalSink {
	static final long serialVersionUID = 1L;

	public enum Type { TRACER, LIQUID, SOLID }

	/** The drag law (FDS DRAG_LAW, or a DRAG_COEFFICIENT). */
	public enum Drag { SPHERE, CYLINDER, SCREEN, COEF }

	/** The size distribution (FDS DISTRIBUTION). */
	public enum Distribution { CONST, ROSIN, LOGNORMAL, ROSIN_LOGNORMAL }

	private Type d_type;
	private Output d_output;
	private IColoring d_coloring;
	private ExSpec d_species;
	private Surface d_surface;
	private boolean d_static = false;
	private String d_fyi = "";
	private Drag d_drag = Drag.SPHERE;
	private double d_dragCoef = 0;
	private double d_denseVolFrac = 1e-5;
	private Distribution d_distribution = Distribution.ROSIN_LOGNORMAL;
	/**
	 * Starts as a constant Variant; setDiameter and the distribution setters replace it with a new
	 * constant.
	 */
	private Variant d_diameter = Variant.constant(SIUS.newud(500, 90));
	private UnitDouble d_minDiameter = SIUS.newud(0, 90);
	private UnitDouble d_maxDiameter = SIUS.newud(0, 90);
	/**
	 * Starts null; setRosinRammler and setRosinRammlerLognormal carry the current value over
	 * unchanged.
	 */
	private Double d_sigmaD = null;
	/**
	 * setLognormal carries the current value over unchanged.
	 */
	private Double d_gammaD = 2.4;
	/**
	 * The pin is created with this particle as its owner, which is why clone gives the copy a pin
	 * of its own.
	 */
	private OneLogicInPin d_inPin = new OneLogicInPin(this);
	private CustomFDSProps d_customFDSProps = CustomFDSProps.EMPTY;

	public Particle(String name, Type type, Output output, IColoring coloring) {
		super(name);
		d_type = type;
		d_output = output;
		d_coloring = coloring;
	}

	@Override
	public Particle clone() {
		Particle clone = (Particle)super.clone();
		// The copy gets its own pin, cloned with the copy as owner, instead of the pin held by
		// this particle.
		clone.d_inPin = (OneLogicInPin)d_inPin.clone(clone);
		return clone;
	}

	public Type getType() {
		return d_type;
	}

	public void setType(Type type) {
		d_type = type;
		changedEvt();
	}

	public boolean isType(Type type) {
		return d_type == type;
	}

	/** The colour particles of this type are shown in: their constant colour, else by type. */
	public Color getDefaultColor() {
		if (d_coloring instanceof ConstColoring) return ((ConstColoring)d_coloring).color;
		// A constant colouring wins over the type; otherwise LIQUID gives blue, SOLID grey, and
		// TRACER or a null type black.
		return d_type == Type.LIQUID ? Color.BLUE : d_type == Type.SOLID ? Color.GRAY : Color.BLACK;
	}

	public IColoring getColoring() { return d_coloring; }
	public void setColoring(IColoring coloring) { d_coloring = coloring; changedEvt(); }
	public Output getOutput() { return d_output; }
	public void setOutput(Output output) { d_output = output; changedEvt(); }

	/** The species liquid droplets evaporate into. */
	public ExSpec getSpecies() { return d_species; }
	public void setSpecies(ExSpec species) { d_species = species; changedEvt(); }
	/** The surface of solid particles. */
	public Surface getSurface() { return d_surface; }
	public void setSurface(Surface surf) { d_surface = surf; changedEvt(); }

	/** Whether the particles do not move (FDS STATIC). */
	public boolean isStatic() { return d_static; }
	public void setStatic(boolean isStatic) { d_static = isStatic; changedEvt(); }
	/**
	 * The Boolean overload treats null as false, so setStatic(null) clears the flag and still
	 * fires a change event.
	 */
	public void setStatic(Boolean isStatic) { setStatic(isStatic != null && isStatic); }

	public String getFYI() { return d_fyi; }
	/**
	 * null is stored as an empty string, so getFYI does not return null.
	 */
	public void setFYI(String fyi) { d_fyi = fyi == null ? "" : fyi; changedEvt(); }

	public Drag getDragType() { return d_drag; }
	public void setDrag(Drag drag) { d_drag = drag; changedEvt(); }
	public double getDragCoef() { return d_dragCoef; }
	public void setDragCoef(double coef) { d_dragCoef = coef; changedEvt(); }
	/** FDS DENSE_VOLUME_FRACTION. */
	public double getDenseVolumeFraction() { return d_denseVolFrac; }
	public void setDenseVolumeFraction(double frac) { d_denseVolFrac = frac; changedEvt(); }

	//// size distribution

	public Distribution getDistribution() { return d_distribution; }
	public void setDistribution(Distribution dist) { d_distribution = dist; changedEvt(); }
	/** The (median) diameter. */
	public Variant getDiameter() { return d_diameter; }
	/**
	 * Wraps the value in a constant Variant; the distribution kind is left as it is.
	 */
	public void setDiameter(UnitDouble diameter) { d_diameter = Variant.constant(diameter); changedEvt(); }
	public UnitDouble getMinDiameter() { return d_minDiameter; }
	public void setMinDiameter(UnitDouble d) { d_minDiameter = d; changedEvt(); }
	public UnitDouble getMaxDiameter() { return d_maxDiameter; }
	public void setMaxDiameter(UnitDouble d) { d_maxDiameter = d; changedEvt(); }
	/** FDS SIGMA_D, or null. */
	public Double getSigmaD() { return d_sigmaD; }
	public void setSigmaD(Double sigma) { d_sigmaD = sigma; changedEvt(); }
	/** FDS GAMMA_D. */
	public Double getGammaD() { return d_gammaD; }
	public void setGammaD(Double gamma) { d_gammaD = gamma; changedEvt(); }

	/** All particles of the one diameter. */
	public void setConstDistribution(UnitDouble diameter) {
		// Both setters fire changedEvt, so they run between pauseUpdates and resumeUpdates; unlike
		// the private setDistribution, this keeps the minimum, maximum, gamma and sigma as they
		// were.
		pauseUpdates();
		setDistribution(Distribution.CONST);
		setDiameter(diameter);
		resumeUpdates();
	}

	public void setRosinRammler(UnitDouble median, UnitDouble min, UnitDouble max, double gamma) {
		// Sets gamma but passes the current sigma through, so after setLognormal(..., 0.6) a call
		// setRosinRammler(..., 2.4) leaves getSigmaD at 0.6.
		setDistribution(median, min, max, Distribution.ROSIN, gamma, d_sigmaD);
	}

	public void setLognormal(UnitDouble median, UnitDouble min, UnitDouble max, double sigma) {
		// Keeps the current gamma and replaces sigma.
		setDistribution(median, min, max, Distribution.LOGNORMAL, d_gammaD, sigma);
	}

	public void setRosinRammlerLognormal(UnitDouble median, UnitDouble min, UnitDouble max, double gamma) {
		// Like setRosinRammler, this keeps the current sigma and replaces gamma; only the kind
		// differs.
		setDistribution(median, min, max, Distribution.ROSIN_LOGNORMAL, gamma, d_sigmaD);
	}

	private void setDistribution(UnitDouble median, UnitDouble min, UnitDouble max, Distribution dist, Double gamma,
			Double sigma) {
		// Writes all six fields directly and fires changedEvt once at the end, so listeners get
		// one event after every field is set.
		d_distribution = dist;
		d_diameter = Variant.constant(median);
		d_minDiameter = min;
		d_maxDiameter = max;
		d_gammaD = gamma;
		d_sigmaD = sigma;
		changedEvt();
	}

	//// the control that switches the insertion

	@Override
	public OneLogicInPin getInputPin() {
		return d_inPin;
	}

	//// custom FDS keywords

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes) {
		// Particles offer custom keywords for PART records only.
		recTypes.add("PART");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String recType) {
		// recType is ignored: the one set is returned for any record type asked for.
		return d_customFDSProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props) {
		// recType is ignored here too, so custom keywords set for any type replace the one stored
		// set.
		d_customFDSProps = props;
		changedEvt();
	}

	//// dependencies: the species, the surface and the controlling source

	@Override
	public void takeDepSnapshot(DepList deps) {
		// Species and surface are both added as REQUIRED for every particle type; the pin then
		// adds its own source.
		deps.add(DLink.REQUIRED, d_species);
		deps.add(DLink.REQUIRED, d_surface);
		d_inPin.takeDepSnapshot(deps);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// When the object being replaced is the species or the surface, Util.keepIfNullOr narrows
		// the candidates by ExSpec or Surface; any other object is left to the pin.
		if (old == d_species) eltabex.util.Util.keepIfNullOr(objs, ExSpec.class);
		else if (old == d_surface) eltabex.util.Util.keepIfNullOr(objs, Surface.class);
		else d_inPin.removeInvalidReplacements(old, objs);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		// Species, surface, then pin are checked in that order; the task sets the reference
		// through setSpecies or setSurface, so the swap fires changedEvt.
		if (old == d_species)
			return new AReplaceRefTask<ExSpec>(old, replacement) {
				@Override
				protected void set(ExSpec obj) {
					setSpecies(obj);
				}
			};
		if (old == d_surface)
			return new AReplaceRefTask<Surface>(old, replacement) {
				@Override
				protected void set(Surface obj) {
					setSurface(obj);
				}
			};
		// Any other object belongs to the control pin, which returns its own task.
		return d_inPin.taskReplaceDep(old, replacement);
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		// Changes inside the species or the surface need nothing updated here, so the empty task
		// is returned.
		return EmptyTask.INSTANCE;
	}
}
