package eltabex.legacy_2012_1.domain.devices.hvac;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import java.io.Serializable;

public class HvacDevice extends NamedPyroObject implements IDevice
{
   private static final long serialVersionUID = 1L;
   private IQuantity d_quantity;
   public IQuantity getQuantity() { return d_quantity; }
   private String d_name;
   public String getName() { return d_name; }

   public static class NodeDevice implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class DuctDevice implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
