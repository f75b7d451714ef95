package eltabex.legacy_2012_1.domain.texture;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.texture.TextureInfo}, as read from old model files. */
@Deprecated
public class TextureInfo implements Serializable
{
   private static final long serialVersionUID = 1L;
   private String d_texID;
   public String getTexID() { return d_texID; }
   /**
    * The only setter here: the id can change after reading, while width and height stay as read.
    */
   public void setTexID(String texID) { d_texID = texID; }
   private UnitDouble d_width;
   public UnitDouble getWidth() { return d_width; }
   private UnitDouble d_height;
   public UnitDouble getHeight() { return d_height; }
}
