/*
 * Writes each Hole as a HOLE record: ID, box, visibility or color, evacuation settings and custom
 * keywords. The record is not passed to props here. The shared PinConnectionRenderer is given the
 * record to fill CTRL_ID or DEVC_ID from the hole's input pin, and is then asked to render the
 * hole's connections.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.Hole;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import melvotra.geometry.AABox;

/**
 * Writes holes as HOLE records, with the control or device that opens or closes them.
 */
public class HoleRenderer extends AFDS6UniqueRenderer
{
   private final PinConnectionRenderer d_pinConns;

   public HoleRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns)
   {
      super(nameMap);
      d_pinConns = pinConns;
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(Hole.class);
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      Hole hole = (Hole) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord("HOLE");
      rec.setValue("ID", getNameMap().mapToName("HOLE", hole));
      rec.setComment(hole.getDesc());
      renderAABox(rec, "XB", hole.getBounds());
      // A hole that is not shown is written fully transparent. Otherwise, only its first color is
      // written, and only when that color is present.
      if (!hole.isVisible())
         rec.setValue("TRANSPARENCY", 0.0);
      else if (hole.getColors() != null && hole.getColors().length > 0 && hole.getColors()[0] != null)
         renderColor(rec, true, hole.getColors()[0], "RGB", "COLOR", "TRANSPARENCY");
      renderEvac(rec, "EVACUATION", "MESH_ID", hole.getEvac());
      renderCustomFDSProps(rec, hole);
      // The record is handed over with the keys for either a control or a device, since the pin
      // may lead to either kind.
      d_pinConns.markForInputRetrieval(hole.getInputPin(), rec, "CTRL_ID", "DEVC_ID");
      d_pinConns.renderConnections(props, hole);
      return true;
   }
}
