package eltabex.mv.tools;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.mv.gui.ValueEditorUtil;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.ValueEditor;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.util.theUtil;

/**
 * Draws an axis-aligned box from two clicked corners, expanded out of their plane by the HEIGHT
 * property.
 */
public class DrawAABoxGeomTool extends ADrawTool {
	
	private AABoxGeom d_block = null;
	
	public DrawAABoxGeomTool(IToolController controller, DrawProps toolProps) {
		super(controller, toolProps, DrawProps.GeomSpace.S3D);
	}
	
    @Override
    public Class<? extends IGeom> getGeomType() {
        return AABoxGeom.class;
    }
	
	@Override
	protected boolean getSnapToWorkingPlane() {
		return false;
	}	
	
	@Override
	protected void initValueEditor(ValueEditor editor) {
		ValueEditorUtil.configureLocation(editor, Intl.intl("First Point (x,y,z)"));
		ValueEditorUtil.configureOffset(editor, null, Intl.intl("Dimensions (L,W,H)"), Intl.intl("Second Point (x,y,z)"));
	}
	
	@Override
	public void pointAdded(MouseHistory history, MouseHistory.Point p) {
	    // With fewer than two points there is no box yet, so any preview at slot 0 is cleared.
	    if(history.size() < 2) {
            d_block = null;
            fireRemove(0);
            return;
	    }
	    
	    List<Point3d> points = history.getAllPoints();
        Point3d p1 = points.get(0);
        Point3d p2 = points.get(1);
	    
	    AABox box = new AABox();

        // Both points span the first two dimensions; the extrusion below supplies the third.
        box.add(p1, p2);
        
        Vector3d extrudeDir = getBoxExtrusion(p1, p2);
        // When null, the box is built from the two points alone and may be flat in one axis.
        if(extrudeDir != null) {
            box.add(Util3D.add(p1, extrudeDir));
        }
        
        // The last argument is passed as 0 for every block drawn here.
        d_block = new AABoxGeom(box.getMin(), box.getMax(), 0);
        
        fireUpdate(0, GeomNodeUtil.newNode(d_block), null);

        // A committed point finishes the tool, so a drag-and-release creates the block in one
        // gesture.
        if(p.committed) {
            finish();
        }
        
        repaintSurface();
	}
	
	/**
	 * Returns the vector used to expand the box out of the plane of the
	 * two points. With an orthographic camera this is the reversed view
	 * direction; otherwise the box is only extruded in z when the points
	 * lie in an xy plane, and null is returned in any other orientation.
	 */
	protected Vector3d getBoxExtrusion(Point3d p1, Point3d p2) {
	    double height = getProps().get(DrawProps.HEIGHT).getValue(Geometry.LU);
        
        // Orthographic views extrude toward the viewer regardless of where the points lie.
        if(getView().getCamera() instanceof OrthoCamera) {
            Vector3d extrudeDir = new Vector3d(getView().getCamera().getViewVector());
            
            extrudeDir.normalize(); // don't use the magnitude from the camera. Just the direction
            extrudeDir.negate();
            extrudeDir.scale(height);
            
            return extrudeDir;
        } else {
            // only extrude along the xy plane. If the box is in a different orientation, return null
            Vector3d pDir = Util3D.vector(p1, p2);
            
            // A zero dot product with +z means the two points share a z value, so the box is
            // extruded up by the height.
            double dot = pDir.dot(GeomConstants.VEC3D_ZPOS);
            
            if(theUtil.eq0(dot, 1e-09)) {
                // the points are on the xy plane. Extrude in the z direction.
                return new Vector3d(0, 0, height);
            }
            
            return null; // points are parallel to a different plane
        }
	}
		
	@Override
	public void finish() {
		// Reports success only if a block was built, so finishing with fewer than two points
		// yields false.
		fireFinish(d_block != null);
		
		super.finish();
	}
	
	/**
	 * Clears the point history so the user can draw another
	 * block.
	 */
	@Override
	public void reset() {
		fireRemove(0);
		d_block = null;
		super.reset();
	}
}
