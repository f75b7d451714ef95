/*
 * Two-point corridor tool bound to a RampBuilder, with no added behaviour.
 */
package merlin.mv.tools;

import merlin.builders.RampBuilder;
import merlin.mv.ModelView;

public class NewRampTool2Pt extends NewCorrTool2Pt<RampBuilder>
{
   public NewRampTool2Pt(ModelView mv)
   {
      super(mv);
   }
}
