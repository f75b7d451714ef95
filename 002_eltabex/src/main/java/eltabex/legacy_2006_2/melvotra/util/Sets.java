/*
 * Builds a HashSet of the given items by passing them on to melvotra.util.Sets.fromArrayHS.
 */
package eltabex.legacy_2006_2.melvotra.util;

import java.util.HashSet;

/**
 * The 2006.2 name of {@link melvotra.util.Sets}.
 */
public final class Sets
{
   private Sets()
   {
   }

   @SafeVarargs
   public static <T> HashSet<T> fromArrayHS(T... items)
   {
      return melvotra.util.Sets.fromArrayHS(items);
   }
}
