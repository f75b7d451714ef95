/*
 * Stores an HVAC device: a measured quantity and the two mixture-fraction flags. The nested
 * NodeDevice and DuctDevice classes hold no fields beyond their stream version, so reading one
 * restores an empty object.
 */
package eltabex.legacy_2012_1.domain.devices.hvac;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.hvac.HvacDevice}, as read from old model files. */
@Deprecated
public class HvacDevice extends NamedPyroObject implements IDevice
{
   private static final long serialVersionUID = 1L;
   /**
    * An interface type, so the concrete quantity class comes from whatever object was stored.
    */
   private IQuantity d_quantity;
   public IQuantity getQuantity() { return d_quantity; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }

   /**
    * Empty apart from its version constant; adding fields here changes what stored objects carry.
    */
   public static class NodeDevice implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class DuctDevice implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
