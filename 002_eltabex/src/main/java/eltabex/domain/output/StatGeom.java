/*
 * Defines two display geometries for output objects: a grid shown as its bounding box, and a line
 * segment that carries a fixed point count. GridGeom builds a fresh axis-aligned box from the
 * grid's geometry whenever it is exploded, picked or searched, so the box always follows the
 * grid's current bounds. LinearArrayGeom wraps each handle its parent segment produces, and
 * rebuilds itself from the segment that handle returns so the point count survives every drag.
 */
package eltabex.domain.output;

import java.io.Serializable;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.Grid;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

public class StatGeom
{
	/** A grid appears as a box that represents the grid bounds. */
	public static class GridGeom implements IGeom, Serializable
	{
		/**
		 * Identity of a GridGeom is its grid alone; equals and hashCode both defer to the grid, so
		 * two wrappers of equal grids are interchangeable as keys.
		 */
		static final long serialVersionUID = 1;
		public final Grid grid;
		
		public GridGeom(Grid grid)
		{
			this.grid = grid;
		}
		
		@Override
		public int hashCode() {return this.grid.hashCode();}
		
		@Override
		public boolean equals(Object obj)
		{
			return (obj==this) || ((obj instanceof GridGeom) && ((GridGeom)obj).grid.equals(this.grid));
		}
		
		/** Return the grid's bounding box as a box geom. */
		protected AABoxGeom toBox()
		{
			return new AABoxGeom(grid.getGeom().getBoundingBox(new AABox()));
		}
		
		@Override public boolean canExplode() {return true;}
		
		@Override public Collection<IGeom> explode(Collection<IGeom> prims)
		{
			prims.add(toBox());
			return prims;
		}
		
		@Override public AABox getBoundingBox(AABox aabb)
		{
			// The box is computed from the grid's own geometry into a new AABox, and the passed
			// aabb argument is not written to.
			return grid.getGeom().getBoundingBox(new AABox());
		}
		
		@Override public int getNumPrims(int types)
		{
			// Reports 6 primitives when the lowest bit of types is set and 0 for every other type
			// mask.
			if ((types&1)!=0) return 6;
			return 0;
		}
		
		@Override public boolean isShell() {return false;}
		@Override public IGeom optimize(IPointOptimizer pool) {return this;}
		
		@Override public IDOF getDOF() {return IDOF.NONE;}
		@Override public IDOF getRetainingDOF() {return IDOF.NONE;}
		@Override public boolean isAxisAlignedBlock(TransformInfo parentXform) {return true;}
		/**
		 * Transforms are not applied; the grid's bounds come from the grid itself, so the same
		 * object is returned.
		 */
		@Override public IGeom transform(TransformInfo ti, int options) {return this;}
		@Override public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
		{
			toBox().pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
		}
		@Override public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelledException
		{
			toBox().pickBox(source, filter, region, isects);
		}
		@Override public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {toBox().find(test, result);}
		@Override public void getAll(IResult<? super IPrimitive> result) {toBox().getAll(result);}
	}
	
	/** A line segment that carries a fixed number of points. Its manipulation handles wrap the
	 * line segment's handles and keep the number of points on each modification.
	 */
	public static class LinearArrayGeom extends LineSeg implements Serializable
	{
		static final long serialVersionUID = 1;
		/**
		 * Point count carried through every manipulation; it is copied into each rebuilt segment
		 * and never changed by a handle.
		 */
		public final int d_numPoints;
		
		public LinearArrayGeom(Point3d p1, Point3d p2, int numPoints)
		{
			super(p1, p2);
			this.d_numPoints = numPoints;
		}
		
		@Override
		public Collection<? extends IHandle> generateManipHandles()
		{
			Collection<? extends IHandle> handles = super.generateManipHandles();
			// Each parent handle is wrapped so the geometry it hands back is a LinearArrayGeom
			// rather than a plain LineSeg.
			return handles.stream().map(handle -> new Handle(LinearArrayGeom.this, handle)).collect(Collectors.toList());
		}
		
		private static class Handle implements IHandle
		{
			/**
			 * Replaced by a new LinearArrayGeom after each modify or end that yields a segment, so
			 * later calls start from the latest endpoints.
			 */
			private LinearArrayGeom d_geom;
			private IHandle d_lineSegHandle;
			public Handle(LinearArrayGeom geom, IHandle handle)
			{
				d_geom = geom;
				d_lineSegHandle = handle;
			}
			@Override
			public boolean equals(Object obj) {return obj==this || ((obj instanceof Handle) && ((Handle)obj).d_lineSegHandle.equals(d_lineSegHandle));}
			@Override
			public int hashCode() {return d_lineSegHandle.hashCode();}
			@Override public IGeomNode getGeom() {return d_lineSegHandle.getGeom();}
			@Override public Pair<SnapMode, IIsectFilter> getPickFilter() {return d_lineSegHandle.getPickFilter();}
			@Override public ISnapConstraint getConstraint(Point3d handleLoc) {return d_lineSegHandle.getConstraint(handleLoc);}
			
			@Override public void begin(Point3d handleLoc, ISnapConstraint constraint) {d_lineSegHandle.begin(handleLoc, constraint);}
			@Override
			public Object modify(Point3d newLoc) throws ManipException
			{
				Object handleMod = d_lineSegHandle.modify(newLoc);
				// When the wrapped handle returns something other than a LineSeg, the last rebuilt
				// geometry is returned unchanged.
				if (handleMod instanceof LineSeg)
				{
					LineSeg seg = (LineSeg)handleMod;
					d_geom = new LinearArrayGeom(seg.p1, seg.p2, d_geom.d_numPoints);
				}
				return d_geom;
			}
			@Override
			public Object end()
			{
				Object handleEnd = d_lineSegHandle.end();
				if (handleEnd instanceof LineSeg)
				{
					LineSeg seg = (LineSeg)handleEnd;
					d_geom = new LinearArrayGeom(seg.p1, seg.p2, d_geom.d_numPoints);
				}
				return d_geom;
			}
		}
	}
}
