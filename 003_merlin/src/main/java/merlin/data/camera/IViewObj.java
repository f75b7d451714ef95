/*
 * Lets a view object's camera location be edited as point geometry. getGeom wraps the CameraRecord
 * location in a new Point node, and setGeom moves the camera to a given point.
 */
package merlin.data.camera;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.nativebuffered.CameraRecord;

public interface IViewObj extends IMutableGeomSrc
{
	public CameraRecord getCameraState();
	public void setCameraState(CameraRecord cs);
	
	/** Control the object's position. */
	default public void setGeom(IGeomNode node) {
		// Only geometry that flattens to a Point is accepted; anything else, or an unchanged
		// location, returns without touching the state. The new reference point is the new
		// location plus the vector Util3D.vector gives for the old loc and ref. Up, zoom, clipping
		// and frustum are kept.
		IGeom geom = node.flatten().getLocalGeom();
		if (!(geom instanceof Point)) return;
		Point p = (Point) geom;
		
		CameraRecord cr = getCameraState();
		if (p.loc.equals(cr.loc)) return;
		Vector3d oldRefDir = Util3D.vector(cr.loc, cr.ref);
		Point3d newRef = Util3D.add(p.loc, oldRefDir);
		cr = new CameraRecord(p.loc, newRef, cr.up, cr.zoom, cr.zoomLoc, cr.near, cr.far, cr.frustum);
		setCameraState(cr);
	}
	
	/** Get the current location. */
	default public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(new Point(getCameraState().loc));
	}
}
