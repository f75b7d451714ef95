/*
 * Draws a polygon on the plane of its base tool. Moving the mouse replaces a test point at the
 * cursor's plane location, and each left release adds a vertex. Enter or a right release closes
 * the polygon, and a right release cancels it when it cannot be closed. Leaving the view drops the
 * test point.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.PolyBuilder;
import merlin.mv.ModelView;

public class NewPolyTool extends NewPlanarGeomTool<PolyBuilder>
{
   public NewPolyTool(ModelView mv)
   {
      super(mv, new Func());
      // Right-click cancel is turned off so that BUTTON3 reaches mouseReleased, which closes or
      // cancels the polygon itself.
      setCancelOnRightClick(false);
   }

   private void addPoint(Point2d p)
   {
      // Both helpers ignore null locations. mouseReleased calls the builder directly with its own
      // null check.
      if (p == null) return;
      props().addPoint(p);
   }

   private void addTestPoint(Point2d p)
   {
      if (p == null) return;
      props().addTestPoint(p);
   }
   
   @Override
   public void cancel()
   {
      props().cancel();
      super.cancel();
   }

   @Override
   public void keyPressed(KeyEvent e)
   {
      super.keyPressed(e);
      switch (e.getKeyCode())
      {
         case KeyEvent.VK_ENTER:
            // Enter closes the polygon through the builder only; unlike a right release, it does
            // not call finish on the tool.
            props().closePoly(e.getComponent());
            break;
      }
   }
   
   @Override
   protected String getShapeName()
   {
      return Intl.intl("Polygon");
   }
   
   @Override
   protected String getStatusMessage()
   {
      // The label number is the count of placed points. With no points the current add location is
      // shown; otherwise the last placed point is shown, lifted to the Z plane. For example, after
      // 3 points it reads "Point 3" with the third point's location.
      List<Point2d> points = props().getPoints();
      int num = points.size();
      Point3d nextPoint =
         points.isEmpty() ? getAddLoc() : getLoc(points.get(points.size() - 1));
      return String.format(Intl.intl("Polygon - Point %d: %s"),
         num, toString(nextPoint));
   }
   
   protected static class Func extends NewPlanarGeomTool.Func<PolyBuilder, NewPolyTool>
   {
      @Override
      public Cursor getCursor(NewPolyTool tool)
      {
         return null;
      }
      
      @Override
      public void mouseExited(NewPolyTool tool, MouseEvent e) {
         tool.props().cancelTestPoint();   
      }
      
      @Override
      public void mouseMoved(NewPolyTool tool, MouseEvent e)
      {
         // Nothing changes once the polygon is complete. The old test point is cancelled before
         // the new one is added, and a null location leaves the previous test point in place.
         if (tool.props().isComplete()) return;
         tool.props().pause();
         Point2d addLoc = tool.getPlanarAddLoc();
         if (addLoc != null) {
            tool.props().cancelTestPoint();
            tool.addTestPoint(addLoc);
         }
         tool.props().resume();
      }
      
      @Override
      public void mouseReleased(NewPolyTool tool, MouseEvent e)
      {
         switch (e.getButton())
         {
            case MouseEvent.BUTTON1:
               Point2d addPoint = tool.getPlanarAddLoc();
               if (addPoint != null) {
                  tool.props().addPoint(addPoint);
               }
               break;
            case MouseEvent.BUTTON3:
               // A right release closes and finishes the polygon when possible; otherwise it
               // cancels both the builder and the tool.
               if (tool.props().canClosePoly()) {
                  tool.props().closePoly(e.getComponent());
                  tool.finish();
               } else {
                  tool.props().cancel();
                  tool.cancel();
               }
               break;
         }
      }
   }
}
