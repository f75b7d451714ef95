/*
 * Snaps pick rays onto a regular grid whose spacing comes from the inherited getSpacing.
 * pickPoints chooses the coordinate axis closest to the ray direction, intersects the ray with
 * that axis plane and rounds the hit onto the grid. The result is reported as an infinite
 * intersection: a vertex snap rounds both in-plane coordinates, and an edge snap rounds only the
 * coordinate nearer a grid line. pickCells works only under an orthographic camera, reporting the
 * grid cell around the ray's hit on the z, y or x plane as a face.
 */
package eltabex.mv.snappers;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.search.ITest;
import melvotra.gui.Modifiable;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.GridSnapperDisp;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

public class  SnapToGrid extends GridSnapperDisp implements IGridSnapper, Modifiable
{
	private static final long serialVersionUID = 208355739999371334L;

	
	// PRIVATES...............................................................

	private static final double TOL = 1.0e-6;
	
	/**
	 * View whose camera decides whether pickCells does anything; only an OrthoCamera enables cell
	 * picking.
	 */
	private View   d_view;
	/**
	 * Changed only through setModified; nothing else in this class writes it.
	 */
	private boolean d_modified = false;

	
	// PUBLIC INTERFACE.......................................................
	

	public SnapToGrid(View view, double size)
	{	
		super(size);
		
		d_view = view;
	}

	@Override
	public boolean	isModified() { return d_modified; }
	@Override
	public void		setModified(boolean s) { d_modified = s; }
		
