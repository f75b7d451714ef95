/*
 * Collects warnings in the order they were added, keeping duplicates; getWarnings returns the live
 * list itself, so a caller's changes to it show up in the report.
 */
package eltabex.legacy_2012_1.melvotra.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The warnings of a 2012.1 model file read.
 */
@Deprecated
public class WarningReport<T extends Warning>
{
   private final List<T> d_warnings = new ArrayList<>();

   public void addWarning(T warning)
   {
      d_warnings.add(warning);
   }

   public List<T> getWarnings()
   {
      return d_warnings;
   }

   public boolean isEmpty()
   {
      return d_warnings.isEmpty();
   }
}
