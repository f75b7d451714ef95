/*
 * Fixed surface descriptions encoded by subclass: Open, Mirror, Inert and Hvac carry no data, so
 * only the stored class name identifies them, while Adiabatic adds a slip condition.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.SurfDescStatic}, as read from old model files. */
@Deprecated
public abstract class SurfDescStatic implements ISurfDesc, Serializable
{
   /**
    * Each subclass keeps its own serialVersionUID of 1L, and a change to any of them stops
    * matching objects from deserializing.
    */
   private static final long serialVersionUID = 1L;

   public static class Open extends SurfDescStatic
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Mirror extends SurfDescStatic
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Inert extends SurfDescStatic
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Hvac extends SurfDescStatic
   {
      private static final long serialVersionUID = 1L;
   }

   public static class Adiabatic extends SurfDescStatic
   {
      private static final long serialVersionUID = 1L;
      public ISlip slip;
   }
}
