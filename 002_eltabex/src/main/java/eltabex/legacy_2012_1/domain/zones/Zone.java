/*
 * Holds a 2012.1 zone read from an old model file: its name, whether it is the outer zone, its
 * visibility, colour, bounding box and the mix-fraction flags.
 */
package eltabex.legacy_2012_1.domain.zones;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.melvotra.units.UnitAABox;
import java.awt.Color;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.zones.Zone}, as read from old model files. */
@Deprecated
public class Zone extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private boolean d_outer;
   /**
    * Used for a zone built in code, such as the outer zone ZoneMgr creates; the other fields keep
    * their defaults, so visibility is false and colour and box are null.
    */
   public Zone(String name, boolean outer)
   {
      setName(name);
      d_outer = outer;
   }
   public boolean isOuter() { return d_outer; }
   private boolean d_visible;
   public boolean isVisible() { return d_visible; }
   private Color d_color;
   public Color getColor() { return d_color; }
   private UnitAABox d_box;
   public UnitAABox getBox() { return d_box; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
