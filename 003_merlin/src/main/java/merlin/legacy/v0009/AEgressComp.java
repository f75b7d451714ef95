/*
 * Legacy serialized component holding visibility and colour, which subclasses convert into current
 * egress components through fromLegacy.
 */
package merlin.legacy.v0009;

import java.awt.Color;
import java.io.Serializable;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;

public abstract class AEgressComp extends NamedMerlinObj implements Serializable
{
   static final long serialVersionUID = 1L;

   public boolean d_visible = true;
   public Color d_color = null;

   public abstract IEgressComp fromLegacy();

   /**
    * Copies the legacy colour and visibility onto the given new component and returns that same
    * object, so subclasses can finish a conversion in one call.
    */
   protected <T extends merlin.data.egress.geom.AEgressComp> T fromLegacy(T ef)
   {
      ef.setColor(d_color);
      ef.setVisible(d_visible);

      return ef;
   }
}
