/*
 * Writes each InitRegion as an INIT record: the bounding box of its geometry, temperature,
 * density, and any extra species as parallel SPEC_ID and fraction lists, followed by the custom
 * keywords. Species are named through the shared name map, so a species gets the ID its SPEC
 * record was given.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.InitRegion;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import melvotra.geometry.AABox;
import melvotra.units.UnitDouble;

/**
 * Writes initial regions as INIT records: the box, temperature, density and the species
 * fractions (by mass or by volume).
 */
public class InitRegionRenderer extends AFDS6UniqueRenderer
{
   public InitRegionRenderer(FDSNameMap nameMap)
   {
      super(nameMap);
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(InitRegion.class);
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      InitRegion init = (InitRegion) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord("INIT");
      rec.setValue("ID", getNameMap().mapToName("INIT", init));
      // A new AABox is passed in to hold the bounding box of the region's box geometry.
      renderAABox(rec, "XB", init.getBoxGeom().getBoundingBox(new AABox()));
      rec.setValue("TEMPERATURE", init.getTemperature(), false);
      rec.setValue("DENSITY", init.getDensity(), false);
      Map<ExSpec, UnitDouble> specs = init.getExtraSpecies();
      // A null or empty species map writes neither SPEC_ID nor a fraction list.
      if (specs != null && !specs.isEmpty())
      {
         // Both lists are filled in one walk of the map, so the i-th fraction belongs to the i-th
         // species ID.
         List<String> ids = new ArrayList<>();
         List<Double> fracs = new ArrayList<>();
         for (Map.Entry<ExSpec, UnitDouble> e : specs.entrySet())
         {
            ids.add(getNameMap().getName(e.getKey()));
            // Fractions are written as plain numbers without a unit, for example 0.23 for a mass
            // fraction of 23 %.
            fracs.add(e.getValue().getValueNoUnit());
         }
         rec.setValue("SPEC_ID", ids);
         // The region's fraction type picks the keyword; any type other than volume is written as
         // MASS_FRACTION.
         rec.setValue(init.getExtraSpeciesType() == InitRegion.SpecFractionType.VOLUME_FRACTION ? "VOLUME_FRACTION"
            : "MASS_FRACTION", fracs);
      }
      renderCustomFDSProps(rec, init);
      props.render(rec, init);
      return true;
   }
}
