/*
 * Wall tool built on the two-point base, using tolerance mode 0. It reports the first point, then
 * the second point with the wall's length. Holding Shift forces the builder's width negative, and
 * releasing Shift makes it positive again.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.WallSubBuilder;
import merlin.mv.ModelView;

public class NewWallSubTool extends ANewTwoPointTool<WallSubBuilder>
{
   public NewWallSubTool(ModelView mv)
   {
      super(mv);
   }
   
   @Override
   protected int getTolMode()
   {
      return 0;
   }
   
   @Override
   protected String getShapeName()
   {
      return Intl.intl("Wall");
   }
   
   @Override
   protected String getOnePointMessage(Point3d p1)
   {
      return String.format(Intl.intl("Wall - First point: %s"),
         toString(p1));
   }
   
   @Override
   protected String getTwoPointMessage(Point3d p1, Point3d p2)
   {
      // The length is the 3D distance between the points. For example, (0,0,0) and (3,4,0) give 5.
      double width = p2.distance(p1);
      return String.format(Intl.intl("Wall - Second point: " +
         "%s - length=%s"),
         toString(p2), toString(width));
   }
   
   @Override
   public void keyPressed(KeyEvent e)
   {
      pauseRepaint();
      super.keyPressed(e);
      if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
         // Using -abs instead of negation keeps the width negative even if the key-press event
         // repeats while Shift is held.
         props().setWidth(-Math.abs(props().getWidth()));
      }
      resumeRepaint(true);
   }
   
   @Override
   public void keyReleased(KeyEvent e)
   {
      pauseRepaint();
      super.keyReleased(e);
      if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
         props().setWidth(Math.abs(props().getWidth()));
      }
      resumeRepaint(true);
   }
}
