/*
 * Holds the old Plot3d output settings: the quantities to write, a velocity sign, and enabled and
 * mix-fraction flags.
 */
package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.domain.quantity.VelocitySign;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The EltaBex 2012.1 form of {@code eltabex.domain.output.Plot3d}, as read from old model files. */
@Deprecated
public class Plot3d implements IPyroObject, Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * These initializers (an empty list, ALWAYS_POSITIVE and enabled) apply only to instances made
    * with new. Default deserialization does not run them, so the field values come from the file.
    */
   private List<IQuantity> d_quantities = new ArrayList<IQuantity>();
   public List<IQuantity> getQuantities() { return d_quantities; }
   private VelocitySign d_velocitySign = VelocitySign.ALWAYS_POSITIVE;
   public VelocitySign getVelocitySign() { return d_velocitySign; }
   private boolean d_enabled = true;
   public boolean isEnabled() { return d_enabled; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
