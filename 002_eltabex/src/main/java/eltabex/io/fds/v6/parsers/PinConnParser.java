package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.IControl;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.io.fds.FDSParseRecord;

/**
 * Links the signals named in the records: devices and controls register their outputs under
 * their IDs, inputs are marked with the IDs they read (CTRL_ID, DEVC_ID, INPUT_ID), and once
 * every record is read each input is connected to the outputs of its IDs.
 */
public class PinConnParser
{
   /**
    * One input, the IDs it reads, and its record for warnings.
    */
   private static class Retrieval
   {
      final FDSParseRecord rec;
      final IInPin pin;
      final List<String> ids;

      Retrieval(FDSParseRecord rec, IInPin pin, List<String> ids)
      {
         this.rec = rec;
         this.pin = pin;
         this.ids = ids;
      }
   }

   private final FDS6ParsingInfo d_pi;
   private final Map<String, List<IOutPin>> d_outputs = new HashMap<>();
   private final List<Retrieval> d_retrievals = new ArrayList<>();
   /**
    * Keyed by pin identity, so each device output gets a single bridge however many object inputs
    * read it.
    */
   private final Map<IOutPin, IOutPin> d_deviceBridges = new IdentityHashMap<>();
   private final Map<String, FDSParseRecord> d_clocks = new HashMap<>();

   public PinConnParser(FDS6ParsingInfo parsingInfo)
   {
      d_pi = parsingInfo;
   }

   /**
    * Registers an output under a device or control ID. A control is added to the model as a
    * named control (a bridge fed by it), whose output the records naming the ID read.
    */
   public void addOutputName(IOutPin pin, String id)
   {
      // Only non-wire controls get a bridge; wires and devices are registered directly.
      if (pin.getAttachedSource() instanceof IControl && !((IControl) pin.getAttachedSource()).isWire())
         pin = bridge(id, pin);
      // An ID may carry several outputs, kept in registration order.
      d_outputs.computeIfAbsent(id, k -> new ArrayList<>()).add(pin);
   }

   /** @return the output of a new named control of the model fed by the pin */
   private IOutPin bridge(String id, IOutPin pin)
   {
      ControlBridge bridge = new ControlBridge(id);
      bridge.getInputPin().connect(pin);
      d_pi.getContainer().getControls().add(bridge);
      d_pi.getParseResult().extractedObjs.add(bridge);
      return bridge.getOutputPins().get(0);
   }

   public boolean outputNameExists(String id)
   {
      return d_outputs.containsKey(id);
   }

   /** @return the outputs registered under the ID (empty when none) */
   public Collection<IOutPin> getPins(String id)
   {
      List<IOutPin> pins = d_outputs.get(id);
      // For a known ID this is the registered list itself, so changing it changes the
      // registration.
      return pins != null ? pins : new ArrayList<>();
   }

   /**
    * Marks an input to be connected to the outputs of the IDs.
    *
    * @param ids may be null or empty (nothing to connect)
    */
   public void markInputForRetrieval(FDSParseRecord rec, IInPin pin, List<String> ids)
   {
      if (ids != null && !ids.isEmpty())
         d_retrievals.add(new Retrieval(rec, pin, ids));
   }

   /** Names a time DEVC (QUANTITY='TIME' without SETPOINT) kept as read, for the controls that read it. */
   public void addClockName(FDSParseRecord rec, String id)
   {
      d_clocks.put(id, rec);
   }

   /**
    * Connects every marked input, to the outputs the records registered, else to a device or named
    * control of the models read from; an ID with no output gives a warning.
    */
   public void connect()
   {
      for (Retrieval r : d_retrievals)
      {
         for (String id : r.ids)
         {
            // The program's clock is used only when no record registered an output under the ID; a
            // registered output takes precedence.
            if (!outputNameExists(id) && connectClock(r, id))
               continue;
            Collection<IOutPin> pins = outputNameExists(id) ? getPins(id) : modelPins(id);
            if (pins.isEmpty())
            {
               d_pi.addWarning(r.rec, String.format(Intl.intl("Could not find DEVC or CTRL: %s"), id),
                  Intl.intl("The input is left unconnected."));
               continue;
            }
            // a device's first output the input can take (a measurement's alarm for a control)
            IOutPin out = pins.stream().filter(r.pin::isCompatible).findFirst().orElse(pins.iterator().next());
            // a control reads the control itself, not its named control, as the controls dialog
            // joins them; model objects are driven by named controls (the ones their dialogs choose
            // from), so a device read by an object gets one, named like it
            if (r.pin.getAttachedSink() instanceof IControl)
            {
               if (out.getAttachedSource() instanceof ControlBridge)
                  out = ((ControlBridge) out.getAttachedSource()).getInputPin().getConnections().iterator().next();
            }
            else if (!(out.getAttachedSource() instanceof ControlBridge))
               out = d_deviceBridges.computeIfAbsent(out, o -> bridge(id, o));
            r.pin.connect(out);
         }
      }
      // Cleared so that a second call does not connect the same inputs again.
      d_retrievals.clear();
   }

   /**
    * @return the outputs of the named control, else the device, that the ID names in the models
    *         read from (empty when none), for an ID the records do not define
    */
   private List<IOutPin> modelPins(String id)
   {
      // A named control takes precedence over a device with the same ID.
      Object obj = d_pi.findObject(ControlBridge.class, id);
      if (obj == null)
         obj = d_pi.findObject(IDevice.class, id);
      return obj instanceof ISignalSource ? new ArrayList<>(((ISignalSource) obj).getOutputPins()) : new ArrayList<>();
   }

   /**
    * A control reading a time DEVC is fed by the program's clock, which writes that DEVC, so the
    * record is no longer kept as read.
    */
   private boolean connectClock(Retrieval r, String id)
   {
      FDSParseRecord clock = d_clocks.get(id);
      // Only a double input can take the clock's output; otherwise the ID is looked up as usual.
      if (clock == null || !(r.pin instanceof IDoubleInPin))
         return false;
      r.pin.connect(Clock.INSTANCE.getOutputPins().get(0));
      // The time DEVC record is dropped from the unparsed records, since the clock writes it.
      d_pi.getParseResult().unparsedRecords.remove(clock);
      return true;
   }
}
