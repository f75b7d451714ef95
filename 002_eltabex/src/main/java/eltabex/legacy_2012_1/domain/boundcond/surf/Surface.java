/*
 * Holds one surface definition from an old model: a name, a description object, optional custom
 * properties, colour, texture and two mixture-fraction flags, all exposed read-only.
 * SurfaceManager.addDefaults builds its four predefined entries through the two-argument
 * constructor.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.domain.CustomFDSProps;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import java.awt.Color;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.Surface}, as read from old model files. */
@Deprecated
public class Surface extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   /**
    * Leaves every field at its default, so isPredefined reports false and each reference getter
    * returns null.
    */
   public Surface()
   {
   }
   /** A predefined surface. */
   public Surface(String name, ISurfDesc desc)
   {
      setName(name);
      d_surfDesc   = desc;
      // Only this constructor marks a surface predefined.
      d_predefined = true;
   }
   private boolean d_predefined;
   public boolean isPredefined() { return d_predefined; }
   private ISurfDesc d_surfDesc;
   public ISurfDesc getSurfDesc() { return d_surfDesc; }
   private CustomFDSProps d_customFDSProps;
   public CustomFDSProps getCustomFDSProps() { return d_customFDSProps; }
   private Color d_color;
   public Color getColor() { return d_color; }
   private TextureInfo d_textureInfo;
   public TextureInfo getTextureInfo() { return d_textureInfo; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
