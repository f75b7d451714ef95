/*
 * Rectangle tool built on the two-point base, using tolerance mode 1. It reports the first corner,
 * then the second corner together with the rectangle's width and height.
 */
package merlin.mv.tools;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.RectBuilder;
import merlin.mv.ModelView;

public class NewRectTool<T extends RectBuilder> extends ANewTwoPointTool<T>
{
   public NewRectTool(ModelView mv)
   {
      super(mv);
   }
   
   public NewRectTool(ModelView mv, ANewTwoPointTool.Func<T> func)
   {
      super(mv, func);
   }
   
   @Override
   protected int getTolMode()
   {
      return 1;
   }
   
   @Override
   protected String getShapeName()
   {
      return Intl.intl("Rectangle");
   }
   
   @Override
   protected String getOnePointMessage(Point3d p1)
   {
      return String.format(Intl.intl("Rectangle - First corner: %s"),
         toString(p1));
   }
   
   @Override
   protected String getTwoPointMessage(Point3d p1, Point3d p2)
   {
      // The sides are absolute differences, so corner order does not matter. For example, (1,5)
      // and (4,1) give width 3 and height 4.
      double width = Math.abs(p2.x - p1.x);
      double height = Math.abs(p2.y - p1.y);
      return String.format(Intl.intl("Rectangle - Second corner: " +
         "%1$s - width=%2$s, height=%3$s"),
         toString(p2), toString(width), toString(height));
   }
}
