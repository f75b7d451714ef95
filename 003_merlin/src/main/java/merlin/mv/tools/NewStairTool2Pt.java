/*
 * Two-point corridor tool bound to a StairBuilder, with no added behaviour.
 */
package merlin.mv.tools;

import merlin.builders.StairBuilder;
import merlin.mv.ModelView;

public class NewStairTool2Pt extends NewCorrTool2Pt<StairBuilder>
{
   public NewStairTool2Pt(ModelView mv)
   {
      super(mv);
   }
}
