/*
 * Wraps a free point location whose shape is an arbitrary inner geometry, forwarding bounds,
 * picking, searching and exploding to that geometry. Dragging reuses the inner geometry's own
 * handles when it is manipulatable. Each handle is wrapped so that every geometry it returns goes
 * back into a new FreePointLoc with the original orientation and rotation. Transforms, like drags,
 * yield new FreePointGeom instances rather than changing this one.
 */
package eltabex.domain.devices;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.geom.FreePointLoc;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

public class FreePointGeom implements IGeom, IManipulatable {
	private static final long serialVersionUID = 8277755820854432148L;
	
	public final FreePointLoc loc;

	public FreePointGeom(final FreePointLoc loc) {
		this.loc = loc;
	}
	
	@Override
	public FreePointGeom optimize(final IPointOptimizer pool) {
		return this;
	}
	@Override
	public IGeom transform(final TransformInfo ti, final int options) {
		// Identity transforms return this; otherwise the location transforms itself with the
		// matrix and is wrapped in a new geometry.
		if(ti.isIdentity()) return this;
		final FreePointLoc newLoc = loc.transform(ti.getMatrix());
		return new FreePointGeom(newLoc);
	}
	@Override
	public AABox getBoundingBox(final AABox aabb) {
		// Bounds come entirely from the inner geometry, so they match what picking and searching
		// test against.
		return loc.d_geom.getBoundingBox(aabb);
	}
	@Override
	public boolean getBakeTransform() {
		return true;
	}
	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}
	@Override
	public IDOF getRetainingDOF() {
		return IDOF.FREE;
	}
	@Override
	public boolean isAxisAlignedBlock(final TransformInfo parentXform) {
		return false;
	}
	@Override
	public boolean isShell() {
		return true;
	}
	@Override
	public int getNumPrims(final int types) {
		// Reports one primitive only for masks that include the 4 bit, even though explode yields
		// the inner geometry itself.
		if((types & 4) == 4) return 1;
		return 0;
	}
	@Override
	public boolean canExplode() {
		return true;
	}
	@Override
	public Collection<IGeom> explode(final Collection<IGeom> prims) {
		// Adds the inner geometry reference itself to the caller's collection.
		prims.add(getGeom());
		return prims;
	}
	private IGeom getGeom() {
		return loc.d_geom;
	}
	//IGeom support
	@Override
	public void pickPoints(final IIsectCollector isects, final IIsectFilter filter, final Object source, final Point3d rayBegin,
			final Point3d rayEnd, final Vector3d rayDirN, final ITest<AABox> tester) {
		getGeom().pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
	}
	@Override
	public void pickBox(final Object source, final IIsectFilter filter, final ConvexHull region, final IBoxCollector isects) throws CancelledException {
		getGeom().pickBox(source, filter, region, isects);
	}
	@Override
	public void find(final ITest<AABox> test,
			final IResult<? super IPrimitive> result) {
		getGeom().find(test, result);
	}
	@Override
	public void getAll(final IResult<? super IPrimitive> result) {
		getGeom().getAll(result);
	}
	//IManipulatable support
	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		final IGeom geom = getGeom();
		// Geometry that cannot be manipulated yields an empty list, so the point offers nothing to
		// drag.
		if(geom instanceof IManipulatable) {
			final Collection<? extends IHandle> handles = ((IManipulatable)geom).generateManipHandles();
			return handles.stream().map((final IHandle handle) -> new Handle(this, handle)).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	private static class Handle implements IHandle {
		private FreePointGeom d_geom;
		/**
		 * Inner handle that does the real work; this wrapper only rewraps its geometric results.
		 */
		private IHandle d_geomHandle;
		
		public Handle(final FreePointGeom geom, final IHandle handle) {
			d_geom = geom;
			d_geomHandle = handle;
		}
		@Override
		public boolean equals(final Object obj) {
			if(obj == this) return true;
			if(!(obj instanceof Handle)) return false;
			final Handle hand = (Handle)obj;
			// Two wrappers are equal when their inner handles are equal, regardless of which
			// FreePointGeom each holds.
			return d_geomHandle.equals(hand.d_geomHandle);
		}
		@Override
		public IGeomNode getGeom() {
			return d_geomHandle.getGeom();
		}
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return d_geomHandle.getPickFilter();
		}
		@Override
		public ISnapConstraint getConstraint(final Point3d handleLoc) {
			return d_geomHandle.getConstraint(handleLoc);
		}
		@Override
		public void begin(final Point3d handleLoc, final ISnapConstraint constraint) {
			d_geomHandle.begin(handleLoc, constraint);
		}
		@Override
		public Object modify(final Point3d newLoc) throws ManipException {
			final Object handleMod = d_geomHandle.modify(newLoc); 
			// A result that is not a geometry leaves d_geom as it was, so the caller gets either
			// the last rebuilt geometry or the starting one.
			if(handleMod instanceof IGeom) {
				final FreePointLoc newFreeLoc = new FreePointLoc((IGeom)handleMod, d_geom.loc.d_orientation, d_geom.loc.d_rotation);
				d_geom = new FreePointGeom(newFreeLoc);
			}
			return d_geom;
		}
		@Override
		public Object end() {
			final Object handleEnd = d_geomHandle.end();
			// The inner handle's final result is rewrapped in the same way, so the value returned
			// reflects the last step that produced a geometry.
			if(handleEnd instanceof IGeom) {
				final FreePointLoc newFreeLoc = new FreePointLoc((IGeom)handleEnd, d_geom.loc.d_orientation, d_geom.loc.d_rotation);
				d_geom = new FreePointGeom(newFreeLoc);
			}
			return d_geom;
		}
	}
}
