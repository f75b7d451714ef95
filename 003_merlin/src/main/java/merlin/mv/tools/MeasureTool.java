/*
 * Collects picked snap points into a polyline and reports its total length. A left-button release
 * appends the current snap point. Mouse movement briefly appends the hover point to preview the
 * next segment, then removes it. A right-button release passes the measured length to the
 * listener, clears the points and finishes the tool. The list d_points is shared by the display
 * built in createDisplay, the length sum in measurePath and the status text; in views whose camera
 * is not a PerspectiveCamera, each point is projected onto the camera's reference plane before
 * lengths are summed.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.GeomDispMgr;
import merlin.mv.displays.IMerlinDisplay;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.units.UnitDouble;

public class MeasureTool extends CursorTool
{
	public interface IMeasureListener
	{
		/** invoked when a new measurement is made */
		public void measurementMade(UnitDouble len);
	}
	
	/**
	 * Display whose geometry source updateActor replaces after each change to the point list.
	 */
	private final GeomDispMgr.Display d_actor;
	private IMeasureListener d_measureListener;
	/**
	 * Committed points in click order; the move and status callbacks append a hover point and must
	 * remove it again before returning.
	 */
	private final List<Point3d> d_points;
	
	public MeasureTool(ModelView mv)
	{
		super(mv, new Func());
		
		setSnapInfo(SnapMode.ANY, null);
		
		d_points = new ArrayList<Point3d>();
		// createDisplay reads the d_points field, so the list must be assigned before this call;
		// with zero points it yields an empty geometry.
		d_actor = new GeomDispMgr.Display(mv.getDisplayProps(), createDisplay(d_points));
	}
	
	protected IMerlinGeomSrc createDisplay(List<Point3d> points)
	{
		// Fewer than two points cannot form a segment, so an empty geometry is returned; after the
		// first click, only the hover preview (two points) draws a line.
		if (d_points.size() < 2)
			return new ImportedGeom("");
		
		PolyLine pl = new PolyLine(
			d_points.toArray(new Point3d[d_points.size()]));
		
		final IPrimProps props = new IPrimProps.Edge(Color.YELLOW, 3, IPrimProps.DEF_STIPPLE, 0);
		return new ImportedGeom("", new DisplayGeom(GeomNodeUtil.newNode(pl), props));
	}
	
	public IMerlinDisplay getDisplay()
	{
		return d_actor;
	}
	
	public void setListener(IMeasureListener listener)
	{
		d_measureListener = listener;
	}
	
	/**
	 * Sums the distances between consecutive filtered points, e.g. (0,0,0), (3,4,0), (3,4,12) give
	 * 5 + 12 = 17 in Geometry.LENGTH_UNIT; with zero or one point the loop body never runs and the
	 * length is 0.
	 */
	private UnitDouble measurePath()
	{
		// accounts for refplane filtering, whereas the points in d_points are not exactly
		// the points that were snapped to
		
		List<Point3d> filtered = new ArrayList<Point3d>(d_points.size());
		for (Point3d p : d_points)
			filtered.add(filterPoint(p));
		
		double length = 0;
		for (int m = 0; m < filtered.size()-1; m++)
		{
			Point3d p1 = filtered.get(m);
			Point3d p2 = filtered.get(m+1);
			length += p1.distance(p2);
		}
		
		return new UnitDouble(length, Geometry.LENGTH_UNIT);
	}
	
	@Override
	public void cancel()
	{
		pauseRepaint();
		{
			d_points.clear();
			updateActor(d_points);
			
			super.cancel();
		}
		resumeRepaint();
	}
	
	/**
	 * A perspective camera leaves the point unchanged; otherwise the pick ray through the point is
	 * intersected with the camera's reference plane at tolerance 1e-6, and the original point is
	 * kept when the intersection is null.
	 */
	private Point3d filterPoint(Point3d p)
	{
		final Camera cam = getView().getCamera();
		if (cam instanceof PerspectiveCamera)
			return p;
		
		// ortho filter to reference plane
		
		final Plane3d viewPlane = cam.getRefPlane();
		
		CursorTool.Ray pickRay = getPickRay(p);
		Point3d filtered = Inter3D.rayPlaneIntersection(
			pickRay.begin, pickRay.dir, viewPlane, 1e-6);
			
		return filtered != null ? filtered : p;
	}
	
	private void updateActor(List<Point3d> points)
	{
		d_actor.setSource(createDisplay(points));
		repaintSurface();
	}
	
	protected static class Func extends AToolFunction<MeasureTool>
	{
		@Override
		public Cursor getCursor(MeasureTool tool)
		{
			return null;
		}
		
		@Override
		public void mousePressed(MeasureTool tool, MouseEvent e)
		{
		}
		
		@Override
		public void mouseMoved(MeasureTool tool, MouseEvent e)
		{
			// The hover point is added only for the rebuild and then removed, so the preview
			// segment is drawn without being committed.
			tool.d_points.add(new Point3d(tool.getP1().referenceSnap));
			tool.updateActor(tool.d_points);
			tool.d_points.remove(tool.d_points.size()-1);
		}
		
		@Override
		public void mouseDragged(MeasureTool tool, MouseEvent e)
		{
		}
		
		@Override
		public void mouseReleased(MeasureTool tool, MouseEvent e)
		{
			// The left button commits the snapped point; a copy is stored so later changes to
			// referenceSnap do not move it.
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				tool.d_points.add(new Point3d(tool.getP1().referenceSnap));
				tool.updateActor(tool.d_points);
			}
			else if (e.getButton() == MouseEvent.BUTTON3)
			{
				// commit point
				tool.updateActor(tool.d_points);
				
				// The listener runs before the points are cleared below, so measurePath still sees
				// every committed point.
				tool.resumeRepaint();
				{
					// notify listener
					if (tool.d_measureListener != null)
						tool.d_measureListener.measurementMade(tool.measurePath());
				}
				tool.pauseRepaint();
				
				// clear
				tool.d_points.clear();
				tool.updateActor(tool.d_points);
				
				tool.finish();
			}
		}
		
		@Override
		public String getStatusMessage(MeasureTool tool)
		{
			final Point3d p = tool.getP1().referenceSnap;
			// The number shown is the index the next committed point will get, e.g. "Point 3"
			// after two clicks.
			String msg = String.format(Intl.intl("Point %d: %s"), tool.d_points.size()+1, tool.toString(p));
			if (tool.d_points.size() > 0)
			{
				// The hover point is appended only to measure up to the cursor, e.g. committed
				// (0,0,0) with the cursor at (3,4,0) shows a total length of 5; it is removed
				// again right after.
				tool.d_points.add(p);
				UnitDouble len = tool.measurePath();
				tool.d_points.remove(tool.d_points.size()-1);
				msg += "        ";
				msg += String.format(Intl.intl("[total length = %s]"), tool.toString(len.getValue(Geometry.LENGTH_UNIT)));
			}
			return msg;
		}
	}
}
