package eltabex.legacy_2012_1.domain.texture;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.texture.TextureDB}, as read from old model files. */
@Deprecated
public class TextureDB extends Composite<Texture>
{
   private static final long serialVersionUID = 1L;
   /**
    * Linear search over flatten(); the first exact, case-sensitive name match wins, and null is
    * returned when none matches.
    */
   public Texture getTexture(String texID)
   {
      for (Texture tex : flatten())
         if (tex.getName().equals(texID))
            return tex;
      return null;
   }
}
