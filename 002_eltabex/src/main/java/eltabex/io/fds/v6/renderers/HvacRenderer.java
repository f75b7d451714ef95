package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.hvac.HvacComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Writes the parts of the HVAC systems (ducts, nodes, fans, filters, air coils, leaks) as HVAC
 * records: ID, TYPE_ID and the keywords the part holds (the parts they name by their IDs), a
 * node's vent, a duct's flow and its control. The editors' own options (opt_...) are not written.
 */
public class HvacRenderer extends AFDS6UniqueRenderer
{
   private final PinConnectionRenderer d_pinConns;

   public HvacRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns)
   {
      super(nameMap);
      d_pinConns = pinConns;
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(HvacComponent.class);
   }

   /** The parts the parts written name (a duct's nodes and fan) are written too. */
   @Override
   public boolean markDependency(DepSnapshot deps, IPyroObject obj, boolean renderExplicit)
   {
      // Every HVAC part passed in is written, whether it was asked for or is only depended on.
      return true;
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      HvacComponent comp = (HvacComponent) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord("HVAC");
      rec.setValue("ID", getNameMap().mapToName("HVAC", comp));
      rec.setValue("TYPE_ID", comp.getTypeId());
      for (String key : comp.getPropKeys())
      {
         // Keys starting with opt_ are skipped.
         if (key.startsWith("opt_"))
            continue;
         Object val = value(comp.getProp(key));
         // Points are written as locations.
         if (val instanceof UnitPoint3D)
            renderLoc(rec, key, (UnitPoint3D) val, true);
         else if (rec.getSpec().fields.containsKey(key))
            rec.setValue(key, val, val instanceof List);
         else
            rec.addUnknownProp(key, String.valueOf(val));
      }
      if (comp instanceof HvacNode && ((HvacNode) comp).getVent() != null)
         rec.setValue("VENT_ID", getNameMap().getName(((HvacNode) comp).getVent()));
      if (comp instanceof HvacDuct)
      {
         UnitDouble flow = ((HvacDuct) comp).getVolflow().val;
         // A missing or zero volume flow is not written.
         if (flow != null && flow.getValue(SI.METER.pow(3).divide(SI.SECOND)) != 0)
            rec.setValue("VOLUME_FLOW", flow.getValue(SI.METER.pow(3).divide(SI.SECOND)));
      }
      if (comp.getFYI() != null && !comp.getFYI().isEmpty())
         rec.setValue("FYI", comp.getFYI());
      // Ducts go out through the pin connections. Every other part is written directly.
      if (comp instanceof HvacDuct)
      {
         // the damper or fan control, by the ID of its record
         d_pinConns.markForInputRetrieval(((HvacDuct) comp).getInputPin(), rec, "CTRL_ID", "DEVC_ID");
         d_pinConns.renderConnections(props, comp);
      }
      else
         props.render(rec, comp);
      return true;
   }

   /** Named parts by their IDs, lists element by element. */
   private Object value(Object val)
   {
      if (val instanceof HvacComponent)
         return getNameMap().mapToName("HVAC", (HvacComponent) val);
      if (val instanceof INamed)
         return getNameMap().getName(val);
      if (val instanceof List)
      {
         List<Object> l = new ArrayList<>();
         for (Object o : (List<?>) val)
            l.add(value(o));
         return l;
      }
      return val;
   }
}