	@Override
	public AABox getBounds()
	{
		// An unbounded box on every axis, matching a grid with no finite extent.
		return new AABox(	Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
								Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		return DisplayGeom.EMPTY;
	}

	/**
	 * Box picks add nothing, so the grid can only be reached through ray picks.
	 */
	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box)
	{
	}

	
	// IPickable
	// --------------------------------------------------------------------
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, 
			Point3d rayStart, Point3d rayEnd, Vector3d rayDir, ITest<AABox> test)
	{
		if (!filter.acceptPickObject(this))	return;
		
		boolean pickEdges = filter.acceptGeomType(this, GeomType.EDGE);

		boolean pickVerts = filter.acceptGeomType(this, GeomType.VERTEX);
		
		// With neither edges nor vertices accepted there is nothing to snap to.
		if (!pickEdges && !pickVerts)	return;
		
		// The axis index (0 = x, 1 = y, 2 = z) selects which axis plane getClosestPoints
		// intersects.
		int axis = Util3D.getClosestAxis(rayDir);

		
		// add points on the plane facing the ray
		
		if (pickEdges) getClosestPoints(isects, GeomType.EDGE, axis, rayStart, rayEnd, rayDir);
		// When both types are accepted, two infinite intersections are added: the edge snap first,
		// then the vertex snap.
		if (pickVerts) getClosestPoints(isects, GeomType.VERTEX, axis, rayStart, rayEnd, rayDir);
	}

	
	/**
	 * The snap point handed to addInfinite is null when the plane intersection fails.
	 */
	private void getClosestPoints(IIsectCollector isects, GeomType type, int axis, Point3d rayStart, Point3d rayEnd, Vector3d rayDir)
	{
		switch (axis)
		{
		case 0:
			isects.addInfinite(this, getXPlaneSnapPoint(type, rayStart, rayEnd, rayDir), type, null);
			break;
		case 1:
			isects.addInfinite(this, getYPlaneSnapPoint(type, rayStart, rayEnd, rayDir), type, null);
			break;
		case 2:
			isects.addInfinite(this, getZPlaneSnapPoint(type, rayStart, rayEnd, rayDir), type, null);
			break;
		default:
			// Any other axis index is a programming error; with assertions disabled, nothing is
			// added.
			assert false;
		}	
	}

	public Point3d getXPlaneSnapPoint(GeomType snapType, Point3d rayStart, Point3d rayEnd, Vector3d rayDir)
	{
		Point3d isect = new Point3d();
		
		// plane intersection
		if (!Inter3D.lineXPlaneIntersection (isect, rayStart, rayDir, 0, 0))	return null;

		// On the x plane, y and z act as the local 2D coordinates, and the snapped values are
		// written back in that order while x is kept from the hit.
		Point2d localSnap = getPlaneSnapPoint(snapType, isect.y, isect.z);
		
		return localSnap == null ? null : new Point3d(isect.x, localSnap.x, localSnap.y);
	}
	
	public Point3d getYPlaneSnapPoint(GeomType snapType, Point3d rayStart, Point3d rayEnd, Vector3d rayDir)
	{
		Point3d isect = new Point3d();
		
		// plane intersection
		if (!Inter3D.lineYPlaneIntersection (isect, rayStart, rayDir, 0, 0))	return null;

		Point2d localSnap = getPlaneSnapPoint(snapType, isect.x, isect.z);
		
		return localSnap == null ? null : new Point3d(localSnap.x, isect.y, localSnap.y);
	}
	
	public Point3d getZPlaneSnapPoint(GeomType snapType, Point3d rayStart, Point3d rayEnd, Vector3d rayDir)
	{
		Point3d isect = new Point3d();
		
		// plane intersection
		if (!Inter3D.lineZPlaneIntersection (isect, rayStart, rayDir, 0, 0))	return null;

		Point2d localSnap = getPlaneSnapPoint(snapType, isect.x, isect.y);
		
		return localSnap == null ? null : new Point3d(localSnap.x, localSnap.y, isect.z);
	}
	
	/**
	 * Example with spacing 1 and (2.3, 5.9): a vertex snap gives (2, 6). For an edge snap, xDiff
	 * is 0.3 and yDiff is -0.1, so y lies nearer its grid line and the result is (2.3, 6), a point
	 * on the line y = 6.
	 */
	private Point2d getPlaneSnapPoint(GeomType snapType, double xval, double yval)
	{
		double snapSize = getSpacing();
		
		// round to the nearest grid line
        double snapX = Math.round(xval / snapSize) * snapSize;
        double snapY = Math.round(yval / snapSize) * snapSize;
        
        if (snapType == GeomType.VERTEX) return new Point2d(snapX, snapY);

        // edge snap
        double xDiff = xval - snapX;
        double yDiff = yval - snapY;
	    
        double xDistSq = xDiff * xDiff;
        double yDistSq = yDiff * yDiff;
        
        // Ties go to the vertical line at snapX.
        if (xDistSq <= yDistSq)
        	return new Point2d(snapX, yval);
        else
        	return new Point2d(xval, snapY);
	}
	
	
	// ICellPickable
	// --------------------------------------------------------------------
	@Override
	public void pickCells(IIsectCollector isects, Point3d rayStart, Vector3d rayDir, ITest<AABox> test)
	{
		// we are only using these planes to indicate the closest cells	
		Point3d isect = null;
		// Pairs a plane with its axis byte, which later selects the rectangle orientation.
		Pair<Plane3d, Byte> bestPlane = null;

		// axis aligned for ortho-view only, not generalized plane

		if (d_view.getCamera() instanceof OrthoCamera)
		{
			// Planes are tried in the order z, y, x, and the first one the ray intersects wins, so
			// the z plane is preferred.
			Pair<Plane3d, Byte>[] planes = new Pair[] {
				new Pair<Plane3d, Byte>(new Plane3d(0, 0, 1, 0), (byte) 2),
				new Pair<Plane3d, Byte>(new Plane3d(0, 1, 0, 0), (byte) 1),
				new Pair<Plane3d, Byte>(new Plane3d(1, 0, 0, 0), (byte) 0)
			};
			
			for (Pair<Plane3d, Byte> plane : planes)
			{
				Point3d pisect = Inter3D.linePlaneIntersection(rayStart, rayDir, plane.v1, TOL);

				if (pisect != null)
				{
					isect = pisect;
					bestPlane = plane;
					break;
				}
			}
		}
		
		// Reached with a null hit for a non-orthographic camera or when no plane was hit; no cell
		// is reported.
		if (isect == null)	return;

		// build the cell from the grid
		
		double cellSize = getSpacing();
		double invSize = 1.0 / cellSize;

		double cellXVal = isect.x * invSize;
		double cellYVal = isect.y * invSize;
		double cellZVal = isect.z * invSize;

		// Floor and ceil bracket the hit by whole cells. With spacing 2 and x = 3.4, x / 2 = 1.7,
		// giving min 2 and max 4.
		double minCellX = Math.floor(cellXVal) * cellSize;
		double minCellY = Math.floor(cellYVal) * cellSize;
		double minCellZ = Math.floor(cellZVal) * cellSize;
		double maxCellX = Math.ceil(cellXVal) * cellSize;
		double maxCellY = Math.ceil(cellYVal) * cellSize;
		double maxCellZ = Math.ceil(cellZVal) * cellSize;
		
		// A coordinate lying exactly on a grid line, such as the plane's own coordinate, gives
		// floor equal to ceil; the max is then pushed by 1.0 regardless of spacing.
		if (minCellX == maxCellX) maxCellX += 1.0;
		if (minCellY == maxCellY) maxCellY += 1.0;
		if (minCellZ == maxCellZ) maxCellZ += 1.0;
		
		AARectangle poly = null;
		
		switch (bestPlane.v2)
		{
		case 0:		// x-plane
			// Only the two in-plane ranges shape the rectangle; the third axis range is not used.
			poly = new AARectangle((byte) 0, 0, minCellY, minCellZ, maxCellY, maxCellZ,  false);
			break;
		case 1:		// y-plane
			poly = new AARectangle((byte) 1, 0, minCellX, minCellZ, maxCellX, maxCellZ,  false);
			break;
		case 2:		// z-plane
			poly = new AARectangle((byte) 2, 0, minCellX, minCellY, maxCellX, maxCellY,  false);
			break;
		}

		if (poly == null)	return;
		
		// The lambdas need an effectively final variable, and poly is reassigned in the switch.
		final AARectangle fpoly = poly;
		
		isects.addFace(this, isect, () -> fpoly
			, () -> fpoly.getNormal(true), IPrimProps.DEF);
	}

}
