package eltabex.io.fds.v6.parsers;

import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.signals.IOutPin;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import melvotra.geometry.objs.Point;

import melvotra.units.UnitDouble;

/**
 * Parses timer devices (DEVC with QUANTITY='TIME' and a SETPOINT) into timers and gas point
 * measurements (a gas QUANTITY at XYZ) into point measuring devices, whose outputs the records
 * naming the device (CTRL_ID, DEVC_ID, INPUT_ID) are connected to. Other devices stay in the
 * additional records.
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
      boolean isTimer = "TIME".equalsIgnoreCase(rec.getString("QUANTITY")) && rec.contains("SETPOINT");
      if (!isTimer && !isGasPoint(rec))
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
      if (!isTimer)
         return processGasPoint(rec, id);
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

   /** A gas measurement at a point: QUANTITY at XYZ, with neither PROP_ID nor IOR. */
   private static boolean isGasPoint(FDSParseRecord rec)
   {
      return rec.contains("QUANTITY") && !"TIME".equalsIgnoreCase(rec.getString("QUANTITY")) && rec.contains("XYZ")
         && !rec.contains("PROP_ID") && !rec.contains("IOR") && !rec.contains("XB") && !rec.contains("QUANTITY2");
   }

   private boolean processGasPoint(FDSParseRecord rec, String id) throws FDSRecordFormatException
   {
      IQuantity q = parseQuantity(rec);
      if (q == null || q.get().quantityType != QuantityType.GAS
         || (q.get().outputTypes & GasPointMeasurer.getOutputType()) == 0)
         return false;
      FDSArray<Double> orient = rec.getArray("ORIENTATION", true);
      FreePointLoc loc = new FreePointLoc(new Point(parsePoint(rec, "XYZ", false).getPoint3dValue(Geometry.LU)),
         new Vector3d(orient.get(0), orient.get(1), orient.get(2)), rec.getUnitDouble("ROTATION", true));
      GasPointMeasurer msr = new GasPointMeasurer(id, q, loc);
      if (rec.contains("SETPOINT"))
      {
         int flags = (rec.getBoolean("LATCH", true) ? TripFlags.LATCH : 0)
            | (rec.getBoolean("INITIAL_STATE", true) ? TripFlags.INITIALLY_ON : 0);
         msr.getMsrInfo().setAlarmInfo(new AlarmInfo(new UnitDouble(((Number) rec.get("SETPOINT")).doubleValue(),
            SIUS.unit(q.get().unitType)), flags));
      }
      keepOtherFields(msr, rec, Set.of("ID", "QUANTITY", "SPEC_ID", "PART_ID", "XYZ", "ORIENTATION", "ROTATION",
         "SETPOINT", "LATCH", "INITIAL_STATE"));
      int exists = existsStatus(rec, msr, IDevice.class);
      if (exists != 0)
         return convertToReturn(exists);
      getContainer().getDevices().add(msr);
      flagObjectAdded(msr);
      for (IOutPin pin : msr.getOutputPins())
         d_pinConns.addOutputName(pin, id);
      return true;
   }
}
