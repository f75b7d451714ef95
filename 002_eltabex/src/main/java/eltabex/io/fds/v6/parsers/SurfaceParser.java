package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * Parses SURF records into surfaces: the ID, color, FYI, and a burner's rate or the layers of a
 * solid; the other fields are kept with the surface as its additional fields and written back as
 * read. Surfaces that the model already
 * has with the same name (the predefined INERT, OPEN, MIRROR, ...) are not read again.
 */
public class SurfaceParser extends AFDS6Parser
{
   public SurfaceParser(FDS6ParsingInfo parsingInfo)
   {
      super(parsingInfo);
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("SURF");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      String id = parseName(rec, "ID", Surface.class);
      if (id == null || id.isEmpty())
      {
         addWarning(rec, Intl.intl("Surface has no ID."), Intl.intl("Adding surface to additional records section."));
         return false;
      }
      Surface existing = getParsingInfo().findObject(Surface.class, id);
      if (existing != null && existing.isPredefined())
         return true;

      Surface surf = new Surface(id);
      Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
      if (color != null && color != INVISIBLE_COLOR)
         surf.setColor(color);
      if (rec.contains("FYI"))
         surf.setFYI(rec.getString("FYI"));
      Set<String> used = new HashSet<>(Set.of("ID", "RGB", "COLOR", "TRANSPARENCY", "FYI"));
      ISurfDesc desc = parseDesc(rec, used);
      if (desc != null)
         surf.setSurfDesc(desc);
      keepOtherFields(surf, rec, used);

      // read from the file: written back even when nothing uses it
      surf.setForceWrite(true);

      int exists = existsStatus(rec, surf, Surface.class);
      if (exists != 0)
         return convertToReturn(exists);
      getContainer().getSurfaceMgr().add(surf);
      flagObjectAdded(surf);
      return true;
   }

   /**
    * A burner (HRRPUA or MLRPUA), a supply or exhaust (VEL or VOLUME_FLOW) or a solid of layers
    * (MATL_ID with a THICKNESS for each layer, one material a layer); null for the other kinds,
    * whose fields stay with the surface as read.
    */
   private ISurfDesc parseDesc(FDSParseRecord rec, Set<String> used)
   {
      for (String key : new String[] { "HRRPUA", "MLRPUA" })
      {
         if (!rec.contains(key) || rec.contains("RAMP_Q") || rec.contains("MATL_ID"))
            continue;
         double v = ((Number) rec.get(key)).doubleValue();
         HeatRelease.Type type = key.equals("HRRPUA")
            ? new HeatRelease.HRRType(new UnitDouble(v, SI.KILO(SI.WATT).divide(SI.METER.pow(2))), null)
            : new HeatRelease.MLRType(new UnitDouble(v, SI.KILOGRAM.divide(SI.METER.pow(2).multiply(SI.SECOND))), null);
         used.add(key);
         return new BurnerSurfDesc(new HeatRelease(type, HeatRelease.defaultExtinctionCoeff()), null,
            TempRegulation.newDefault(), IGeometry.DEFAULT);
      }
      for (String key : new String[] { "VEL", "VOLUME_FLOW" })
      {
         if (!rec.contains(key) || rec.contains("MATL_ID"))
            continue;
         Object val = rec.get(key);
         double v = val instanceof UnitDouble ? ((UnitDouble) val).getValue(SI.METER.divide(SI.SECOND))
            : ((Number) val).doubleValue();
         if (v == 0)
            continue;
         // FDS: negative into the domain (a supply), positive out of it (an exhaust)
         AirFlow.Rate rate = key.equals("VEL")
            ? new AirFlow.NormalVel(new UnitDouble(Math.abs(v), SI.METER.divide(SI.SECOND)), null, null, null, null)
            : new AirFlow.VolumeFlux(SIUS.newud(Math.abs(v), 24), null, null, null, null);
         used.add(key);
         return v < 0 ? new BlowerSurfDesc(TempRegulation.newDefault(), new AirFlow(rate, null), null, IGeometry.DEFAULT)
            : new InFlowSurfDesc(new AirFlow(rate, null), TempRegulation.newDefault());
      }
      List<String> matls = rec.getList("MATL_ID", false);
      List<Object> thick = rec.getList("THICKNESS", false);
      if (matls == null || thick == null || matls.size() != thick.size() || rec.contains("MATL_MASS_FRACTION"))
         return null;
      List<SurfComposition.SurfLayer> layers = new ArrayList<>();
      for (int i = 0; i < matls.size(); ++i)
      {
         Material matl = matls.get(i) == null ? null : getParsingInfo().findObject(Material.class, matls.get(i));
         if (matl == null || thick.get(i) == null)
            return null;
         layers.add(new SurfComposition.SurfLayer(new UnitDouble(((Number) thick.get(i)).doubleValue(), SI.METER),
            Collections.singletonList(new SurfComposition.SurfLayer.SurfComponent(1.0, matl))));
      }
      String backing = rec.getString("BACKING");
      Backing back = "EXPOSED".equalsIgnoreCase(backing) ? Backing.EXPOSED
         : "INSULATED".equalsIgnoreCase(backing) ? Backing.INSULATED : Backing.newDefault();
      used.addAll(List.of("MATL_ID", "THICKNESS", "BACKING"));
      return new LayeredSurfDesc(IGeometry.DEFAULT, new Fuel.MaterialReac(),
         new SurfComposition(SurfComposition.TEMP_RAMP_INTERNAL.getDefault(), back, null, layers), null, null, false,
         null, TempRegulation.defaultCalcTempTR());
   }
}
