package eltabex.legacy_2012_1.domain.texture;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.melvotra.image.Image;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.texture.Texture}, as read from old model files. */
@Deprecated
public class Texture extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   /**
    * The name from NamedPyroObject is what TextureDB.getTexture matches.
    */
   private Image d_image;
   public Image getImage() { return d_image; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
