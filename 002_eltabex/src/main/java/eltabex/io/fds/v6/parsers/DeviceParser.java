package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.Timer;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.units.UnitDouble;

/**
 * Parses timer devices (DEVC with QUANTITY='TIME' and a SETPOINT) into timers, whose output
 * the records naming the device (CTRL_ID, DEVC_ID, INPUT_ID) are connected to. Other devices
 * stay in the additional records.
 */
public class DeviceParser extends AFDS6Parser
{
   private final PinConnParser d_pinConns;

   public DeviceParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns)
   {
      super(parsingInfo);
      d_pinConns = pinConns;
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("DEVC");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      if (!"TIME".equalsIgnoreCase(rec.getString("QUANTITY")) || !rec.contains("SETPOINT"))
         return false;
      String id = rec.getString("ID");
      if (id == null || id.trim().isEmpty())
      {
         addWarning(rec, Intl.intl("Device has no ID."), Intl.intl("Adding device to additional records section."));
         return false;
      }
      if (d_pinConns.outputNameExists(id))
      {
         addWarning(rec, Intl.intl("DEVC ID is not unique across all controls and devices."), Intl.intl("Ignoring device."));
         return true;
      }
      Timer timer = new Timer(id, new UnitDouble(((Number) rec.get("SETPOINT")).doubleValue(), SI.SECOND),
         rec.getBoolean("INITIAL_STATE", true));
      int exists = existsStatus(rec, timer, IDevice.class);
      if (exists != 0)
         return convertToReturn(exists);
      getContainer().getDevices().add(timer);
      flagObjectAdded(timer);
      d_pinConns.addOutputName(timer.getOutputPins().get(0), id);
      return true;
   }
}
