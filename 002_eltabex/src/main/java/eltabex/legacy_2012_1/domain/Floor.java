/*
 * Holds the levels and background image of one floor of a 2012.1 model as read from file; no code
 * here assigns the fields, so their values come only from the stream.
 */
package eltabex.legacy_2012_1.domain;

import eltabex.legacy_2012_1.domain.texture.ModelImage;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.Floor}, as read from old model files. */
@Deprecated
public class Floor extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private UnitDouble d_elevation;
   public UnitDouble getElevation() { return d_elevation; }
   private UnitDouble d_slabThickness;
   public UnitDouble getSlabThickness() { return d_slabThickness; }
   private UnitDouble d_wallHeight;
   public UnitDouble getWallHeight() { return d_wallHeight; }
   private ModelImage d_bgImage;
   public ModelImage getBgImage() { return d_bgImage; }
   /**
    * Both flags stay false unless the stream stores them.
    */
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
