package eltabex.legacy_2012_1.domain;

import eltabex.legacy_2012_1.domain.texture.ModelImage;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class Floor extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private String d_name;
   public String getName() { return d_name; }
   private UnitDouble d_elevation;
   public UnitDouble getElevation() { return d_elevation; }
   private UnitDouble d_slabThickness;
   public UnitDouble getSlabThickness() { return d_slabThickness; }
   private UnitDouble d_wallHeight;
   public UnitDouble getWallHeight() { return d_wallHeight; }
   private ModelImage d_bgImage;
   public ModelImage getBgImage() { return d_bgImage; }
}
