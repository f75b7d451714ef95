package eltabex.legacy_2012_1.domain.devices.sprayers;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class Sprinkler extends NamedPyroObject implements IDevice
{
   private static final long serialVersionUID = 1L;
   private Sprinkler.LinkModel d_linkModel;
   public Sprinkler.LinkModel getLinkModel() { return d_linkModel; }
   private Object[] d_name;
   public Object[] getName() { return d_name; }
   private FreePointLoc d_location;
   public FreePointLoc getLocation() { return d_location; }
   public <R> R getDryPipe() { return null; } //?
   public <R> R getSprayModel() { return null; } //?

   public static class QuantityModel extends LinkModel
   {
      private static final long serialVersionUID = 1L;
      public IQuantity d_quantity;
      public Object d_initState; //?
      public Object d_latch; //?
      public UnitDouble d_setPoint;
   }

   public static class TraditionalModel extends LinkModel
   {
      private static final long serialVersionUID = 1L;
      public Object d_initState; //?
      public Object d_latch; //?
      public Object d_link; //?
   }

   public static abstract class LinkModel implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
