/*
 * Turns each planar VENT record into a Vent and adds it to the model, possibly repeated through
 * MULT_ID. Records without XB, or whose box is not flat, return false and stay in the additional
 * records. A DEVC_ID or CTRL_ID is handed to the shared PinConnParser through
 * markSingleInputForRetrieval. The vent's name comes from generateName.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.common.GeomUtil;

import melvotra.geometry.objs.AARectangle;
import melvotra.util.Pair;

/**
 * Parses planar VENT records (given by XB) into vents: surface, color, evacuation settings,
 * controlling device or control, fire spread rate, louver and outline; the other fields are
 * kept with the vent and written back as read. Vents on mesh boundaries (MB) and vents whose XB
 * is not flat stay in the additional records.
 */
public class VentParser extends AFDSObjParser
{
   /**
    * These are the fields read by process; keepOtherFields is given this set so that every other
    * field of the record stays with the vent.
    */
   private static final Set<String> HANDLED = Set.of("ID", "XB", "SURF_ID", "RGB", "COLOR", "TRANSPARENCY", "IOR",
      "EVACUATION", "MESH_ID", "DEVC_ID", "CTRL_ID", "SPREAD_RATE", "UVW", "OUTLINE", "MULT_ID");

   private final PinConnParser d_pinConns;

   public VentParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns)
   {
      super(parsingInfo);
      d_pinConns = pinConns;
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("VENT");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      if (!rec.contains("XB"))
         return false;
      double[] xb = readXB(rec, "VENT", "XB", true);
      // construct is given a 1e-6 tolerance, and a null result is treated as a box that is not
      // flat.
      AARectangle rect = AARectangle.construct(new Point3d(xb[0], xb[2], xb[4]), new Point3d(xb[1], xb[3], xb[5]), 1e-6, false);
      if (rect == null)
      {
         addWarning(rec, Intl.intl("Vent is not flat."), Intl.intl("Adding record to additional records section."));
         return false;
      }
      String surfID = rec.getString("SURF_ID", true);
      Surface surf = getSurfaceSafe(rec, surfID, s -> true);
      // IOR wraps the rectangle in a VentGeom that carries the orientation converted by
      // GeomUtil.fromFDSVec.
      if (rec.contains("IOR"))
         rect = new Vent.VentGeom(rect, GeomUtil.fromFDSVec(rec.getInteger("IOR")), null, null, null);
      Vent vent = new Vent(generateName(rec, "ID", Intl.intl("Vent")), surf, rect);
      if (rec.getComment() != null)
         vent.setDesc(rec.getComment());

      Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
      // INVISIBLE_COLOR is a marker compared by identity: it hides the vent and clears its colors.
      // A null color leaves the vent's colors as they are.
      if (color == INVISIBLE_COLOR)
      {
         vent.setVisible(false);
         vent.setColors((Color) null);
      }
      else if (color != null)
         vent.setColors(color);
      if (rec.contains("OUTLINE"))
         vent.setOptions(Vent.OPT_OUTLINE, rec.getBoolean("OUTLINE"));
      if (rec.contains("SPREAD_RATE"))
         vent.setFireSpreadRate(rec.getUnitDouble("SPREAD_RATE"));
      if (rec.contains("UVW"))
      {
         FDSArray<Double> uvw = rec.getArray("UVW", false);
         // Only the first three UVW entries are used, and they become the louver vector.
         vent.setLouver(new Vector3d(uvw.get(0), uvw.get(1), uvw.get(2)));
      }
      vent.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));
      markSingleInputForRetrieval(rec, vent, d_pinConns, "DEVC_ID", "CTRL_ID");
      keepOtherFields(vent, rec, HANDLED);

      // The list of vents returned by applyMult is what gets added, not the single vent built
      // above.
      Pair<String, List<Vent>> vents = applyMult(rec, "MULT_ID", vent);
      addObjects(vents.v1, vents.v2);
      return true;
   }
}
