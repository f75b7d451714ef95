package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

/**
 * Writes the pressure zones as ZONE records (the outer zone is FDS's ambient, zone 0), each with
 * the leak areas to the outside and to the zones written before it (LEAK_AREA(N)).
 */
public class ZoneRenderer extends AFDS6UniqueRenderer
{
   /**
    * Zones and leaks are only collected here and written together in doneRendering, because a
    * zone's LEAK_AREA needs every leak.
    */
   private final List<Zone> d_zones = new ArrayList<>();
   private final List<Leak> d_leaks = new ArrayList<>();

   public ZoneRenderer(FDSNameMap nameMap)
   {
      super(nameMap);
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(Zone.class);
      types.add(Leak.class);
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      // The outer zone is not collected; leaks to it are written as index 0.
      if (obj instanceof Leak)
         d_leaks.add((Leak) obj);
      else if (!((Zone) obj).isOuter())
         d_zones.add((Zone) obj);
      return true;
   }

   @Override
   protected void doneRendering(IFDSRecordRenderer props)
   {
      for (int i = 0; i < d_zones.size(); i++)
      {
         Zone zone = d_zones.get(i);
         FDSRenderRecord rec = FDS6Const.newRenderRecord("ZONE");
         rec.setValue("ID", getNameMap().mapToName("ZONE", zone));
         renderXB(rec, "XB", zone.getBox().getMin(), zone.getBox().getMax());
         List<Double> areas = new ArrayList<>();
         for (Leak leak : d_leaks)
         {
            if (!leak.containsZone(zone))
               continue;
            Zone other = leak.otherZone(zone);
            // Zone i of the list is written as zone i + 1. For example, with i = 2, a leak to the
            // zone at index 0 gives j = 1 and a leak to the outside gives j = 0.
            int j = other.isOuter() ? 0 : d_zones.indexOf(other) + 1;
            // a leak to a zone not written, or to one written later (it is written there)
            if (!other.isOuter() && (j == 0 || j > i))
               continue;
            // Unset indexes are padded with null, so each area lands at its zone's number.
            while (areas.size() <= j)
               areas.add(null);
            areas.set(j, leak.area.getValue(SI.METER.pow(2)));
         }
         if (!areas.isEmpty())
            rec.setValue("LEAK_AREA", areas);
         props.render(rec, zone);
      }
      // Clearing lets a later rendering pass start empty.
      d_zones.clear();
      d_leaks.clear();
   }
}
