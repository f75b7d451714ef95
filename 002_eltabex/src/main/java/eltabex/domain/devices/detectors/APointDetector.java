/*
 * Base of the detectors placed at a free point. It holds the location, the trip flags and one
 * logic output pin, while each subclass stores its model, typed `M`, through `getModel` and
 * `setModel`. The geometry methods convert between the location and a one-node geometry wrapping a
 * `FreePointGeom`. The dependency methods make the model a required dependency, limit replacement
 * candidates to `d_modelType`, and swap the model through `setModel` inside a replace task.
 * Setters fire `changedEvt` so listeners see the change.
 */
package eltabex.domain.devices.detectors;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.tasks.AReplaceRefTask;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * A detector at a point in the gas with a model (a link or detector PROP): its output turns true
 * when it trips.
 */
public abstract class APointDetector<M extends IPyroObject> extends ASourceDevice
	implements IFreePointDevice, IDetector, IDirectDependent {
	static final long serialVersionUID = 1L;

	/**
	 * One red vertex style is shared by every detector display.
	 */
	private static final IPrimProps s_props = new IPrimProps.Vertex(new Color(0xFF, 0x33, 0x33), 8.0);

	private final Class<M> d_modelType;
	private FreePointLoc d_loc;
	/**
	 * New detectors latch by default.
	 */
	private int d_tripFlags = TripFlags.LATCH;
	/**
	 * The pin is created with this detector as its owner, which is why `clone` must rebuild it.
	 */
	private LogicOutPin d_out = new LogicOutPin(this, Intl.intl("OUT"));

	protected APointDetector(String name, Class<M> modelType, FreePointLoc loc) {
		super(name);
		d_modelType = modelType;
		d_loc = loc;
	}

	@Override
	public Object clone() {
		@SuppressWarnings("unchecked")
		APointDetector<M> clone = (APointDetector<M>)super.clone();
		// Without this line the clone would keep the original's pin, whose owner is the original
		// detector.
		clone.d_out = (LogicOutPin)d_out.clone(clone);
		return clone;
	}

	/** The model; each kind of detector keeps it in a field of its own. */
	public abstract M getModel();
	public abstract void setModel(M model);

	@Override
	public int getTripFlags() { return d_tripFlags; }
	@Override
	public void setTripFlags(int flags) { d_tripFlags = flags; changedEvt(); }

	@Override
	public List<? extends IOutPin> getOutputPins() {
		return Collections.singletonList(d_out);
	}

	@Override
	public FreePointLoc getLocation() { return d_loc; }
	@Override
	public void setLocation(FreePointLoc loc) { d_loc = loc; changedEvt(); }

	@Override
	public IGeomNode getGeom() {
		// A new node is built from the current location on every call.
		return GeomNodeUtil.newNode(new FreePointGeom(d_loc));
	}

	@Override
	public void setGeom(IGeomNode geom) {
		IGeom local = geom.flatten().getLocalGeom();
		// Geometry whose local part is not a `FreePointGeom` is ignored and the location stays
		// unchanged.
		if (local instanceof FreePointGeom) setLocation(((FreePointGeom)local).loc);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// The `props` argument is not used; the shared vertex style always applies.
		return new DisplayGeom(getGeom(), s_props);
	}

	//// dependencies: the model

	@Override
	public void takeDepSnapshot(DepList deps) {
		// The model is recorded as a required link.
		deps.add(DLink.REQUIRED, getModel());
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// Replacement candidates are filtered by `Util.keepIfNullOr` using the model's class.
		eltabex.util.Util.keepIfNullOr(objs, d_modelType);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		// Replacing any object other than the current model needs no change here.
		if (old != getModel()) return EmptyTask.INSTANCE;
		return new AReplaceRefTask<M>(old, replacement) {
			@Override
			protected void set(M obj) {
				// The undoable replace goes through `setModel`, so each subclass stores the new
				// model in its own field.
				setModel(obj);
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		// A change inside the model needs no update of the detector.
		return EmptyTask.INSTANCE;
	}
}
