/*
 * Describes a sprinkler as a name, a free point location, a link model, a dry pipe and a spray
 * model, each read through a getter. The constructor fills only the name and location. The link
 * model is held through the abstract LinkModel, whose two subclasses here either compare a
 * quantity with a set point or use a sprinkler link. Both subclasses expose public fields with no
 * checks.
 */
package eltabex.legacy_2012_1.domain.devices.sprayers;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.devices.IDevice;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLink;
import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import eltabex.legacy_2012_1.domain.quantity.IQuantity;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.sprayers.Sprinkler}, as read from old model files. */
@Deprecated
public class Sprinkler extends NamedPyroObject implements IDevice
{
   private static final long serialVersionUID = 1L;
   /** A sprinkler without link model, dry pipe or spray model. */
   public Sprinkler(String name, FreePointLoc location)
   {
      // The other reference fields are left null, so getLinkModel, getDryPipe and getSprayModel
      // return null, and both flags read false, for a sprinkler built here.
      setName(name);
      d_location = location;
   }
   private Sprinkler.LinkModel d_linkModel;
   public Sprinkler.LinkModel getLinkModel() { return d_linkModel; }
   private FreePointLoc d_location;
   public FreePointLoc getLocation() { return d_location; }
   private DryPipe d_dryPipe;
   public DryPipe getDryPipe() { return d_dryPipe; }
   private SprayModel d_sprayModel;
   public SprayModel getSprayModel() { return d_sprayModel; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }

   /**
    * Pairs a watched quantity with a set point, plus an initial state and a latch flag; none of
    * these values is checked here.
    */
   public static class QuantityModel extends LinkModel
   {
      private static final long serialVersionUID = 1L;
      public IQuantity d_quantity;
      public boolean d_initState;
      public boolean d_latch;
      public UnitDouble d_setPoint;
   }

   /**
    * Shares the initial state and latch flags with QuantityModel but takes its trigger from a
    * SprinklerLink instead of a quantity.
    */
   public static class TraditionalModel extends LinkModel
   {
      private static final long serialVersionUID = 1L;
      public boolean d_initState;
      public boolean d_latch;
      public SprinklerLink d_link;
   }

   /**
    * Has no members; it lets both link forms be stored in d_linkModel and saved as one type, so a
    * reader must test the runtime class.
    */
   public static abstract class LinkModel implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}
