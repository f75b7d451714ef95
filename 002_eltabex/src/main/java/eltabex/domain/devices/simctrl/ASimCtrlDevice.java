/*
 * Gives control devices one logic input pin and no place in the scene: getGeom returns an empty
 * node, setGeom ignores what it gets, and nothing is drawn. clone gives each copy its own input
 * pin bound to it.
 */
package eltabex.domain.devices.simctrl;

import eltabex.domain.devices.ADevice;
import eltabex.domain.signals.OneLogicInPin;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;

/**
 * A device that acts on the run when its input turns true (it has no place in the model).
 */
public abstract class ASimCtrlDevice extends ADevice implements ISimCtrlDevice {
	static final long serialVersionUID = 1L;

	private OneLogicInPin d_in = new OneLogicInPin(this);

	protected ASimCtrlDevice(String name) {
		super(name);
	}

	@Override
	public Object clone() {
		ASimCtrlDevice clone = (ASimCtrlDevice)super.clone();
		// Without this the clone would share the original's input pin, which names the original as
		// its owner.
		clone.d_in = (OneLogicInPin)d_in.clone(clone);
		return clone;
	}

	@Override
	public OneLogicInPin getInputPin() {
		return d_in;
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(EmptyGeom.INSTANCE);
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// no place
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return DisplayGeom.EMPTY;
	}
}
