/*
 * Places a corridor-type element in three steps, driven by the builder's current step. At step 0
 * the first start point follows the cursor and is fixed on press. At step 1 a drag sets a second
 * start point. At step 2 moving and releasing picks an end point. The mouse handlers in Func write
 * candidate points into the builder, and propsChanged reacts to its change flags by rebuilding the
 * single preview kept in d_lastDisplay on the first tool scene. Snapping skips face hits and
 * accepts only occupiable egress objects that are not corridors.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.builders.CorridorBuilder;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.mv.displays.MerlinDispProps;

import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ISceneObject;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IsectInfo;

public class NewCorrTool2Pt<T extends CorridorBuilder> extends MerlinTool<T>
{
   public NewCorrTool2Pt(ModelView mv)
   {
      super(mv, new Func());
      setSnapInfo(SnapMode.FILTERED_TWO_PASS, new SnapFilter());
   }

   @Override
   protected void propsChanged(T props, Object arg)
   {
      // Any of these flags makes the current preview stale, so the preview is rebuilt and the
      // surface repainted.
      if (props().aPropChanged(CorridorBuilder.CANCELLED, CorridorBuilder.WIDTH_CHANGED,
         CorridorBuilder.POINT_SET))
      {
         regenDisplay();
         repaintSurface();
      }
      // This check comes after the redraw branch, so when a point change and completion arrive
      // together, the preview is refreshed before finish runs.
      if (props().aPropChanged(CorridorBuilder.COMPLETED))
      {
         finish();
      }
   }
   
   @Override
   public void deactivate()
   {
      // The preview is removed before the base deactivation runs, and the repaint afterwards
      // clears it from the screen.
      removeLastDisplay();
      super.deactivate();
      repaintSurface();
   }
   
   @Override
   public void cancel()
   {
      // The builder is cancelled before the base tool's own cancel runs.
      props().cancel();
      super.cancel();
   }

   /**
    * Hits on faces never snap. Pick objects must implement IEgressOccupiable and must not be an
    * EgressCorridor or a subclass of it, so points snap to other occupiable objects but never onto
    * an existing corridor.
    */
   private class SnapFilter extends DefaultFilter
   {

      public boolean acceptGeomType(GeomType type)
      {
         return type != GeomType.FACE;
      }

      @Override
      public boolean acceptPickObjType(Class type)
      {
         return IEgressOccupiable.class.isAssignableFrom(type)
                && !EgressCorridor.class.isAssignableFrom(type);
      }
      
   }
   
   @Override
   protected void toggleModifier()
   {
      // Negating flips the width's sign, and a second toggle restores the original value.
      props().setWidth(props().getWidth().negate());
   }
   
   private void removeLastDisplay()
   {
      // Nulling the field after removal makes repeated calls no-ops.
      if (d_lastDisplay != null)
      {
         getModelView().getToolScenes()[0].removeObjects(d_lastDisplay);
         d_lastDisplay = null;
      }
   }

   /**
    * Produces one of three outcomes: no preview when there is no first point, a thick line along
    * the start points when build returns null, or a full geometry display of the built corridor.
    */
   private void regenDisplay()
   {
      removeLastDisplay();
      if (props().getPoint(0) == null) return;
      EgressCorridor corr = props().build();
      if (corr == null)
      {
         // With a second point, the three-point start segment is drawn; with only the first point,
         // the two-point variant is drawn. Only points[0] and points[1] are used.
         Point3d[] points; if (props().getPoint(1) != null) {
            points = props().getStartPoints3();
         } else {
            points = props().getStartPoints2();
         }
         if (points != null)
         {
            GenericActor actor = new GenericActor();
            actor.resetData();
            actor.setLineWidth(6.0);
            actor.setEdgeColor(MerlinDispProps.CORRIDOR_COLOR);
            actor.addLine(points[0], points[1]);
            actor.finalizeData();
            d_lastDisplay = actor;
            // A line actor is added as a renderable, while a built corridor is added as a scene
            // object. removeObjects takes either kind through the same field.
            getModelView().getToolScenes()[0].addRenderableObjects((IRenderable) d_lastDisplay);
         }
      }
      else
      {
         d_lastDisplay = new GeomDisplay(
            ((ModelView) getModelView()).getDisplayProps(), corr);
         getModelView().getToolScenes()[0].addSceneObjects((ISceneObject) d_lastDisplay);
      }
   }
   
   /**
    * The one preview currently in tool scene 0, or null when none is shown. regenDisplay always
    * removes it before assigning a new one, so at most one preview exists at a time.
    */
   private IDisplayable d_lastDisplay;
   
   protected static class Func<PropT extends CorridorBuilder> extends AToolFunction<NewCorrTool2Pt<PropT>>
   {
      @Override
      public Cursor getCursor(NewCorrTool2Pt<PropT> tool)
      {
         return null;
      }
      
      @Override
      public void mouseMoved(NewCorrTool2Pt<PropT> tool, MouseEvent e)
      {
         // While hovering at step 0, the first snap hit of P1 becomes point 0 with the flag false,
         // and an empty snap list clears it. mousePressed repeats the write with true.
         if (tool.props().getCurrentStep() == 0)
         {
            Collection<IsectInfo> isects = tool.getP1().snaps;
            if (!isects.isEmpty()) {
               tool.props().setPoint(0,
                  isects.iterator().next().isectPoint, false);
            } else {
               tool.props().setPoint(0, null, false);
            }
         }
         else if (tool.props().getCurrentStep() == 2)
         {
            // Each snap candidate is tried in order as point 2, and the first one for which
            // isValid holds is kept. If none passes, point 2 is cleared. The trial writes are
            // bracketed by pause and resume.
            tool.props().pause();
            Collection<IsectInfo> isects = tool.getP1().snaps;
            boolean pointsValid = false;
            for (IsectInfo ii : isects)
            {
               tool.props().setPoint(2, ii.isectPoint, false);
               if (tool.props().isValid()) {
                  pointsValid = true;
                  break;
               }
            }
            if (!pointsValid) {
               tool.props().setPoint(2, null, false);
            }
            tool.props().resume();
         }
      }
      
      @Override
      public void mousePressed(NewCorrTool2Pt<PropT> tool, MouseEvent e)
      {
         // Only the left button counts. A press at step 0 fixes point 0 from P0's first snap, and
         // an empty snap list leaves the step unchanged.
         if (e.getButton() != MouseEvent.BUTTON1) return;
         if (tool.props().getCurrentStep() == 0)
         {
            Collection<IsectInfo> isects = tool.getP0().snaps;
            if (!isects.isEmpty()) {
               tool.props().setPoint(0,
                  isects.iterator().next().isectPoint, true);
            }
         }
      }
      
      @Override
      public void mouseDragged(NewCorrTool2Pt<PropT> tool, MouseEvent e)
      {
         // During a left drag at step 1, each snap is tried as point 1 until areStartPointsValid3
         // accepts one; otherwise point 1 is cleared.
         if (!tool.isDragging(MouseEvent.BUTTON1)) return;
         if (tool.props().getCurrentStep() == 1)
         {
            Collection<IsectInfo> isects = tool.getP1().snaps;
            tool.props().pause();
            boolean pointsValid = false;
            for (IsectInfo ii : isects)
            {
               tool.props().setPoint(1, ii.isectPoint, false);
               if (tool.props().areStartPointsValid3()) {
                  pointsValid = true;
                  break;
               }
            }
            if (!pointsValid) {
               tool.props().setPoint(1, null, false);
            }
            tool.props().resume();
         }
      }
      
      @Override
      public void mouseReleased(NewCorrTool2Pt<PropT> tool, MouseEvent e)
      {
         if (e.getButton() != MouseEvent.BUTTON1) return;
         if (tool.props().getCurrentStep() == 1)
         {
            // A release within drag tolerance clears point 1 with the flag true instead of
            // committing it, so a plain click does not set a second start point.
            if (!tool.dragAboveTolerance(0)) {
               tool.props().setPoint(1, null, true);
            } else {
               tool.props().commitLastPoint();
            }
         }
         else if (tool.props().getCurrentStep() == 2)
         {
            tool.props().pause();
            {
               Collection<IsectInfo> isects = tool.getP1().snaps;
            
               // Point 2 is cleared first, so an empty snap list leaves it null. Each invalid
               // candidate is reset to null before the next is tried, and the first valid one
               // finishes the builder, using the event's component.
               tool.props().setPoint(2, null, false);
               for (IsectInfo ii : isects)
               {
                  tool.props().setPoint(2, ii.isectPoint, false);
                  if (tool.props().isValid()) {
                     tool.props().finish(e.getComponent());
                     break;
                  }
                  tool.props().setPoint(2, null, false);
               }
            }
            tool.props().resume();
         }
         // The surface is repainted after every left release, whatever the step.
         tool.repaintSurface();
      }
   }
}
