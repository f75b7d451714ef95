package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;

import melvotra.units.UnitDouble;

/**
 * A MULT record: the offsets by which an object naming it is copied. With N_LOWER..N_UPPER the
 * copies lie along (DX,DY,DZ); otherwise on the grid I_LOWER..I_UPPER, J_..., K_... of steps
 * DX, DY, DZ starting at (DX0,DY0,DZ0).
 */
public class Multiplier
{
   private final String d_id;
   private final List<Vector3d> d_offsets;

   public Multiplier(FDSParseRecord rec, FDS6ParsingInfo pi)
   {
      d_id = rec.getString("ID");
      // A missing DX, DY or DZ counts as 0 m.
      double dx = m(rec, "DX"), dy = m(rec, "DY"), dz = m(rec, "DZ");
      d_offsets = new ArrayList<>();
      // If either N bound is given, the line form is used and the I/J/K grid is ignored. For
      // example, N_LOWER=0, N_UPPER=2, DX=1 gives x offsets of 0, 1 and 2 m.
      if (rec.contains("N_LOWER") || rec.contains("N_UPPER"))
      {
         for (int n = rec.getInteger("N_LOWER", true); n <= rec.getInteger("N_UPPER", true); ++n)
            d_offsets.add(new Vector3d(n * dx, n * dy, n * dz));
      }
      else
      {
         double x0 = m(rec, "DX0"), y0 = m(rec, "DY0"), z0 = m(rec, "DZ0");
         for (int k = rec.getInteger("K_LOWER", true); k <= rec.getInteger("K_UPPER", true); ++k)
            for (int j = rec.getInteger("J_LOWER", true); j <= rec.getInteger("J_UPPER", true); ++j)
               for (int i = rec.getInteger("I_LOWER", true); i <= rec.getInteger("I_UPPER", true); ++i)
                  d_offsets.add(new Vector3d(x0 + i * dx, y0 + j * dy, z0 + k * dz));
      }
      // DXB is only warned about. The copies are not stretched.
      FDSArray<UnitDouble> dxb = rec.getArray("DXB", false);
      if (dxb != null)
         pi.addWarning(rec, Intl.intl("Stretching copies with DXB is not supported."), Intl.intl("Ignoring DXB."));
   }

   private static double m(FDSParseRecord rec, String key)
   {
      UnitDouble v = rec.getUnitDouble(key, true);
      return v == null ? 0 : v.getValue(SI.METER);
   }

   public String getID()
   {
      return d_id;
   }

   /** @return the offsets of the copies, in meters */
   public List<Vector3d> getOffsets()
   {
      return d_offsets;
   }
}
