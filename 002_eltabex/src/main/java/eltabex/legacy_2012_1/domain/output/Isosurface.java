/*
 * Holds an isosurface from old model files, named via NamedPyroObject and listed by IsosurfaceMgr.
 * It keeps a quantity, an array of contour values with units and a velocity sign.
 */
package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.VelocitySign;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.output.Isosurface}, as read from old model files. */
@Deprecated
public class Isosurface extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private IQuantity d_quantity;
   public IQuantity getQuantity() { return d_quantity; }
   /**
    * Held as an array of UnitDouble, so each contour level carries its own unit.
    */
   private UnitDouble[] d_contours;
   public UnitDouble[] getContours() { return d_contours; }
   private VelocitySign d_velocitySign;
   public VelocitySign getVelocitySign() { return d_velocitySign; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
