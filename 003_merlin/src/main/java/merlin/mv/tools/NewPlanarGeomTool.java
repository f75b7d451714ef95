/*
 * Base for tools that draw planar shapes on a horizontal plane at the builder's Z location. It
 * turns the view's pick ray into a point on that plane, or its 2D projection, for subclasses to
 * add as vertices. It also builds a status line from the shape name. Its Func ignores press,
 * release and move, and forwards drags to the tool's own mouseMoved.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.PlanarGeomBuilder;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import melvotra.geometry.Inter3D;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;

public abstract class NewPlanarGeomTool<T extends PlanarGeomBuilder> extends MerlinTool<T>
{
   public NewPlanarGeomTool(ModelView mv, Func<? extends T, ? extends NewPlanarGeomTool<T>> func)
   {
      super(mv, func);
   }

   @Override
   public void cancel()
   {
      // The builder is cancelled before the base cancel runs.
      props().cancel();
      super.cancel();
   }
   
   /**
    * Lifts a 2D point onto the plane, using the Z location converted to Geometry.LENGTH_UNIT. A
    * null input gives null.
    */
   protected Point3d getLoc(Point2d p2d)
   {
      if (p2d == null) return null;
      return new Point3d(p2d.x, p2d.y, props().getZLoc().getValue(Geometry.LENGTH_UNIT));
   }
   
   /**
    * There are three cases. A ray that already starts exactly on the plane returns its begin point
    * itself. An orthographic view drops the begin point straight onto the plane. A perspective
    * view intersects the ray with the plane at tolerance 1e-09, returning null if that fails. For
    * example, an orthographic begin of (3,4,10) with Z 0 gives (3,4,0).
    */
   protected Point3d getAddLoc()
   {
      CursorTool.Ray pickRay = getPickRay();
      if (pickRay.begin.z == props().getZLoc().getValue(Geometry.LENGTH_UNIT)) {
         return pickRay.begin;
      }
      if (isOrthoView())
      {
         return new Point3d(
            pickRay.begin.x,
            pickRay.begin.y,
            props().getZLoc().getValue(Geometry.LENGTH_UNIT));
      }
      else
      {
         Point3d intersection = new Point3d();
         if (Inter3D.lineZPlaneIntersection(intersection,
            pickRay.begin, pickRay.dir,
            props().getZLoc().getValue(Geometry.LENGTH_UNIT), 1e-09)) {
            return intersection;
         }
      }
      return null;
   }
      
   /**
    * Drops z from the plane point, and a null from getAddLoc passes through as null.
    */
   protected Point2d getPlanarAddLoc()
   {
      Point3d loc = getAddLoc();
      if (loc == null) return null;
      return new Point2d(loc.x, loc.y);
   }
   
   protected abstract String getShapeName();
   
   protected String getStatusMessage()
   {
      return getShapeName() + ": " + toString(getAddLoc());
   }
   
   /**
    * Dragging is routed to the tool's mouseMoved, so a drag updates the same way as a plain move.
    */
   protected static class Func<PropT extends PlanarGeomBuilder, ToolT extends NewPlanarGeomTool<PropT>>
      extends AToolFunction<ToolT>
   {
      @Override
      public Cursor getCursor(ToolT tool)
      {
         return null;
      }
      
      @Override
      public void mousePressed(ToolT tool, MouseEvent e) {}
      
      @Override
      public void mouseReleased(ToolT tool, MouseEvent e) {}
      
      @Override
      public void mouseMoved(ToolT tool, MouseEvent e) {}
      
      @Override
      public void mouseDragged(ToolT tool, MouseEvent event)
      {
         tool.mouseMoved(event);
      }
   }
}
