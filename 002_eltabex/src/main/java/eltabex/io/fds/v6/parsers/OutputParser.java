/*
 * Reads the SLCF, ISOF, PROF and BNDF output requests. process resolves the record's quantity
 * first, and a null quantity returns false so the record is not consumed. SLCF, ISOF and PROF each
 * add one output object to the container at once. BNDF records only collect their quantities in
 * d_bndfQuantities, which done writes to the boundary output after the last record.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.VelocitySign;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Parses the output requests: SLCF into planar or box slices, ISOF into isosurfaces, PROF into
 * profiles and BNDF into the boundary quantities. A record whose quantity is not known, or names
 * a species or particle the model does not have, is kept in the additional records.
 */
public class OutputParser extends AFDS6Parser
{
   /**
    * The array index is the axis number 0, 1 or 2 handed to PlanarSlice.
    */
   private static final String[] PLANE_KEYS = { "PBX", "PBY", "PBZ" };

   /**
    * Keeps the quantities in file order and drops a quantity repeated by several BNDF records.
    */
   private final Set<IQuantity> d_bndfQuantities = new LinkedHashSet<>();

   public OutputParser(FDS6ParsingInfo parsingInfo)
   {
      super(parsingInfo);
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("SLCF");
      types.add("ISOF");
      types.add("PROF");
      types.add("BNDF");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      // A false return leaves the record unhandled, which is how unknown quantities end up in the
      // additional records.
      IQuantity q = parseQuantity(rec);
      if (q == null)
         return false;
      switch (rec.getType())
      {
         case "SLCF":
         {
            boolean vector = rec.getBoolean("VECTOR", true);
            boolean cellCentered = rec.getBoolean("CELL_CENTERED", true);
            // Only the first plane key found is used; a record giving both PBX and PBZ yields one
            // slice at the PBX value.
            for (int plane = 0; plane < 3; ++plane)
            {
               if (rec.contains(PLANE_KEYS[plane]))
               {
                  PlanarSlice slice = new PlanarSlice(plane, rec.getUnitDouble(PLANE_KEYS[plane]), q, vector, cellCentered);
                  getContainer().getSlcfList().add(slice);
                  flagObjectAdded(slice);
                  return true;
               }
            }
            // With no plane key, XB is required. Its x1,x2,y1,y2,z1,z2 order is regrouped into the
            // two corners the AABox constructor takes.
            double[] xb = readXB(rec, "SLCF", "XB", true);
            VolumeSlice slice = new VolumeSlice(generateName(rec, "ID", Intl.intl("Slice")),
               new AABoxGeom(new AABox(xb[0], xb[2], xb[4], xb[1], xb[3], xb[5])), q, vector, cellCentered);
            getContainer().getSlcf3dList().add(slice);
            flagObjectAdded(slice);
            return true;
         }
         case "ISOF":
         {
            List<UnitDouble> values = new ArrayList<>();
            // Every VALUE entry gets the unit of the quantity's unit type, so the levels are read
            // in SI.
            List<Object> raw = rec.getList("VALUE", true);
            for (Object v : raw)
               values.add(new UnitDouble(((Number) v).doubleValue(), SIUS.unit(q.get().unitType)));
            Isosurface iso = new Isosurface(q, values);
            // VELO_INDEX 1, 2 or 3 selects MATCH_U, MATCH_V or MATCH_W; for example, 2 gives
            // MATCH_V. Any other value leaves the velocity sign as the constructor set it.
            int velo = rec.getInteger("VELO_INDEX", true);
            if (velo >= 1 && velo <= 3)
               iso.setVelocitySign(VelocitySign.valueOf(new String[] { "MATCH_U", "MATCH_V", "MATCH_W" }[velo - 1]));
            getContainer().getIsofList().add(iso);
            flagObjectAdded(iso);
            return true;
         }
         case "PROF":
         {
            UnitPoint3D xyz = parsePoint(rec, "XYZ", false);
            // A PROF without a point or an IOR orientation is a format error rather than an
            // ignored record.
            if (xyz == null || !rec.contains("IOR"))
               throw new FDSRecordFormatException(rec, Intl.intl("PROF needs XYZ and IOR."));
            ProfRec prof = new ProfRec(generateName(rec, "ID", Intl.intl("Profile")), rec.getInteger("IOR"), q, xyz);
            getContainer().getProfList().add(prof);
            flagObjectAdded(prof);
            return true;
         }
         // Only BNDF reaches this branch, given the four types this parser registers.
         default:
            d_bndfQuantities.add(q);
            return true;
      }
   }

   /** All BNDF quantities become the boundary output at once. */
   @Override
   public void done()
   {
      // With no BNDF record the existing boundary output is left as it was instead of being
      // emptied.
      if (!d_bndfQuantities.isEmpty())
         getContainer().getBoundaryOutput().setQuantities(d_bndfQuantities);
   }
}
