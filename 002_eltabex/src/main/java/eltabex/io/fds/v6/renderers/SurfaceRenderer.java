package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

/**
 * Writes the surfaces used by the objects written (and those asked for) as SURF records: ID,
 * color, FYI, a burner's rate, a supply's or exhaust's flow or the layers of a solid, and the
 * surface's additional fields. The predefined surfaces (INERT, OPEN, MIRROR,
 * ...) are known to FDS and are not written.
 */
public class SurfaceRenderer extends AFDS6UniqueRenderer
{
   public SurfaceRenderer(FDSNameMap nameMap)
   {
      super(nameMap);
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(Surface.class);
   }

   @Override
   public boolean markDependency(eltabex.domain.dependencies.DepSnapshot deps, IPyroObject obj, boolean renderExplicit)
   {
      return !((Surface) obj).isPredefined();
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      Surface surf = (Surface) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord("SURF");
      rec.setValue("ID", surf.getName());
      Color color = surf.getColor();
      if (color != null)
         renderColor(rec, true, color, "RGB", null, "TRANSPARENCY");
      if (surf.getFYI() != null && !surf.getFYI().isEmpty())
         rec.setValue("FYI", surf.getFYI());
      renderDesc(rec, surf.getSurfDesc());
      renderCustomFDSProps(rec, surf);
      props.render(rec, surf);
      return true;
   }

   /** A burner's rate, a supply's or exhaust's flow, or the layers (one material each) and backing of a solid. */
   private void renderDesc(FDSRenderRecord rec, ISurfDesc desc)
   {
      if (desc instanceof BurnerSurfDesc)
      {
         HeatRelease.Type type = ((BurnerSurfDesc) desc).d_heatRelease.d_type;
         if (type instanceof HeatRelease.HRRType)
            rec.setValue("HRRPUA", type.val.getValue(SI.KILO(SI.WATT).divide(SI.METER.pow(2))));
         else
            rec.setValue("MLRPUA", type.val.getValue(SI.KILOGRAM.divide(SI.METER.pow(2).multiply(SI.SECOND))));
      }
      else if (desc instanceof BlowerSurfDesc || desc instanceof InFlowSurfDesc)
      {
         // FDS: negative into the domain (a supply), positive out of it (an exhaust)
         double sign = desc instanceof BlowerSurfDesc ? -1 : 1;
         AirFlow.Rate rate = (desc instanceof BlowerSurfDesc ? ((BlowerSurfDesc) desc).d_airFlow
            : ((InFlowSurfDesc) desc).d_airFlow).d_rate;
         if (rate instanceof AirFlow.NormalVel)
            rec.setValue("VEL", sign * ((AirFlow.NormalVel) rate).val.getValue(SI.METER.divide(SI.SECOND)));
         else if (rate instanceof AirFlow.VolumeFlux)
            rec.setValue("VOLUME_FLOW", sign * ((AirFlow.VolumeFlux) rate).val.getValue(SIUS.unit(24)));
      }
      else if (desc instanceof LayeredSurfDesc)
      {
         SurfComposition comp = ((LayeredSurfDesc) desc).d_surfComp;
         List<String> matls = new ArrayList<>();
         List<Double> thick = new ArrayList<>();
         for (SurfComposition.SurfLayer layer : comp.d_layers)
         {
            if (layer.getComponents().size() != 1)
               return;
            matls.add(getNameMap().getName(layer.getComponents().iterator().next().d_material));
            thick.add(layer.d_thickness.getValue(SI.METER));
         }
         if (matls.isEmpty())
            return;
         rec.setValue("MATL_ID", matls);
         rec.setValue("THICKNESS", thick);
         Backing back = comp.d_backing;
         rec.setValue("BACKING", back == Backing.EXPOSED ? "EXPOSED" : back == Backing.INSULATED ? "INSULATED" : "VOID", false);
      }
   }
}
