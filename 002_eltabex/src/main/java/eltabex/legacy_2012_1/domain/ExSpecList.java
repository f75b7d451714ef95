package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The EltaBex 2012.1 form of {@code eltabex.domain.ExSpecList}, as read from old model files. */
@Deprecated
public class ExSpecList extends Composite<ExSpec>
{
   private static final long serialVersionUID = 1L;
   /** @return true if the name is one of the predefined species */
   public static boolean isPredefinedSpecies(String name) { return PREDEFINED.containsKey(name); }
   public static ExSpec getPredefinedSpecies(String name) { return PREDEFINED.get(name); }
   /**
    * The species the mixture fraction model tracks, by mixture fraction index: the fuel, then
    * the products and air.
    */
   public static final ExSpec[] MIXFRAC_EXSPECS = {
      new ExSpec("FUEL", true), new ExSpec("OXYGEN", true), new ExSpec("NITROGEN", true),
      new ExSpec("WATER VAPOR", true), new ExSpec("CARBON DIOXIDE", true), new ExSpec("CARBON MONOXIDE", true),
      new ExSpec("HYDROGEN", true), new ExSpec("SOOT", true) };
   /** The predefined species by name (those of FDS 5). */
   public static final Map<String, ExSpec> PREDEFINED = new LinkedHashMap<String, ExSpec>();
   /**
    * Filled in the listed order, which the LinkedHashMap keeps for iteration.
    */
   static
   {
      for (String name : new String[] { "AIR", "ARGON", "CARBON DIOXIDE", "CARBON MONOXIDE", "ETHYLENE", "HELIUM",
                                        "HYDROGEN", "METHANE", "NITROGEN", "OXYGEN", "PROPANE", "SOOT", "WATER VAPOR" })
         PREDEFINED.put(name, new ExSpec(name, false));
   }

   public enum MixFrac implements Serializable
   {
      /**
       * OTHER is the only constant. spec belongs to that one constant, so every holder of OTHER
       * sees the same value.
       */
      OTHER;
      private static final long serialVersionUID = 1L;
      /** The species of this mixture fraction, when one is stored. */
      public ExSpec spec;
   }
}
