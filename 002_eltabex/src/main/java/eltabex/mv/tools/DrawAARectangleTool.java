/*
 * Lets the user draw an axis-aligned rectangle from two clicks. Each added point rebuilds the
 * rectangle from the first and last history points and publishes it to listeners as geometry slot
 * 0, or removes slot 0 when no rectangle can be built. The tool finishes once two points are
 * committed, and finish reports whether d_rect exists. Under a perspective camera the second point
 * is first projected onto an axis-aligned plane through the first point. That plane is chosen from
 * the planar faces both points snapped to, or else from the axis along which the two points differ
 * least.
 */
package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.mv.gui.ValueEditorUtil;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.ValueEditor;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.util.Pair;

public class DrawAARectangleTool extends ADrawTool {

	private AARectangle d_rect = null;

	public DrawAARectangleTool(IToolController mv, DrawProps toolProps) {
		super(mv, toolProps, DrawProps.GeomSpace.S2D);
	}
	
	@Override
	public Class<? extends IGeom> getGeomType() {
		return AARectangle.class;
	}
	
	@Override
	protected void initValueEditor(ValueEditor editor) {
		ValueEditorUtil.configureLocation(editor, Intl.intl("First Point (x,y,z)"));
		ValueEditorUtil.configureOffset(editor, null, Intl.intl("Dimensions (L,W,H)"), Intl.intl("Second Point (x,y,z)"));
	}
	
	@Override
	protected boolean getSnapToWorkingPlane() {
		return false;
	}

	@Override
	public void pointAdded(MouseHistory history, MouseHistory.Point point) {
		updateRect();
		// Only the second committed click finishes; uncommitted points just refresh the preview.
		if(history.committedSize() == 2) {
			finish();
		}
		repaintSurface();
	}
	
	@Override
	public void finish() {
		fireFinish(d_rect != null);
		super.finish();
	}

	@Override
	public void reset() {
		fireRemove(0);
		d_rect = null;
		super.reset();
	}
	
	@Override
	protected CursorTool.SnapInfo nextEditorPoint(Point3d p) {
		CursorTool.SnapInfo si = super.nextEditorPoint(p);
		return si;
	}
	
	private void updateRect() {
		d_rect = construct();
		
		if(d_rect != null) {
			fireUpdate(0, GeomNodeUtil.newNode(d_rect), null);
		} else {
			fireRemove(0);
		}
	}
	
	private AARectangle construct() {
		// With fewer than two points there is nothing to build, and the null result makes
		// updateRect remove slot 0.
		if(getClickHistory().size() < 2) {
			return null;
		}
		
		Deque<MouseHistory.Point> history = getClickHistory().getHistory();
		
		// adjust for perspective viewing.
		
		MouseHistory.Point p1 = history.getFirst();
		MouseHistory.Point p2 = history.getLast();
		
		// In perspective the second pick can land at a different depth from the first, for example
		// on another face. Projecting it onto the axis-aligned plane through the first point keeps
		// both corners coplanar. Orthographic picks are used unchanged.
		if(getView().getCamera() instanceof PerspectiveCamera) {
			Pair<Vector3d, Point3d> planeInfo = getDrawingPlane(p1, p2);
			
			Plane3d rectPlane = alignToAxis(planeInfo.v1, planeInfo.v2);
			
			Point3d ptA = p1.p;
			Point3d ptB = rectPlane.projectOntoPlane(p2.p);

			return AARectangle.construct(ptA, ptB, 1e-09, false);
		} else {
			return AARectangle.construct(p1.p, p2.p, 1e-09, false);
		}
	}
	
	private static Plane3d alignToAxis(Vector3d normal, Point3d p) {
		// Align the plane to a cartesian plane. Picking the most-parallel plane (xy, xz and yz)
		switch(Util3D.getClosestAxis(normal)) {
		case 0:
			normal = new Vector3d(1, 0, 0);
			break;
		case 1:
			normal = new Vector3d(0, 1, 0);
			break;
		default:
			normal = new Vector3d(0, 0, 1);
			break;
		}
		
		return new Plane3d(normal, p);
	}
	
