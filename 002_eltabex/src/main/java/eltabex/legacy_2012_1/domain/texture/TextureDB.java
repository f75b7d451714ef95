package eltabex.legacy_2012_1.domain.texture;

import eltabex.legacy_2012_1.domain.Composite;
import java.io.Serializable;

public class TextureDB extends Composite<Texture>
{
   private static final long serialVersionUID = 1L;
   public Texture getTexture(String texID)
   {
      for (Texture tex : flatten())
         if (tex.getName().equals(texID))
            return tex;
      return null;
   }
}
