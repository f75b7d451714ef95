/*
 * Holds one profile record from old model files: a name, a quantity, an int d_iOR and a point with
 * units. ProfList collects these records.
 */
package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.melvotra.units.UnitPoint3D;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.output.ProfRec}, as read from old model files. */
@Deprecated
public class ProfRec extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private IQuantity d_quantity;
   public IQuantity getQuantity() { return d_quantity; }
   private int d_iOR;
   public int getIOR() { return d_iOR; }
   /**
    * The point keeps its own unit through UnitPoint3D rather than raw doubles.
    */
   private UnitPoint3D d_point;
   public UnitPoint3D getPoint() { return d_point; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
