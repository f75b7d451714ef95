/*
 * Stair version of the one-point corridor tool. Shift drives shiftRun and Control drives
 * shiftRise: each is set true while its key is held and false on release. Repainting is paused
 * around the base key handling and these changes.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;

import merlin.builders.StairBuilder;
import merlin.mv.ModelView;

public class NewStairTool1Pt extends NewCorrTool1Pt<StairBuilder>
{
   public NewStairTool1Pt(ModelView mv)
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
         case KeyEvent.VK_SHIFT:
            props().shiftRun(true);
            break;
         case KeyEvent.VK_CONTROL:
            props().shiftRise(true);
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
         case KeyEvent.VK_SHIFT:
            props().shiftRun(false);
            break;
         case KeyEvent.VK_CONTROL:
            props().shiftRise(false);
            break;
      }
      resumeRepaint();
   }
}
