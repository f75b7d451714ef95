package eltabex.domain.devices.sprayers;

import org.jscience.physics.units.SI;

import eltabex.domain.devices.ADevice;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.units.UnitDouble;

/**
 * A dry pipe system: the sprinklers on it spray only a delay after the first of them opens (the
 * time the water takes to fill the pipe).
 */
public class DryPipe extends ADevice {
	static final long serialVersionUID = 1L;

	/**
	 * 30 s unless the constructor gets a non-null delay.
	 */
	private UnitDouble d_delay = new UnitDouble(30.0, SI.SECOND);

	public DryPipe(String name) {
		super(name);
	}

	public DryPipe(String name, UnitDouble delay) {
		super(name);
		// A null delay keeps 30 s; setDelay stores null as given.
		if (delay != null)
			d_delay = delay;
	}

	public UnitDouble getDelay() {
		return d_delay;
	}

	public void setDelay(UnitDouble delay) {
		d_delay = delay;
		changedEvt();
	}

	@Override
	public IGeomNode getGeom() {
		// No place in the model: empty geometry and display, and setGeom ignores edits.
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
