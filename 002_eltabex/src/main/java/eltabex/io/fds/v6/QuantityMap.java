package eltabex.io.fds.v6;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import eltabex.domain.ExSpec;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.v6.renderers.FDSNameMap;

/**
 * The FDS 6 QUANTITY names of the model's quantities, both ways. Most names are the constant's
 * name with spaces for underscores; the species, particle and HVAC quantities drop their prefix
 * and name their species, particle, duct or node in a separate field.
 */
public class QuantityMap
{
   /**
    * Keyed by enum, so every constant has exactly one FDS text, filled in by the constructor.
    */
   private final Map<Quantity, String> d_toFDS = new EnumMap<>(Quantity.class);
   private final Map<String, Quantity> d_fromFDS = new HashMap<>();
   /**
    * Species and particle quantities read back from their own maps, so the same QUANTITY text can
    * mean a different quantity when the record names a SPEC_ID or PART_ID.
    */
   private final Map<String, Quantity> d_fromFDSSpec = new HashMap<>();
   private final Map<String, Quantity> d_fromFDSPart = new HashMap<>();
   private final FDSNameMap d_nameMap;

   public QuantityMap()
   {
      this(null);
   }

   /** @param nameMap the IDs the species are written with, or null to name them by their names */
   public QuantityMap(FDSNameMap nameMap)
   {
      d_nameMap = nameMap;
      for (Quantity q : Quantity.values())
      {
         String fds = fdsName(q);
         d_toFDS.put(q, fds);
         String n = q.name();
         if (n.startsWith("SPEC_"))
            d_fromFDSSpec.putIfAbsent(fds, q);
         else if (n.startsWith("PART_"))
            d_fromFDSPart.putIfAbsent(fds, q);
         else
            d_fromFDS.putIfAbsent(fds, q);
      }
   }

   private static String fdsName(Quantity q)
   {
      String n = q.name();
      switch (n)
      {
         case "U_VELOCITY": return "U-VELOCITY";
         case "V_VELOCITY": return "V-VELOCITY";
         case "W_VELOCITY": return "W-VELOCITY";
         case "CELL_U": return "CELL U";
         case "CELL_V": return "CELL V";
         case "CELL_W": return "CELL W";
         case "PART_ACMPUA": return "AMPUA";
         case "PART_MASS_FLUX_X": return "MASS FLUX X";
         case "PART_MASS_FLUX_Y": return "MASS FLUX Y";
         case "PART_MASS_FLUX_Z": return "MASS FLUX Z";
         default: break;
      }
      // All three HVAC tests cut only the five characters "HVAC_", so HVAC_DUCT_X becomes "DUCT
      // X", not "X".
      if (n.startsWith("SPEC_") || n.startsWith("PART_"))
         n = n.substring(5);
      else if (n.startsWith("HVAC_DUCT_") || n.startsWith("HVAC_NODE_") || n.startsWith("HVAC_"))
         n = n.substring(5);
      return n.replace('_', ' ');
   }

   /** @return the FDS QUANTITY text of the quantity */
   public String getFDSName(Quantity q)
   {
      return d_toFDS.get(q);
   }

   /**
    * @param hasSpec the record names a species (SPEC_ID)
    * @param hasPart the record names a particle (PART_ID)
    * @return the quantity of an FDS QUANTITY text, or null when unknown
    */
   public Quantity getQuantity(String fdsName, boolean hasSpec, boolean hasPart)
   {
      // Input is trimmed and upper-cased to match keys built from the constant names; a null name
      // throws.
      String n = fdsName.trim().toUpperCase();
      Quantity q = null;
      // Lookup order is species, then particle, then general, so a text that is in several maps
      // picks by the IDs the record carries.
      if (hasSpec)
         q = d_fromFDSSpec.get(n);
      if (q == null && hasPart)
         q = d_fromFDSPart.get(n);
      if (q == null)
         q = d_fromFDS.get(n);
      return q;
   }

   /** @return the ID the species is written with */
   public String getSpecID(ExSpec spec)
   {
      return d_nameMap != null ? d_nameMap.mapToName("SPEC", spec) : spec.getName();
   }

   /**
    * Writes a quantity: its name, and the species, particle, material, duct or node it is
    * measured for in the matching field.
    */
   public void renderQuantity(FDSRecord rec, String quantKey, String partKey, String specKey, String matlKey,
      String ductKey, String nodeKey, IQuantity q)
   {
      // The name is always written. Only the first object picks the field, and only HVAC nodes
      // write every object.
      rec.setValue(quantKey, getFDSName(q.get()));
      if (!(q instanceof ObjectQuantity))
         return;
      Object[] objs = ((ObjectQuantity) q).objects;
      if (objs == null || objs.length == 0)
         return;
      if (objs[0] instanceof ExSpec)
         rec.setValue(specKey, getSpecID((ExSpec) objs[0]));
      else if (objs[0] instanceof Particle)
         rec.setValue(partKey, ((Particle) objs[0]).getName());
      else if (objs[0] instanceof Material)
         rec.setValue(matlKey, ((Material) objs[0]).getName());
      else if (objs[0] instanceof HvacDuct)
         rec.setValue(ductKey, ((HvacDuct) objs[0]).getName());
      else if (objs[0] instanceof HvacNode)
      {
         // Every object after a first HvacNode is cast to HvacNode, so a mixed array throws
         // ClassCastException.
         String[] names = new String[objs.length];
         for (int i = 0; i < objs.length; ++i)
            names[i] = ((HvacNode) objs[i]).getName();
         rec.setValue(nodeKey, new FDSArray<String>(names));
      }
   }
}
