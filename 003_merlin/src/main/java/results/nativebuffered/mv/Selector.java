/*
 * Turns mouse selections on the scene component into native picks expressed in world coordinates.
 * A click becomes a ray from the near to the far plane, and a drag rectangle becomes a frustum
 * hull. Both use a View over the session's camera, and holding Ctrl passes append so the existing
 * selection is extended.
 */
package results.nativebuffered.mv;

import java.awt.event.MouseEvent;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import results.nativebuffered.session.Session;

import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.ISelectionLogic;
import melvotra.scene3d.picking.GeomPicker;

public class Selector implements ISelectionLogic {
	private final ResultsSceneView d_sceneView;
	private final View d_view;
	
	public Selector(ResultsSceneView sceneView, Session session) {
		d_sceneView = sceneView;
		// The camera is supplied on each use, so switching the session camera is picked up without
		// rebuilding the View.
		d_view = new View(d_sceneView.getComponent(), (Supplier<Camera>) () -> session.get(Session.CAMERA));
	}
	public void selectSingle(CursorTool tool, MouseEvent r, Point2d mousePos, GeomPicker snapper) {
		View view = d_view;
		// pick along the ray from the near to the far plane
		Point3d p1 = view.screenToWorld(new Point3d(mousePos.x, mousePos.y, 0.));
		Point3d p2 = view.screenToWorld(new Point3d(mousePos.x, mousePos.y, 1.));
		d_sceneView.pickPoint(p1, p2, r.isControlDown());
	}
	public void selectMultiple(CursorTool tool, MouseEvent e, Point2d p1, Point2d p2, GeomPicker snapper) {
		View view = d_view;
		// convert selection to a frustum hull
		Box3d box = view.toFrustum(p1, p2);
		ConvexHull hull = box.toConvexHull();
		d_sceneView.pickBox(hull, e.isControlDown());
	}
}
