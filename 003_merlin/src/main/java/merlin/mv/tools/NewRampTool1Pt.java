/*
 * Ramp version of the one-point corridor tool. Holding Control calls shiftSlope(true), and
 * releasing it calls shiftSlope(false). Repainting is paused around both the base key handling and
 * the slope change.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;

import merlin.builders.RampBuilder;
import merlin.mv.ModelView;

public class NewRampTool1Pt extends NewCorrTool1Pt<RampBuilder>
{
   public NewRampTool1Pt(ModelView mv)
   {
      super(mv);
   }

   @Override
   public void keyPressed(KeyEvent e)
   {
      pauseRepaint();
      super.keyPressed(e);
      switch (e.getKeyCode())
      {
         case KeyEvent.VK_CONTROL:
            props().shiftSlope(true);
            break;
      }
      resumeRepaint();
   }

   @Override
   public void keyReleased(KeyEvent e)
   {
      pauseRepaint();
      super.keyReleased(e);
      switch (e.getKeyCode())
      {
         case KeyEvent.VK_CONTROL:
            props().shiftSlope(false);
            break;
      }
      resumeRepaint();
   }
}
