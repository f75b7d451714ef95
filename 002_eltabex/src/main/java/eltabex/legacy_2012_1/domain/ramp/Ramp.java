/*
 * Holds a ramp as a list of t and f entries with units, a default input, a current input and an
 * int unit type. The inputs come from RampInputs or SignalInput.
 */
package eltabex.legacy_2012_1.domain.ramp;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;
import java.util.List;

/** The EltaBex 2012.1 form of {@code eltabex.domain.ramp.Ramp}, as read from old model files. */
@Deprecated
public class Ramp implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Both inputs share the IRampInput type, so each may be any of its implementations.
    */
   private IRampInput d_defaultInput;
   public IRampInput getDefaultInput() { return d_defaultInput; }
   private IRampInput d_input;
   public IRampInput getInput() { return d_input; }
   private List<Entry> d_records;
   public List<Entry> getRecords() { return d_records; }
   private int d_fUnitType;
   public int getFUnitType() { return d_fUnitType; }

   public static class Entry implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble t;
      public UnitDouble f;
   }
}
