/*
 * Turns each output request into FDS records by its runtime type: a slice, isosurface or profile
 * yields one record, and a boundaries object yields one BNDF per quantity. Each quantity is
 * written through the shared QuantityMap, which is handed the keys for the quantity and for the
 * particle, species, material, duct or node it may refer to.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.IQuantity;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.io.fds.v6.QuantityMap;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * Writes the output requests: slices (SLCF: a plane at PBX/PBY/PBZ or a box XB), isosurfaces
 * (ISOF), profiles (PROF) and the boundary quantities (one BNDF a quantity).
 */
public class OutputRenderer extends AFDS6UniqueRenderer
{
   /**
    * Indexed by the planar slice's plane number: 0 gives PBX, 1 gives PBY and 2 gives PBZ.
    */
   private static final String[] PLANE_KEYS = { "PBX", "PBY", "PBZ" };

   private final QuantityMap d_quantityMap;

   public OutputRenderer(FDSNameMap nameMap, QuantityMap quantityMap)
   {
      super(nameMap);
      d_quantityMap = quantityMap;
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(Slice.class);
      types.add(Isosurface.class);
      types.add(ProfRec.class);
      types.add(Boundaries.class);
   }

   /**
    * All four record kinds pass the same six key names, so quantities are written identically for
    * slices, isosurfaces, profiles and boundaries.
    */
   private void renderQuantity(FDSRenderRecord rec, IQuantity q)
   {
      d_quantityMap.renderQuantity(rec, "QUANTITY", "PART_ID", "SPEC_ID", "MATL_ID", "DUCT_ID", "NODE_ID", q);
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      if (obj instanceof Slice)
      {
         Slice slice = (Slice) obj;
         FDSRenderRecord rec = FDS6Const.newRenderRecord("SLCF");
         // A planar slice is written as a single coordinate on its plane; any other slice is
         // written as the bounding box of its geometry under XB.
         if (slice instanceof PlanarSlice)
         {
            PlanarSlice ps = (PlanarSlice) slice;
            rec.setValue(PLANE_KEYS[ps.getPlane()], ps.getLocation());
         }
         else
            renderAABox(rec, "XB", slice.getGeom().getBoundingBox());
         renderQuantity(rec, slice.getQuantity());
         rec.setValue("VECTOR", slice.includeFlowVector(), false);
         rec.setValue("CELL_CENTERED", slice.isCellCentered(), false);
         props.render(rec, slice);
         return true;
      }
      if (obj instanceof Isosurface)
      {
         Isosurface iso = (Isosurface) obj;
         FDSRenderRecord rec = FDS6Const.newRenderRecord("ISOF");
         renderQuantity(rec, iso.getQuantity());
         // in the units FDS reads for the quantity, as the parser reads them
         List<Double> values = new ArrayList<>();
         for (UnitDouble v : iso.getContours())
            values.add(v.getValue(SIUS.unit(iso.getQuantity().get().unitType)));
         rec.setValue("VALUE", values);
         rec.setValue("VELO_INDEX", renderVelocitySign(iso.getVelocitySign()), false);
         props.render(rec, iso);
         return true;
      }
      if (obj instanceof ProfRec)
      {
         ProfRec prof = (ProfRec) obj;
         FDSRenderRecord rec = FDS6Const.newRenderRecord("PROF");
         rec.setValue("ID", getNameMap().mapToName("PROF", prof));
         renderLoc(rec, "XYZ", prof.getPoint());
         rec.setValue("IOR", prof.getIOR());
         renderQuantity(rec, prof.getQuantity());
         props.render(rec, prof);
         return true;
      }
      // Anything that is not a slice, isosurface or profile is cast to Boundaries, the last of the
      // four types registered in getPyroTypes.
      Boundaries bndf = (Boundaries) obj;
      boolean any = false;
      for (IQuantity q : bndf.getQuantities())
      {
         FDSRenderRecord rec = FDS6Const.newRenderRecord("BNDF");
         renderQuantity(rec, q);
         props.render(rec, bndf);
         any = true;
      }
      // Returns false when the object has no quantities, because no BNDF record was written for
      // it.
      return any;
   }
}
