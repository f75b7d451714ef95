package eltabex.legacy_2006_2.melvotra.util;

import melvotra.util.IntVR;

/**
 * The 2006.2 name of {@link melvotra.util.IntVR}.
 */
@Deprecated
public class IntValueRange extends IntVR
{
   private static final long serialVersionUID = 1L;

   public IntValueRange(Integer min, Integer max, boolean minIncl, boolean maxIncl)
   {
      super(min, max, minIncl, maxIncl);
   }

   /** @return a range that takes every int */
   public static IntValueRange createUncheckedRange()
   {
      // Null min and max leave both ends of the range open.
      return new IntValueRange(null, null, true, true);
   }
}
