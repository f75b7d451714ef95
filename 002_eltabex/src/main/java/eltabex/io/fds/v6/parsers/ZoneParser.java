/*
 * Turns ZONE records into zones and their leak areas into leaks between zones. Each call to
 * process registers a zone and queues its leak areas. done must run after every record has been
 * read, because a leak can name a zone that appears later in the file. The order of the zone list
 * gives each zone its number.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Parses ZONE records into pressure zones (by XB, or by a point XYZ inside them) numbered 1, 2,
 * ... in file order, and their LEAK_AREA(N) into leaks to zone N (0: the outer zone), once every
 * zone is read.
 */
public class ZoneParser extends AFDS6Parser
{
   /**
    * Zones in the order they were read, so zone number N is at index N-1.
    */
   private final List<Zone> d_zones = new ArrayList<>();
   /** zone, index of the other zone, area (m²) */
   private final List<Object[]> d_leaks = new ArrayList<>();

   public ZoneParser(FDS6ParsingInfo parsingInfo)
   {
      super(parsingInfo);
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("ZONE");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      UnitPoint3D[] box = parseXB(rec, "ZONE", "XB", false);
      if (box == null && rec.contains("XYZ"))
      {
         // A single point becomes a box of zero size at that point.
         UnitPoint3D p = parsePoint(rec, "XYZ", false);
         box = new UnitPoint3D[] { p, p };
      }
      if (box == null)
      {
         addWarning(rec, Intl.intl("ZONE needs XB or XYZ."), Intl.intl("Adding record to additional records section."));
         // Returning false leaves the record to be written back unchanged.
         return false;
      }
      Zone zone = new Zone(generateName(rec, "ID", Intl.intl("Zone")), new UnitAABox(box[0], box[1]));
      List<Object> areas = rec.getList("LEAK_AREA", false);
      // The list position j is the number of the other zone; positions left empty are skipped.
      for (int j = 0; areas != null && j < areas.size(); j++)
         if (areas.get(j) != null)
            d_leaks.add(new Object[] { zone, j, ((Number) areas.get(j)).doubleValue() });
      getContainer().getZoneMgr().add(zone);
      d_zones.add(zone);
      flagObjectAdded(zone);
      return true;
   }

   @Override
   public void done() throws FDSRecordFormatException
   {
      for (Object[] l : d_leaks)
      {
         int j = (Integer) l[1];
         // With three zones, j=2 gives the second zone and j=5 gives null.
         Zone other = j == 0 ? getContainer().getZoneMgr().getOuter() : j <= d_zones.size() ? d_zones.get(j - 1) : null;
         // Leaks to an unknown zone or back into the same zone are dropped without a warning.
         if (other == null || other == l[0])
            continue;
         Leak leak = new Leak((Zone) l[0], other, new UnitDouble((Double) l[2], SI.METER.pow(2)));
         getContainer().getBridges().add(leak);
         flagObjectAdded(leak);
      }
   }
}
