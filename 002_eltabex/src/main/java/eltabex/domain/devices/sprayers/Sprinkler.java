package eltabex.domain.devices.sprayers;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * A sprinkler: a link (a thermal sprinkler link, or a quantity with a setpoint) that opens it, a
 * spray, and optionally a dry pipe. Its outputs are the link's alarm, the link's measured value
 * and the nozzle's state; its freeze input holds the link.
 */
public class Sprinkler extends ASprayer implements IFreePointDevice, IFreezable, IDirectDependent {
	static final long serialVersionUID = 1L;

	/** What opens the sprinkler, with its initial state and latching (FDS INITIAL_STATE, LATCH). */
	public static abstract class LinkModel implements Serializable {
		static final long serialVersionUID = 1L;

		/**
		 * The link fields are final, so a change of link always replaces the whole model.
		 */
		public final boolean d_initState;
		public final boolean d_latch;

		protected LinkModel(boolean initState, boolean latch) {
			d_initState = initState;
			d_latch = latch;
		}

		/** The quantity the link measures. */
		public abstract IQuantity getOutputQuantity();
	}

	/** A thermal sprinkler link (a PROP with the link's RTI and activation temperature). */
	public static class TraditionalModel extends LinkModel {
		static final long serialVersionUID = 1L;

		public final SprinklerLinkModel d_link;

		public TraditionalModel(SprinklerLinkModel link, boolean initState, boolean latch) {
			super(initState, latch);
			d_link = link;
		}

		@Override
		public IQuantity getOutputQuantity() {
			return Quantity.SPRINKLER_LINK_TEMPERATURE.create();
		}
	}

	/** A gas quantity at the sprinkler reaching a setpoint (DEVC QUANTITY and SETPOINT). */
	public static class QuantityModel extends LinkModel {
		static final long serialVersionUID = 1L;

		public final IQuantity d_quantity;
		public final UnitDouble d_setPoint;

		public QuantityModel(IQuantity quantity, UnitDouble setPoint, boolean initState, boolean latch) {
			super(initState, latch);
			d_quantity = quantity;
			d_setPoint = setPoint;
		}

		/** The quantities a point in the gas may measure. */
		public static Predicate<Quantity> getQuantityFilter() {
			// Only the lowest bit of outputTypes is tested. A gas quantity without that bit is
			// left out, whatever other bits it has.
			return q -> q.quantityType == QuantityType.GAS && (q.outputTypes & 1L) != 0;
		}

		@Override
		public IQuantity getOutputQuantity() {
			return d_quantity;
		}
	}

	/**
	 * One set of display properties is shared by every sprinkler's display geometry.
	 */
	private static final IPrimProps s_props = new IPrimProps.Vertex(new Color(0x00, 0x66, 0xFF), 8.0);

	private LinkModel d_linkModel;
	private DryPipe d_dryPipe = null;
	private FreePointLoc d_loc;
	private OneLogicInPin d_freezePin = new OneLogicInPin(this);
	private LogicOutPin d_linkAlarmPin = new LogicOutPin(this, Intl.intl("LINK"));
	private DoubleOutPin d_linkQuantityPin;
	private LogicOutPin d_nozzleAlarmPin = new LogicOutPin(this, Intl.intl("NOZZLE"));

	/** A sprinkler with a thermal link that starts closed and latches. */
	public Sprinkler(String name, SprayModel sprayModel, SprinklerLinkModel link, FreePointLoc loc) {
		this(name, sprayModel, new TraditionalModel(link, false, true), loc);
	}

	public Sprinkler(String name, SprayModel sprayModel, LinkModel linkModel, FreePointLoc loc) {
		super(name, sprayModel);
		d_linkModel = linkModel;
		d_loc = loc;
		// The unit type of the link value follows the link's quantity. setLinkModel keeps the two
		// in step.
		d_linkQuantityPin = new DoubleOutPin(this, Intl.intl("LINK VALUE"), linkModel.getOutputQuantity().get().unitType);
	}

	@Override
	public Object clone() {
		Sprinkler clone = (Sprinkler)super.clone();
		// Each pin is cloned with the clone as its owner, so the copy does not share this
		// sprinkler's pins.
		clone.d_freezePin = (OneLogicInPin)d_freezePin.clone(clone);
		clone.d_linkAlarmPin = (LogicOutPin)d_linkAlarmPin.clone(clone);
		clone.d_linkQuantityPin = (DoubleOutPin)d_linkQuantityPin.clone(clone);
		clone.d_nozzleAlarmPin = (LogicOutPin)d_nozzleAlarmPin.clone(clone);
		return clone;
	}

	public LinkModel getLinkModel() { return d_linkModel; }

