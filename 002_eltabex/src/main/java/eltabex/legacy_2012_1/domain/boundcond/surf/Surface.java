package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.domain.CustomFDSProps;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import java.awt.Color;
import java.io.Serializable;

public class Surface extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private String d_name;
   public String getName() { return d_name; }
   public <R> R isPredefined() { return null; } //?
   private ISurfDesc d_surfDesc;
   public ISurfDesc getSurfDesc() { return d_surfDesc; }
   private CustomFDSProps d_customFDSProps;
   public CustomFDSProps getCustomFDSProps() { return d_customFDSProps; }
   private Color d_color;
   public Color getColor() { return d_color; }
   private String d_fYI;
   public String getFYI() { return d_fYI; }
   private TextureInfo d_textureInfo;
   public TextureInfo getTextureInfo() { return d_textureInfo; }
}
