/*
 * Places a sprayer at a free point with one logic input and one logic output, and tracks two kinds
 * of dependency: its spray model and whatever the input pin refers to. takeDepSnapshot,
 * removeInvalidReplacements and taskReplaceDep split the same way: the spray model is handled here
 * and everything else is passed to the input pin. Location changes through setLocation or setGeom
 * fire changedEvt.
 */
package eltabex.domain.devices.sprayers;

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
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.LogicOutPin;
import eltabex.domain.signals.OneLogicInPin;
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
 * A nozzle: it sprays while its input (a control or detector) is true.
 */
public class Nozzle extends ASprayer implements IFreePointDevice, ISignalSink, IDirectDependent {
	static final long serialVersionUID = 1L;

	private static final IPrimProps s_props = new IPrimProps.Vertex(new Color(0x00, 0x99, 0xFF), 8.0);

	/**
	 * Starts at a new FreePointLoc; the three-argument constructor replaces it only when given a
	 * non-null location.
	 */
	private FreePointLoc d_loc = new FreePointLoc();
	private OneLogicInPin d_in = new OneLogicInPin(this);
	private LogicOutPin d_out = new LogicOutPin(this, Intl.intl("OUT"));

	public Nozzle(String name, SprayModel sprayModel) {
		super(name, sprayModel);
	}

	public Nozzle(String name, SprayModel sprayModel, FreePointLoc loc) {
		this(name, sprayModel);
		if (loc != null)
			d_loc = loc;
	}

	@Override
	public Object clone() {
		Nozzle clone = (Nozzle)super.clone();
		// Both pins are cloned against the copy, so its pins name the copy as owner and are not
		// shared with this nozzle.
		clone.d_in = (OneLogicInPin)d_in.clone(clone);
		clone.d_out = (LogicOutPin)d_out.clone(clone);
		return clone;
	}

	@Override
	public OneLogicInPin getInputPin() { return d_in; }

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
		return GeomNodeUtil.newNode(new FreePointGeom(d_loc));
	}

	@Override
	public void setGeom(IGeomNode geom) {
		IGeom local = geom.flatten().getLocalGeom();
		// Only free-point geometry moves the nozzle, through setLocation so the change event
		// fires; anything else is ignored.
		if (local instanceof FreePointGeom) setLocation(((FreePointGeom)local).loc);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), s_props);
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		// The spray model is recorded as a REQUIRED link, and then the input pin adds its own
		// links to the same list.
		deps.add(DLink.REQUIRED, d_sprayDescription);
		d_in.takeDepSnapshot(deps);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// When the spray model is the one being replaced, the candidate set is filtered with
		// keepIfNullOr against SprayModel.class; any other old object is the pin's to filter.
		if (old == d_sprayDescription) eltabex.util.Util.keepIfNullOr(objs, SprayModel.class);
		else d_in.removeInvalidReplacements(old, objs);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		// The spray model is matched by identity, so an equal but distinct model object is passed
		// on to the pin instead.
		if (old == d_sprayDescription)
			return new AReplaceRefTask<SprayModel>(old, replacement) {
				@Override
				protected void set(SprayModel obj) {
					// Going through setSprayModel fires changedEvt when the task runs.
					setSprayModel(obj);
				}
			};
		return d_in.taskReplaceDep(old, replacement);
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		// Changes inside a dependency need no work here, so an empty task is returned.
		return EmptyTask.INSTANCE;
	}
}
