package eltabex.legacy_2006_2;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/** The units of the FDS input file in EltaBex 2006.2: metres and degrees. */
@Deprecated
public class FdsSISystem
{
   private static final FdsSISystem INSTANCE = new FdsSISystem();

   /**
    * The constructor is private, so INSTANCE is the only object of this class.
    */
   private FdsSISystem()
   {
   }

   public static FdsSISystem getInstance()
   {
      return INSTANCE;
   }

   public Unit getLengthUnit()
   {
      return SI.METER;
   }

   public Unit getAngleUnit()
   {
      return NonSI.DEGREE_ANGLE;
   }
}
