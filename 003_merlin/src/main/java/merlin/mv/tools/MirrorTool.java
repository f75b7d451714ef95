/*
 * Defines a mirror plane from two points and a plane vector, then passes it to the MirrorManip
 * props for the transform. The first point follows the cursor until a left press commits it; after
 * that, the second point follows the cursor. Each change of the second point recomputes the plane
 * and pushes it to props. On activation the plane vector is taken from the camera's view vector,
 * so the plane contains the viewing direction and the line from the first point to the second. A
 * left release commits a dragged second point and runs the transform when props allow it.
 * MirrorDisp redraws the point markers and the connecting line after every change.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;
import merlin.manip.MirrorManip;
import merlin.mv.ModelView;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.units.UnitPoint3D;
import melvotra.util.theUtil;

public class MirrorTool extends ATransformTool<MirrorManip>
{
	private UnitPoint3D d_p1;
	private UnitPoint3D d_p2;
	/**
	 * Until a point is committed, mouse movement keeps replacing it.
	 */
	private boolean d_p1Committed;
	private boolean d_p2Committed;
	private Vector3d d_planeVec; // d_planeVec lies within the final plane
	
	private final MirrorDisp d_display;
	
	public MirrorTool(ModelView mv)
	{
		super(mv, new Func());
		
		d_display = new MirrorDisp();
		
		// reset calls d_display.update, so the display must be built first; reset also creates
		// d_planeVec, which setPlaneVec needs.
		reset();
	}
	
	public IDisplayable getDisplay()
	{
		return d_display;
	}
	
	private void setPlaneVec(Vector3d vec)
	{
		// The vector is copied into the existing field and normalized; the plane itself is only
		// recomputed the next time the second point is set.
		d_planeVec.set(vec);
		d_planeVec.normalize();
		
		d_display.update();
	}
	
	private void setPoint(int ix, UnitPoint3D point, boolean commit)
	{
		if (ix == 0)
		{
			d_p1 = point;
			d_p1Committed = commit;
		}
		else
		{
			d_p2 = point;
			d_p2Committed = commit;
			
			// Only the second point pushes a plane to props, and the value pushed is null while
			// the plane cannot be formed.
			props().setPlane(getMirrorPlane());
		}
		
		d_display.update();
	}
	
	private Vector3d getPlaneVec2()
	{
		return Util3D.vectorN(d_p1.getPoint3dValue(Geometry.LENGTH_UNIT), d_p2.getPoint3dValue(Geometry.LENGTH_UNIT));
	}
	
	@Override
	public void reset()
	{
		d_planeVec = new Vector3d(0, 0, 1);
		d_p1 = null;
		d_p2 = null;
		d_p1Committed = d_p2Committed = false;
		d_display.update();
	}
	
	private Plane3d getMirrorPlane()
	{
		// No plane exists until both points are set and distinct.
		if (d_p1 == null || d_p2 == null || d_p1.equals(d_p2))
			return null;
		
		Vector3d planeVec2 = getPlaneVec2();
		
		// reject parallel plane vectors, which cannot span a plane
		double dot = planeVec2.dot(d_planeVec);
		// Vectors that are nearly parallel are rejected, e.g. a plane vector of (0,0,1) with
		// points differing only in z gives |dot| = 1.
		if (theUtil.eq(Math.abs(dot), 1, 1e-6))
			return null;
		
		// cross product gives the plane normal
		Vector3d normal = new Vector3d();
		// The normal is perpendicular to both vectors, e.g. (0,0,1) × (1,0,0) = (0,1,0), giving
		// the plane y = 0 through p1 when p1 is the origin.
		normal.cross(d_planeVec, planeVec2);
		return new Plane3d(normal, d_p1.getPoint3dValue(Geometry.LENGTH_UNIT));
	}
	
	@Override
	public void activate()
	{
		super.activate();
		
		// automatically set plane vector according to viewing angle
		Camera cam = getView().getCamera();
		Vector3d planeVec = cam.getViewVector(); 
		planeVec.normalize();
		setPlaneVec(planeVec);
	}
	
	////////////////
	// CLASSES
	////////////////
	
	private class MirrorDisp extends GenericActor
	{
		public MirrorDisp()
		{
			setPointSize(10);
			setLineWidth(2);
		}
		
		public void update()
		{
			// Rebuilt from scratch: nothing when p1 is null, one red point for p1 alone, and both
			// points with a red line once p2 is set.
			resetData();
			
			if (d_p1 != null)
			{
				Point3d p1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
				addPoint(p1, Color.RED);
				
				if (d_p2 != null)
				{
					Point3d p2 = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);
					addPoint(p2, Color.RED);
					
					addLine(p1, p2, Color.RED);
				}
			}
			
			finalizeData();
			MirrorTool.this.repaintSurface();
		}
	}
	
	protected static class Func extends ATransformTool.Func<MirrorManip, MirrorTool>
	{
		@Override
		public void mouseExited(MirrorTool tool, MouseEvent e)
		{
			// Leaving the view clears a first point that is only hovering; committed points are
			// kept.
			if (tool.d_p1Committed==false)
				tool.setPoint(0, null, false);
		}
		
		@Override
		public void mouseMoved(MirrorTool tool, MouseEvent e)
		{
			if (tool.d_p1Committed==false)
			{
				UnitPoint3D up1 = tool.getFirstPoint(false);
				tool.setPoint(0, up1, false);
			}
			else
			{
				// Moves use the getP1 snap; presses below use the getP0 snap; the first point is
				// passed to getNextPoint.
				UnitPoint3D up = tool.getNextPoint(tool.d_p1, tool.getP1().referenceSnap, tool.getP1().isSnapped());
				tool.setPoint(1, up, false);
			}
		}

		@Override
		public void mousePressed(MirrorTool tool, MouseEvent e)
		{
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				if (tool.d_p1Committed == false)
				{
					UnitPoint3D up = tool.getFirstPoint(true);
					tool.setPoint(0, up, true);
				}
				else
				{
					UnitPoint3D up = tool.getNextPoint(tool.d_p1, tool.getP0().referenceSnap, tool.getP0().isSnapped());
					tool.setPoint(1, up, true);
				}
			}
		}

		@Override
		public void mouseReleased(MirrorTool tool, MouseEvent e)
		{
			int pressedButton = e.getButton();
			
			if (pressedButton == MouseEvent.BUTTON1)
			{
				// Both the setPoint below, which sets the props plane, and the transform run
				// between pause and resume on the props.
				tool.props().pause();
				{
					// commit current drag'd point
					if (tool.dragAboveTolerance(0))
					{
						UnitPoint3D up = tool.getNextPoint(tool.d_p1, tool.getP1().referenceSnap, tool.getP1().isSnapped());
						tool.setPoint(1, up, true);
					}
					
					// The transform runs only when props report it can, e.g. not while the plane
					// is still null.
					if (tool.props().canTransform())
					{
						tool.props().transform(e.getComponent());
					}
				}
				tool.props().resume();
			}
		}
	}
}
