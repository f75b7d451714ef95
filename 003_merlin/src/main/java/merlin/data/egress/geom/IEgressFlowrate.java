/*
 * A connector's flow rate is either a fixed maximum (Limited, with UNLIMITED holding an infinite
 * maximum) or one derived from density (FromDensity, shared as FROM_DENSITY).
 */
package merlin.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.unitsystem.SIUS;

import melvotra.units.UnitDouble;
import melvotra.util.Global;

public interface IEgressFlowrate
{
   static final Limited UNLIMITED = new Limited(SIUS.newud(Double.POSITIVE_INFINITY, 13));

   static final FromDensity FROM_DENSITY = new FromDensity();

   public static class Limited implements IEgressFlowrate, Serializable
   {
      private static final long serialVersionUID = 1L;
      public final UnitDouble maxVal;

      public Limited(UnitDouble maxVal)
      {
         this.maxVal = maxVal;
      }

      public int hashCode()
      {
         return 0xf3243fa ^ maxVal.hashCode();
      }

      public boolean equals(Object obj)
      {
         // Equality and the hash both follow maxVal, so two Limited objects with equal maxima act
         // as the same key.
         return obj == this || (obj instanceof Limited && (((Limited)obj).maxVal).equals(maxVal));
      }

      public String toString()
      {
         return Global.format(maxVal);
      }
   }

   public static class FromDensity implements IEgressFlowrate, Serializable
   {
      private static final long serialVersionUID = 1L;

      /**
       * Deserialization returns the shared FROM_DENSITY instance, so identity checks against it
       * still hold after an object is read from a stream.
       */
      private Object readResolve() throws ObjectStreamException
      {
         return FROM_DENSITY;
      }

      public int hashCode()
      {
         return 589516787;
      }

      public boolean equals(Object obj)
      {
         return obj == this || obj instanceof FromDensity;
      }

      public String toString()
      {
         return "From Density";
      }
   }
}
