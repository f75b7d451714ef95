/*
 * Turns each OBST record into an Obstruction and its MULT_ID copies. process parses the XB box
 * first, because parseSurfaces maps the FDS face list onto that box's own face order. It then
 * applies the option flags, bulk density, colour, evacuation settings, the DEVC_ID/CTRL_ID input
 * and the custom properties. The finished object goes to applyMult, and every resulting copy is
 * added under one name. The PinConnParser passed in is shared with the device and control parsers,
 * so the input this record reads is resolved through the same registry they fill.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;

/**
 * Parses OBST records into box obstructions, copied by MULT_ID where one is given. SURF_IDS
 * (top, sides, bottom) and SURF_ID6 (-x, +x, -y, +y, -z, +z) give each face its surface.
 */
public class ObstructionParser extends AFDSObjParser
{
   /** The option bits of the OBST flags, as the obstruction renderer writes them. */
   private static final String[] FLAGS = { "THICKEN", "PERMIT_HOLE", "ALLOW_VENT", "BNDF_OBST", "OUTLINE", "REMOVABLE" };
   /**
    * Parallel to FLAGS by index, so both arrays must keep the same length and order; for example,
    * FLAGS[1] PERMIT_HOLE sets bit 4.
    */
   private static final int[] FLAG_BITS = { 1, 4, 8, 16, 32, 64 };

   private final PinConnParser d_pinConns;

   public ObstructionParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns)
   {
      super(parsingInfo);
      d_pinConns = pinConns;
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("OBST");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
      unsupportedFields.put("OVERLAY", "UNSUPPORTED");
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      String name = generateName(rec, "ID", Intl.intl("Obstruction"));
      // Parsed before the surfaces because parseSurfaces reads the face order of this exact
      // geometry.
      AABoxGeom geom = parseXBGeom(rec, "OBST", "XB", true);
      Obstruction obst = new Obstruction(name, GeomNodeUtil.newNode(geom), parseSurfaces(rec, geom));
      if (rec.getComment() != null)
         obst.setDesc(rec.getComment());

      // Only flags written in the record are applied, so an absent flag leaves the obstruction's
      // own default bit untouched.
      for (int i = 0; i < FLAGS.length; ++i)
         if (rec.contains(FLAGS[i]))
            obst.setOptions(FLAG_BITS[i], rec.getBoolean(FLAGS[i]));

      // BULK_DENSITY arrives as a bare number and is given kg/m³ here.
      if (rec.contains("BULK_DENSITY"))
         obst.setBulkDensity(new UnitDouble(((Number) rec.get("BULK_DENSITY")).doubleValue(),
            SI.KILOGRAM.divide(SI.METER.pow(3))));

      Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
      // Identity comparison against the sentinel returned for a fully hidden colour; such an
      // obstruction is hidden and its colours are cleared rather than set.
      if (color == INVISIBLE_COLOR)
      {
         obst.setVisible(false);
         obst.setColors((Color) null);
      }
      else if (color != null)
         obst.setColors(color);

      obst.setEvac(parseEvac(rec, "EVACUATION", "MESH_ID"));
      markSingleInputForRetrieval(rec, obst, d_pinConns, "DEVC_ID", "CTRL_ID");
      parseCustomFDSProps(obst, rec);

      // v1 is the name for the group and v2 holds the obstruction with any copies made from the
      // multiplier.
      Pair<String, List<Obstruction>> obsts = applyMult(rec, "MULT_ID", obst);
      addObjects(obsts.v1, obsts.v2);
      return true;
   }

   /** One surface for the whole box, or one a face in the box's face order. */
   private Surface[] parseSurfaces(FDSParseRecord rec, AABoxGeom geom)
   {
      Predicate<Surface> filter = Obstruction.getSurfaceFilter();
      String[] fds6 = null;
      // SURF_ID6 wins over SURF_IDS, and both win over the single SURF_ID below.
      if (rec.contains("SURF_ID6"))
         fds6 = names(rec.getList("SURF_ID6", false), 6);
      else if (rec.contains("SURF_IDS"))
      {
         String[] tsb = names(rec.getList("SURF_IDS", false), 3);
         // SURF_IDS is top, sides, bottom. The side entry fills -x, +x, -y and +y, the bottom goes
         // to -z and the top to +z, giving the six-entry SURF_ID6 layout.
         fds6 = new String[] { tsb[1], tsb[1], tsb[1], tsb[1], tsb[2], tsb[0] };
      }
      if (fds6 == null)
      {
         String id = rec.getString("SURF_ID");
         // Without a per-face list the whole box gets one surface; a missing SURF_ID falls back to
         // the default material.
         return new Surface[] { id == null ? getDefaultMat() : getSurfaceSafe(rec, id, filter) };
      }

      // order[i] is the SURF_ID6 index of the geometry's face i, so each face picks its surface by
      // its FDS position.
      int[] order = geom.getIndexToNameFaceOrder();
      Surface[] surfs = new Surface[order.length];
      for (int i = 0; i < order.length; ++i)
      {
         String id = fds6[order[i]];
         surfs[i] = id == null ? getDefaultMat() : getSurfaceSafe(rec, id, filter);
      }
      // When every face ended up with the same surface, a one-element array is returned, matching
      // the SURF_ID case.
      return GeomUtil.isUniform(surfs) ? new Surface[] { surfs[0] } : surfs;
   }

   private static String[] names(List<Object> list, int n)
   {
      String[] result = new String[n];
      // A list shorter than n leaves trailing entries null, and those faces get the default
      // material; entries beyond n are ignored.
      for (int i = 0; i < n && i < list.size(); ++i)
         result[i] = list.get(i) == null ? null : list.get(i).toString();
      return result;
   }
}
