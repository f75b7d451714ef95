/*
 * Backing options encoded by subclass: AirGap stores an air temperature, while Exposed and
 * Insulated carry no data, so the class name alone records the choice.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.Backing}, as read from old model files. */
@Deprecated
public abstract class Backing implements Serializable
{
   /**
    * Changing this UID, here or in a subclass, makes stored objects of that class fail to
    * deserialize.
    */
   private static final long serialVersionUID = 1L;

   public static class AirGap extends Backing
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble d_airTemp;
   }

   public static class Exposed extends Backing
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Insulated extends Backing
   {
      private static final long serialVersionUID = 1L;
   }
}
