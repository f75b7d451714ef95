/*
 * Base class for tools that move a selection through an ATransformManip. On activation the
 * manipulator gets the current valid selection with zero copies. Holding control while a key event
 * arrives switches to one-copy mode. Once the manipulator reports objects transformed or
 * cancelled, the tool finishes. getFirstPoint and getNextPoint turn picks into world points.
 * getNextPoint keeps later points on a plane facing the viewer through an anchor, so dragging in
 * open space still gives a definite position.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.actions.TransformAction;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.manip.ATransformManip;
import merlin.manip.TranslateManip;
import merlin.mv.ModelView;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.units.UnitPoint3D;

public abstract class ATransformTool
	<T extends ATransformManip>
extends MerlinTool<T>
{
	public ATransformTool(ModelView mv, Func<T,? extends ATransformTool<T>> func)
	{
		super(mv, func);
	}
	
	@Override
	public void cancel()
	{
		// The manipulator is cancelled first, then local state is reset, and the superclass cancel
		// runs last.
		props().cancel();
		reset();
		super.cancel();
	}

	@Override
	public void finish()
	{
		reset();
		super.finish();
	}

    @Override
    public void activate()
    {
		super.activate();
        // The pause groups the copy count and selection changes into a single notification.
        props().pause();
        props().setNumCopies(0);
		MerlinData md = MerlinApp.getApp().getData();
        Collection<? extends IMerlinObj> sel = TransformAction.getValidObjs(md);
        props().setSelection(sel);
        props().resume();
    }
    
    @Override
    public void deactivate()
    {
        // Clearing the selection on deactivate stops the manipulator from keeping objects from
        // this session.
        props().setSelection(Collections.emptySet());
        super.deactivate();
    }
    
    @Override
    protected void propsChanged(T props, Object arg)
    {
    	// Either event ends the operation, so the tool finishes itself and does not wait for
    	// further input.
    	if (props.aPropChanged(
    		ATransformManip.OBJS_TRANSFORMED,
    		TranslateManip.CANCELLED))
    	{
    		finish();
    	}
    }

	private void updateCopyMode(int modifiers)
	{
		// The copy mode reads the modifier state after the key event. For example, pressing
		// control sets one copy, and releasing it sets zero copies.
		boolean copyMode = (modifiers & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK;
		int numCopies = copyMode ? 1 : 0;
		props().setNumCopies(numCopies);
	}

    @Override
    public void keyPressed(KeyEvent e)
    {
        pauseRepaint();
        super.keyPressed(e);
        updateCopyMode(e.getModifiersEx());
        resumeRepaint();
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
        pauseRepaint();
        super.keyReleased(e);
        updateCopyMode(e.getModifiersEx());
        resumeRepaint();
	}
    
	/**
	 * With first true, the tool reads P0, otherwise P1. A snapped pick returns the snap point
	 * directly.
	 */
	protected UnitPoint3D getFirstPoint(boolean first)
	{
		Point3d snapPoint;
		if (first)
		{
			snapPoint = getP0().referenceSnap;
			if (getP0().isSnapped())
				return new UnitPoint3D(snapPoint, Geometry.LENGTH_UNIT);
		}
		else
		{
			snapPoint = getP1().referenceSnap;
			if (getP1().isSnapped())
				return new UnitPoint3D(snapPoint, Geometry.LENGTH_UNIT);
		}
		/*
		 *	Not snapped to a point so get a pick ray and get
		 *	the world point at its midpoint.
		 */
		Ray pickRay = getPickRay(snapPoint);
        // Without a snap, the point lies halfway along the pick ray: begin plus half of dir.
        Point3d mid = Util3D.add(pickRay.begin, Util3D.scale(pickRay.dir, 0.5));
        return new UnitPoint3D(mid, Geometry.LENGTH_UNIT);
	}

	protected UnitPoint3D getNextPoint(UnitPoint3D anchor, Point3d point, boolean pointSnapped)
	{
		Camera cam = getView().getCamera();
		// In a perspective view, a snapped point is kept as it is. Every other case is projected
		// onto the viewer-facing plane.
		if ((cam instanceof PerspectiveCamera) && pointSnapped)
			return new UnitPoint3D(point, Geometry.LENGTH_UNIT);

		//need to get the point on a plane perpendicular to the view that includes the anchor point.
		Vector3d viewVec = cam.getViewVector();
		viewVec.normalize();
		// The normalized, reversed view vector serves as the plane normal, and the plane passes
		// through the anchor.
		viewVec.negate();
		Plane3d plane = new Plane3d(viewVec, anchor.getPoint3dValue(Geometry.LENGTH_UNIT));
		
		Ray pickRay = getPickRay(point);
		Point3d isect = Inter3D.linePlaneIntersection(pickRay.begin, pickRay.dir, plane, 1e-6);

		/*
		 *	For an orthogonal view the point should never be parallel to
		 *	the plane so this should *always* generate a valid point.
		 */
		assert isect != null;

		return new UnitPoint3D(isect, Geometry.LENGTH_UNIT);
	}
	
    protected static class Func
    	<PropT extends ATransformManip, ToolT extends ATransformTool<PropT>>
	extends AToolFunction<ToolT>
	{
    	@Override
    	public Cursor getCursor(ToolT tool)
    	{
    		return null;
    	}

		@Override
		public void mousePressed(ToolT tool, MouseEvent e)
		{
		}

		@Override
		public void mouseReleased(ToolT tool, MouseEvent e)
		{
		}

		@Override
		public void mouseMoved(ToolT tool, MouseEvent e)
		{
		}

		@Override
		public void mouseDragged(ToolT tool, MouseEvent e)
		{
        	// A drag is handled as a move, so the manipulator keeps tracking the cursor while a
        	// button is held.
        	tool.mouseMoved(e);
		}
	}
}
