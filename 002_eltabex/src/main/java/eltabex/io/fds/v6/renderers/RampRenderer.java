package eltabex.io.fds.v6.renderers;

import java.util.Map;

import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

/**
 * Writes RAMP records: one record a ramp entry, all with the ramp's ID. A ramp driven by a
 * device names the device in its first record.
 */
public class RampRenderer
{
   /** @return a new RAMP ID for the ramp field of the object with the given ID */
   public static String createID(FDSNameMap nameMap, String objID, String rampKey)
   {
      // The base name joins the object ID and the key. For example, M1 and CONDUCTIVITY_RAMP give
      // M1_CONDUCTIVITY_RAMP.
      return nameMap.generateName("RAMP", objID + "_" + rampKey);
   }

   public static void render(IFDSRecordRenderer props, Map<String, Ramp> ramps, PinConnectionRenderer pinConns)
   {
      for (Map.Entry<String, Ramp> e : ramps.entrySet())
      {
         Ramp ramp = e.getValue();
         String devcID = null;
         // A device ID is looked up only for a signal input, and only when pin connections are
         // given.
         if (ramp.getInput() instanceof SignalInput && pinConns != null)
            devcID = pinConns.getID(((SignalInput) ramp.getInput()).input);
         // DEVC_ID goes on the first entry only. A ramp with no entries writes nothing. Records
         // are rendered with no owning object.
         boolean first = true;
         for (Ramp.Entry entry : ramp.getRecords())
         {
            FDSRenderRecord rec = FDS6Const.newRenderRecord("RAMP");
            rec.setValue("ID", e.getKey());
            rec.setValue("T", entry.t.getValue(SIUS.unit(ramp.getTUnitType())));
            rec.setValue("F", entry.f.getValue(SIUS.unit(ramp.getFUnitType())));
            if (first && devcID != null)
               rec.setValue("DEVC_ID", devcID);
            first = false;
            props.render(rec, null);
         }
      }
   }
}
