/*
 * Turns INIT records into model objects. A record with PART_ID and no SHAPE becomes a particle
 * cloud, and a record with XB and neither PART_ID nor SHAPE becomes an initial region. Any other
 * record returns false and stays in the additional records. Species and particles are looked up by
 * name, so their records must already have been read. Fields not consumed are kept with the
 * object, and cloud inputs go to the shared PinConnParser to be connected after every record is
 * read.
 */
package eltabex.io.fds.v6.parsers;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.units.UnitDouble;
import melvotra.util.LinkedIdentityHashMap;

/**
 * Parses box-shaped INIT records into initial regions: temperature, density and species
 * fractions, and INIT records of particles (PART_ID) into particle clouds; the other fields are
 * kept with the region or cloud and written back as read. INIT records of other shapes stay in
 * the additional records.
 */
public class InitRegionParser extends AFDSObjParser
{
   /**
    * Shared with the other parsers, and connected by the finishing step once all records are read.
    */
   private final PinConnParser d_pinConns;

   public InitRegionParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns)
   {
      super(parsingInfo);
      d_pinConns = pinConns;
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
      // This check runs before the region test, so a particle record with SHAPE falls through and
      // returns false on the next line.
      if (rec.contains("PART_ID") && !rec.contains("SHAPE"))
         return processCloud(rec);
      // Returning false leaves the record in the additional records, for example an INIT giving
      // only XYZ without PART_ID.
      if (!rec.contains("XB") || rec.contains("PART_ID") || rec.contains("SHAPE"))
         return false;
      InitRegion init = new InitRegion(generateName(rec, "ID", Intl.intl("Init Region")),
         parseXBGeom(rec, "INIT", "XB", true));
      if (rec.contains("TEMPERATURE"))
         init.setTemperature(rec.getUnitDouble("TEMPERATURE"));
      if (rec.contains("DENSITY"))
         init.setDensity(new UnitDouble(((Number) rec.get("DENSITY")).doubleValue(), SI.KILOGRAM.divide(SI.METER.pow(3))));

      List<String> ids = rec.getList("SPEC_ID", true);
      // VOLUME_FRACTION takes precedence, so a record with both fraction lists is read as volume
      // fractions.
      boolean byVolume = rec.contains("VOLUME_FRACTION");
      List<Double> fracs = rec.getList(byVolume ? "VOLUME_FRACTION" : "MASS_FRACTION", true);
      if (!ids.isEmpty())
      {
         Map<ExSpec, UnitDouble> specs = new LinkedIdentityHashMap<>();
         // Pairs are taken up to the shorter list; with three SPEC_IDs and two fractions, only two
         // pairs are read.
         for (int i = 0; i < ids.size() && i < fracs.size(); ++i)
         {
            ExSpec spec = getParsingInfo().findObject(ExSpec.class, ids.get(i));
            // One unknown species rejects the whole record rather than only dropping that species.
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
      // Only the fields listed here were read into the region; the rest are written back as they
      // were read.
      keepOtherFields(init, rec, Set.of("ID", "XB", "TEMPERATURE", "DENSITY", "SPEC_ID", "MASS_FRACTION", "VOLUME_FRACTION"));
      addObject(init);
      return true;
   }

   /**
    * A particle cloud: its particle, the box XB or the point XYZ, the count N_PARTICLES_PER_CELL
    * (with CELL_CENTERED) or N_PARTICLES, the insertion: periodic with DT_INSERT or MASS_PER_TIME,
    * with the control or device that switches it (CTRL_ID, DEVC_ID), else once with MASS_PER_VOLUME
    * (a control of which stays with the other fields, as the cloud's Properties hold none for it).
    */
   private boolean processCloud(FDSParseRecord rec) throws FDSRecordFormatException
   {
      Particle part = getParsingInfo().findObject(Particle.class, rec.getString("PART_ID"));
      if (part == null)
      {
         addWarning(rec, String.format(Intl.intl("Could not find PART: %s"), rec.getString("PART_ID")),
            Intl.intl("Adding record to additional records section."));
         return false;
      }
      Set<String> used = new HashSet<>(Set.of("ID", "PART_ID", "XB"));
      // Passing false lets the geometry be null when XB is absent, so XYZ can be tried as a point.
      IGeom geom = parseXBGeom(rec, "INIT", "XB", false);
      if (geom == null && rec.contains("XYZ"))
      {
         geom = new Point(parsePoint(rec, "XYZ", false).getPoint3dValue(Geometry.LU));
         used.add("XYZ");
      }
      // A cloud with neither XB nor XYZ is left in the additional records.
      if (geom == null)
         return false;
      PartCloud cloud = new PartCloud(generateName(rec, "ID", Intl.intl("Particle Cloud")), part, geom);
      boolean perCell = rec.contains("N_PARTICLES_PER_CELL");
      // N_PARTICLES_PER_CELL wins when both counts are given, and N_PARTICLES then stays among the
      // other fields.
      cloud.setInitDrops(perCell ? new PartCloud.PerCellCount(rec.getInteger("N_PARTICLES_PER_CELL"),
         rec.getBoolean("CELL_CENTERED", true))
         : new PartCloud.ConstDropletCount(rec.getInteger("N_PARTICLES", true)));
      used.addAll(perCell ? List.of("N_PARTICLES_PER_CELL", "CELL_CENTERED") : List.of("N_PARTICLES"));
      if (rec.contains("DT_INSERT") || rec.contains("MASS_PER_TIME"))
      {
         // Without DT_INSERT, the interval comes from a fresh InsertPeriodically's default;
         // without MASS_PER_TIME, the rate is null.
         cloud.setInsertion(new PartCloud.InsertPeriodically(rec.contains("DT_INSERT") ? rec.getUnitDouble("DT_INSERT")
            : new PartCloud.InsertPeriodically().dt, rec.contains("MASS_PER_TIME")
               ? SIUS.newud(((Number) rec.get("MASS_PER_TIME")).doubleValue(), 76) : null));
         // CTRL_ID and DEVC_ID count as used only on this path; on the insert-once path they are
         // kept as other fields.
         used.addAll(List.of("DT_INSERT", "MASS_PER_TIME", "CTRL_ID", "DEVC_ID"));
         markSingleInputForRetrieval(rec, cloud, d_pinConns, "DEVC_ID", "CTRL_ID");
      }
      else
      {
         // Unit type 4 is the one ExSpecParser uses for the solid and liquid densities.
         cloud.setInsertion(new PartCloud.InsertOnce(SIUS.newud(((Number) rec.get("MASS_PER_VOLUME", true)).doubleValue(), 4)));
         used.add("MASS_PER_VOLUME");
      }
      keepOtherFields(cloud, rec, used);
      addObject(cloud);
      return true;
   }
}
