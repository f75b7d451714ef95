/*
 * Abstract base for devices tied to an HVAC network that hold one IQuantity naming what they
 * measure or source. They have no geometry of their own: setGeom is ignored, getGeom wraps the
 * subclass's getDevcGeom in a fresh node, and the display geometry is empty. The dependency hooks
 * route through the quantity: the snapshot takes strong links from it, and replacement goes to a
 * QuantityReplacer subclass. That subclass's task writes the new quantity back and fires
 * changedEvt.
 */
package eltabex.domain.devices.hvac;

import java.util.Collection;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.ADevice;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.units.UnitPoint3D;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

public abstract class HvacDevice extends ADevice implements IDirectDependent
{
	static final long serialVersionUID = 1L;
	
	/** REAL :: An {@link IQuantity} representing the value that is measured or sourced by this device. */
	private IQuantity d_msr;
	
	public HvacDevice(String name, IQuantity msr)
	{
		super(name);
		d_msr = msr;
	}
	
	public IQuantity getQuantity() { return d_msr; }
	
	/**
	 * Unlike the replacement task, this setter fires no changedEvt.
	 */
	public void setQuantity(IQuantity msr) { d_msr = msr; }
	
	@Override
	public void setGeom(IGeomNode geom) { }
	
	@Override
	public IGeomNode getGeom() { return GeomNodeUtil.newNode(getDevcGeom()); }
	
	protected abstract IGeom getDevcGeom();

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) { return DisplayGeom.EMPTY; }

	public static Point3d getPointForNode(HvacNode n)
	{
		// Returns null when there is no node or it has no XYZ property; otherwise the point is
		// converted to meters.
		if (n == null || n.getProp("XYZ") == null) { return null; }
		return ((UnitPoint3D)n.getProp("XYZ")).getPoint3dValue(SI.METER);
	}
	
	public static boolean isValidQuantity(IQuantity quantity) {
		if (!(quantity instanceof ObjectQuantity)) { return false; }
		ObjectQuantity oq = (ObjectQuantity)quantity;
		// True only for an ObjectQuantity that lists at least one duct or node; an empty object
		// list gives false.
		for (IPyroObject o : oq.objects) {
			if (o instanceof HvacDuct || o instanceof HvacNode) { return true; }
		}
		return false;
	}
	
	@Override
	public void takeDepSnapshot(DepList deps) {
		// The snapshot walks the quantity, so it must be set.
		assert(d_msr != null);
		QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_msr);
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// A new replacer bound to this device's domain is made on each call and checks candidates
		// against the current quantity.
		final QuantReplacer replacer = new QuantReplacer();
		replacer.removeInvalidReplacements(old, objs, d_msr);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		final QuantReplacer replacer = new QuantReplacer();
		return replacer.taskReplaceDep(old, replacement, d_msr);
	}
	
	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) { return EmptyTask.INSTANCE; }
	
	private class QuantReplacer extends QuantityReplacer {
		public QuantReplacer() { super(HvacDevice.this.getDomain()); }
		@Override protected Task taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr) {
			assert(newMsr != null);
			return new AReplaceRefTask<IQuantity>(oldMsr, newMsr) {
				// Stores the replacement quantity and fires changedEvt so listeners see the new
				// reference.
				@Override protected void set(IQuantity obj) { d_msr = obj; changedEvt(); }
			};
		}
	}
}
