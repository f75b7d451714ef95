package eltabex.io.fds.v6.parsers;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.geom.InitRegion;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.units.UnitDouble;
import melvotra.util.LinkedIdentityHashMap;

/**
 * Parses box-shaped INIT records into initial regions: temperature, density and species
 * fractions; the other fields are kept with the region and written back as read. INIT records
 * of particles or of other shapes stay in the additional records.
 */
public class InitRegionParser extends AFDSObjParser
{
   public InitRegionParser(FDS6ParsingInfo parsingInfo)
   {
      super(parsingInfo);
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("INIT");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      if (!rec.contains("XB") || rec.contains("PART_ID") || rec.contains("SHAPE"))
         return false;
      InitRegion init = new InitRegion(generateName(rec, "ID", Intl.intl("Init Region")),
         parseXBGeom(rec, "INIT", "XB", true));
      if (rec.contains("TEMPERATURE"))
         init.setTemperature(rec.getUnitDouble("TEMPERATURE"));
      if (rec.contains("DENSITY"))
         init.setDensity(new UnitDouble(((Number) rec.get("DENSITY")).doubleValue(), SI.KILOGRAM.divide(SI.METER.pow(3))));

      List<String> ids = rec.getList("SPEC_ID", true);
      boolean byVolume = rec.contains("VOLUME_FRACTION");
      List<Double> fracs = rec.getList(byVolume ? "VOLUME_FRACTION" : "MASS_FRACTION", true);
      if (!ids.isEmpty())
      {
         Map<ExSpec, UnitDouble> specs = new LinkedIdentityHashMap<>();
         for (int i = 0; i < ids.size() && i < fracs.size(); ++i)
         {
            ExSpec spec = getParsingInfo().findObject(ExSpec.class, ids.get(i));
            if (spec == null)
            {
               addWarning(rec, String.format(Intl.intl("Could not find SPEC: %s"), ids.get(i)),
                  Intl.intl("Adding record to additional records section."));
               return false;
            }
            specs.put(spec, new UnitDouble(fracs.get(i), Unit.ONE));
         }
         init.setExtraSpecies(specs, byVolume ? InitRegion.SpecFractionType.VOLUME_FRACTION
            : InitRegion.SpecFractionType.MASS_FRACTION);
      }
      keepOtherFields(init, rec, Set.of("ID", "XB", "TEMPERATURE", "DENSITY", "SPEC_ID", "MASS_FRACTION", "VOLUME_FRACTION"));
      addObject(init);
      return true;
   }
}