	/**
	 * Gives the sprinkler another link; controls on its link value take their values in the unit
	 * of the new link's quantity.
	 */
	public void setLinkModel(LinkModel model, Unit unit) {
		int unitType = model.getOutputQuantity().get().unitType;
		// Connected inputs are switched only when the unit type really changes and the sprinkler
		// belongs to a domain. Otherwise they keep their unit.
		if (unitType != d_linkQuantityPin.getUnitType() && getDomain() != null) {
			// Only double inputs connected to this sprinkler's link value pin take the new unit.
			// Other dependents are left alone.
			for (Dependency<?, ?> dep : getDomain().getDependencies(this).getDependents(this))
				if (dep.source instanceof IDoubleInPin &&
						((IDoubleInPin)dep.source).getConnections().contains(d_linkQuantityPin))
					((IDoubleInPin)dep.source).updateInputUnit(unit);
		}
		// The inputs are switched first. The model and pin then change together, before one change
		// event.
		d_linkModel = model;
		d_linkQuantityPin.setUnitType(unitType);
		changedEvt();
	}

	/** The dry pipe the sprinkler is on, or null. */
	public DryPipe getDryPipe() { return d_dryPipe; }
	public void setDryPipe(DryPipe pipe) { d_dryPipe = pipe; changedEvt(); }

	/** The link's alarm (true when the link activates). */
	public LogicOutPin getLinkAlarmPin() { return d_linkAlarmPin; }
	/** The value the link measures. */
	public DoubleOutPin getLinkQuantityPin() { return d_linkQuantityPin; }
	/** Whether the nozzle sprays. */
	public LogicOutPin getNozzleAlarmPin() { return d_nozzleAlarmPin; }

	@Override
	public List<? extends IOutPin> getOutputPins() {
		// The order is link alarm, link value, nozzle alarm.
		return Arrays.asList(d_linkAlarmPin, d_linkQuantityPin, d_nozzleAlarmPin);
	}

	@Override
	public OneLogicInPin getFreezePin() { return d_freezePin; }

	/**
	 * The freeze pin is the only input.
	 */
	@Override
	public IInPin getInputPin() { return d_freezePin; }

	@Override
	public FreePointLoc getLocation() { return d_loc; }
	@Override
	public void setLocation(FreePointLoc loc) { d_loc = loc; changedEvt(); }

	@Override
	public IGeomNode getGeom() {
		// A new node is built from the current location on each call.
		return GeomNodeUtil.newNode(new FreePointGeom(d_loc));
	}

	@Override
	public void setGeom(IGeomNode geom) {
		IGeom local = geom.flatten().getLocalGeom();
		// Geometry that is not a free point is ignored, and the location stays as it was.
		if (local instanceof FreePointGeom) setLocation(((FreePointGeom)local).loc);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), s_props);
	}

	//// dependencies: the spray, the link, the dry pipe and the freeze source

	@Override
	public void takeDepSnapshot(DepList deps) {
		// The spray is always required. A thermal link is required only for a TraditionalModel,
		// since a quantity link refers to no object.
		deps.add(DLink.REQUIRED, d_sprayDescription);
		if (d_linkModel instanceof TraditionalModel) deps.add(DLink.REQUIRED, ((TraditionalModel)d_linkModel).d_link);
		// The dry pipe is only a weak link, and it is added even when the sprinkler has none.
		deps.add(DLink.WEAK, d_dryPipe);
		d_freezePin.takeDepSnapshot(deps);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// A replacement for the spray, the dry pipe or the thermal link must be null or of the old
		// object's class. Any other object is handled by the freeze pin.
		if (old != null && (old == d_sprayDescription || old == d_dryPipe || (d_linkModel instanceof TraditionalModel &&
				old == ((TraditionalModel)d_linkModel).d_link)))
			eltabex.util.Util.keepIfNullOr(objs, old.getClass());
		else
			d_freezePin.removeInvalidReplacements(old, objs);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		if (old == d_sprayDescription)
			return new AReplaceRefTask<SprayModel>(old, replacement) {
				@Override
				protected void set(SprayModel obj) {
					setSprayModel(obj);
				}
			};
		if (old == d_dryPipe)
			return new AReplaceRefTask<DryPipe>(old, replacement) {
				@Override
				protected void set(DryPipe obj) {
					setDryPipe(obj);
				}
			};
		// The model's fields are final, so a new TraditionalModel is built with the same initial
		// state and latch, and the task swaps the whole model.
		if (d_linkModel instanceof TraditionalModel && old == ((TraditionalModel)d_linkModel).d_link) {
			final LinkModel oldModel = d_linkModel;
			final LinkModel newModel = new TraditionalModel((SprinklerLinkModel)replacement, oldModel.d_initState, oldModel.d_latch);
			return new AReplaceRefTask<LinkModel>(oldModel, newModel) {
				@Override
				protected void set(LinkModel obj) {
					// This is set directly rather than through setLinkModel. A thermal link always
					// measures the link temperature, so no unit update is needed.
					d_linkModel = obj;
					changedEvt();
				}
			};
		}
		// Anything else may be the freeze source.
		return d_freezePin.taskReplaceDep(old, replacement);
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		// Changes inside the dependencies need no update here.
		return EmptyTask.INSTANCE;
	}
}