	/**
	 * Returns a plane normal paired with the first point, and alignToAxis then snaps that normal
	 * to x, y or z.
	 */
	private Pair<Vector3d, Point3d> getDrawingPlane(MouseHistory.Point hp1, MouseHistory.Point hp2) {
		Collection<IsectInfo> p1Isects = hp1.snap.snaps;
		Collection<IsectInfo> p2Isects = hp2.snap.snaps;
		
		List<Plane3d> p1Planes = getFacePlanes(p1Isects);
		List<Plane3d> p2Planes = getFacePlanes(p2Isects);
		
		Point3d p0 = hp1.p;
		Point3d p1 = hp2.p;
	
		if(p1Planes.isEmpty() || p2Planes.isEmpty()) {
			// not selecting against a plane in both points. Align with the closest axis
		} else { 
			// both points are on a planar face. Now pick the plane which they have in common
			List<Plane3d> sharedPlanes = new ArrayList<Plane3d>();
			
			for(Plane3d plane1 : p1Planes) {
				for(Plane3d plane2 : p2Planes) {
					// Planes with opposite-facing normals count as the same plane. Several
					// matching pairs can add the same plane more than once.
					if(plane1.epsilonEquals(plane2, 1e-6) || plane1.epsilonEquals(plane2.negate(), 1.0e-6)) {
						sharedPlanes.add(plane1);
					}
				}
			}
	
			// Picks the shared plane whose normal has the largest absolute x, y or z component.
			// For normals (0,0,1) and (0.6,0,0.8) the scores are 1 and 0.8, so the first wins, and
			// ties keep the earlier plane because the test is strict.
			if(sharedPlanes.size() > 1) {
				// select the most-in-plane common plane. (similar to picking closest axis above)
				double maxDot = 0;
				Plane3d bestPlane = null;
				
				Vector3d[] dirs = new Vector3d[] { GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS };
				
				for(Plane3d plane : sharedPlanes) {
					for(Vector3d dir : dirs) {
						double dot = Math.abs(dir.dot(plane.getNormal()));
						if(dot > maxDot) {
							maxDot = dot;
							bestPlane = plane;
						}
					}
				}

				if(bestPlane != null) {
					return new Pair<Vector3d, Point3d>(bestPlane.getNormal(), p0);
				}
			}
	
			// With exactly one shared plane, or when no plane scored above zero, the first shared
			// plane is used.
			if(!sharedPlanes.isEmpty()) {
				Plane3d plane = sharedPlanes.get(0);
				return new Pair<Vector3d, Point3d>(plane.getNormal(), p0);
			}
		}

		// didn't select against a planar face, or points are on different planes with no alignment. Align to closest axis
		double dx = Math.abs(p0.x - p1.x);
		double dy = Math.abs(p0.y - p1.y);
		double dz = Math.abs(p0.z - p1.z);
		
		// pick the axis of least deviation; the side the rectangle will be on
		Vector3d axis;
		if(dx <= dy && dx <= dz) {
			axis = new Vector3d(1, 0, 0);
		} else if(dy <= dx && dy <= dz) {
			axis = new Vector3d(0, 1, 0);
		} else {
			axis = new Vector3d(0, 0, 1);
		}
		
		return new Pair<Vector3d, Point3d>(axis, p0);
	}
	
	/**
	 * Collects a plane for each snapped polygon hit, built from the polygon's normal and the hit
	 * point.
	 */
	private List<Plane3d> getFacePlanes(Collection<IsectInfo> isects) {
		List<Plane3d> planes = new ArrayList<Plane3d>();
		
		IsectInfo prevIsect = null;
		
		for(IsectInfo isect : isects) { 
			// Hits without a primitive, and non-polygon primitives below, are skipped.
			if(isect.getPrim == null) {
				continue;
			}
			
			IPrimitive prim = isect.getPrim.get(); 
			
			if(!(prim instanceof IPolygon)) {
				continue;
			}
			
			// Stops at the first polygon hit whose prox compares greater than the previously
			// accepted one. When hits arrive in prox order, only the hits tied with the nearest
			// are kept.
			if(prevIsect != null && isect.prox.compareTo(prevIsect.prox) > 0) {
				break;
			}
		
			Vector3d normal = ((IPolygon)prim).getNormal(true);
			
			planes.add(new Plane3d(normal, isect.isectPoint));
			prevIsect = isect;
		}
		
		return planes;
	}

}
