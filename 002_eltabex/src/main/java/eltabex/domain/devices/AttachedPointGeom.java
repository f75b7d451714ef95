/*
 * Presents an attached point location as a single-point geometry that can be transformed, picked,
 * searched and dragged. Each query builds a fresh Point from the location in Geometry.LU units and
 * delegates to it, so results follow the current loc. Transforms and drags never alter an
 * instance; they produce a new AttachedPointGeom around a new location, and the drag handle
 * returns that from modify and end.
 */
package eltabex.domain.devices;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.geom.Geometry;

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
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.units.UnitPoint3D;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

public class AttachedPointGeom implements IGeom, IManipulatable {
	private static final long serialVersionUID = -6537792298278955828L;
	
	public final AttachedPointLoc loc;

	public AttachedPointGeom(final AttachedPointLoc loc) {
		this.loc = loc;
	}
	
	@Override
	public AttachedPointGeom optimize(final IPointOptimizer pool) {
		return this;
	}
	@Override
	public IGeom transform(final TransformInfo ti, final int options) {
		// Identity transforms reuse this instance; otherwise the location transforms itself with
		// the matrix and is wrapped in a new geometry.
		if(ti.isIdentity()) return this;
		final AttachedPointLoc newLoc = loc.transform(ti.getMatrix());
		return new AttachedPointGeom(newLoc);
	}
	@Override
	public AABox getBoundingBox(final AABox aabb) {
		// Only the single point is added, so the given box grows to include one position and is
		// returned to the caller.
		aabb.add(loc.d_location.getPoint3dValue(Geometry.LU));
		return aabb;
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
		// Counts one primitive only when the mask has the 4 bit set; for example types 5 (binary
		// 101) gives 1 and types 3 gives 0.
		if((types & 4) == 4) return 1;
		return 0;
	}
	@Override
	public boolean canExplode() {
		return true;
	}
	@Override
	public Collection<IGeom> explode(final Collection<IGeom> prims) {
		// Explodes into the same kind of single Point used for picking and searching.
		prims.add(getPoint());
		return prims;
	}
	private Point getPoint() {
		return new Point(loc.d_location.getPoint3dValue(Geometry.LU));
	}
	//IGeom support
	@Override
	public void pickPoints(final IIsectCollector isects, final IIsectFilter filter, final Object source, final Point3d rayBegin,
			final Point3d rayEnd, final Vector3d rayDirN, final ITest<AABox> tester) {
		getPoint().pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
	}
	@Override
	public void pickBox(final Object source, final IIsectFilter filter, final ConvexHull region, final IBoxCollector isects) throws CancelledException {
		getPoint().pickBox(source, filter, region, isects);
	}
	@Override
	public void find(final ITest<AABox> test,
			final IResult<? super IPrimitive> result) {
		getPoint().find(test, result);
	}
	@Override
	public void getAll(final IResult<? super IPrimitive> result) {
		getPoint().getAll(result);
	}
	//IManipulatable support
	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		// One handle per geometry, placed at the point itself.
		return Arrays.asList(new Handle(this));
	}

	private static class Handle implements IHandle {
		private AttachedPointGeom d_geom;
		
		public Handle(final AttachedPointGeom geom) {
			d_geom = geom;
		}
		@Override
		public boolean equals(final Object obj) {
			// Any two Handle instances compare equal, whatever geometry they hold.
			return obj == this || (obj instanceof Handle);
		}
		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(new Point(d_geom.loc.d_location.getPoint3dValue(Geometry.LU)));
		}
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			// This handle supplies no pick filter, no snap constraint and no setup work in begin.
			return null;
		}
		@Override
		public ISnapConstraint getConstraint(final Point3d handleLoc) {
			return null;
		}
		@Override
		public void begin(final Point3d handleLoc, final ISnapConstraint constraint) {
		}
		@Override
		public Object modify(final Point3d newLoc) throws ManipException {
			// Rebuilds the location at the dragged position, keeping the face normal and rotation.
			// The result is stored so end returns the last modified geometry, while the geometry
			// the handle started from is left untouched.
			final AttachedPointLoc newFreeLoc = new AttachedPointLoc(new UnitPoint3D(newLoc, Geometry.LU), d_geom.loc.d_faceNormal, d_geom.loc.d_rotation);
			d_geom = new AttachedPointGeom(newFreeLoc);
			return d_geom;
		}
		@Override
		public Object end() {
			return d_geom;
		}
	}
}
