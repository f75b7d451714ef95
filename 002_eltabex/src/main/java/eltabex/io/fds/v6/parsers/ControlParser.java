/*
 * Turns FDS6 CTRL records into either simulation-control devices (kill, restart) or chains of
 * control-logic objects. It wires each chain's input pin to the record's named inputs through the
 * shared PinConnParser and registers the chain's output under the record ID. process returns false
 * to leave a record in the additional-records section, and true when it was consumed or
 * deliberately ignored. Logic functions are built as a core operator that may be wrapped by a
 * latch and then an inverter; the outermost object carries the name. Controls reading
 * double-valued inputs are collected so that finish can switch their input pins to SI units.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.DblGreaterThanOp;
import eltabex.domain.controls.DblLessThanOp;
import eltabex.domain.controls.DeadbandCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.IntEqualOp;
import eltabex.domain.controls.IntGreaterThanOp;
import eltabex.domain.controls.IntLessThanOp;
import eltabex.domain.controls.IntNotEqualOp;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.SumOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.simctrl.KillDevice;
import eltabex.domain.devices.simctrl.RestartFileDevc;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;
import melvotra.util.Pair;

public class ControlParser extends AFDS6Parser {
    /**
     * Shared registry of output names: IDs are checked against it for uniqueness and registered in
     * it, and input IDs are queued through it for later connection.
     */
    private final PinConnParser d_pinConns;
    /**
     * Deadband and custom controls, whose input pin finish casts to IDoubleInPin; anything added
     * here must have such a pin or finish throws ClassCastException.
     */
    private final List<IControl> d_doubleInCtrls;

    public ControlParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns) {
        super(parsingInfo);
        d_pinConns = pinConns;
        d_doubleInCtrls = new ArrayList<IControl>();
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("CTRL");
    }

    @Override
    public void getUnsupportedFields(String type,
            Map<String, String> unsupportedFields) {
        // Every listed CTRL field is reported with the same unsupported marker.
        unsupportedFields.put("CONSTANT", "UNSUPPORTED");
        unsupportedFields.put("DIFFERENTIAL_GAIN", "UNSUPPORTED");
        unsupportedFields.put("EVACUATION", "UNSUPPORTED");
        unsupportedFields.put("INTEGRAL_GAIN", "UNSUPPORTED");
        unsupportedFields.put("PROPORTIONAL_GAIN", "UNSUPPORTED");
        unsupportedFields.put("TARGET_VALUE", "UNSUPPORTED");
        unsupportedFields.put("TRIP_DIRECTION", "UNSUPPORTED");
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        String id = (String)rec.get("ID");
        if (id == null || id.trim().equals("")) {
            addWarning(rec,
                    Intl.intl("Control has no ID."),
                    Intl.intl("Adding control to additional records section."));
            return false;
        }
        
        // An ID already used by another control or device output is rejected; returning true
        // consumes the record, so it does not also land in the additional records.
        if (d_pinConns.outputNameExists(id)) {
            addWarning(rec,
                    Intl.intl("CTRL ID is not unique across all controls and devices."),
                    Intl.intl("Ignoring control."));
            //Ignore this control.
            return true;
        }

        String function = (String)rec.get("FUNCTION_TYPE");
        if (function == null) {
            addWarning(rec,
                    Intl.intl("Control has no function type specified."),
                    Intl.intl("Adding control to additional records section."));
            return false;
        }

        // Kill and restart become devices rather than controls, and they are not registered as
        // named outputs here.
        if (function.equals("KILL") || function.equals("RESTART")) {
            ASimCtrlDevice devc;
            if (function.equals("KILL")) {
                devc = parseKill(rec, id);
            } else {
                devc = parseRestart(rec, id);
            }
            markInputRetrieval(rec, devc);
            
            // A nonzero status from existsStatus ends processing before the device is added, and
            // convertToReturn turns that status into this method's return value.
            int exists = existsStatus(rec, devc, IDevice.class);
            if (exists != 0) {
                return convertToReturn(exists);
            }
            
            getContainer().getDevices().add(devc);
            flagObjectAdded(devc);
            
            return true;
        }

        IControl control;
        if (function.equals("ANY")) {
            control = parseAny(rec);
        } else if (function.equals("ALL")) {
            control = parseAll(rec);
        } else if (function.equals("ONLY")) {
            control = parseOnly(rec);
        } else if (function.equals("AT_LEAST")) {
            control = parseAtLeast(rec);
        } else if (function.equals("TIME_DELAY")) {
            control = parseTimeDelay(rec);
        } else if (function.equals("CUSTOM")) {
            control = parseCustom(rec);
        } else if (function.equals("DEADBAND")) {
            control = parseDeadBand(rec);
        } else {
            addWarning(rec,
                    String.format(Intl.intl("Unknown control function type, %s."), function),
                    Intl.intl("Adding control to additional records section."));
            return false;
        }
        
        // The parse methods return null after they have already warned. The record is then left
        // in the additional-records section, so nothing is named or registered for it.
        if (control == null) {
            return false;
        }
        if (control != null) {
            control.setName(id);
            // Only the first output pin of the outermost object is registered under the ID, so
            // other records that reference this ID get the latch or inverter wrapper when one was
            // added.
            d_pinConns.addOutputName(control.getOutputPins().get(0), id);
        }
        
        return true;
    }
    
    public void finish() throws FDSRecordFormatException {
        // Runs over every collected control; the wrapped control's own input is converted, not
        // that of any latch or inverter around it.
        for (IControl ctrl : d_doubleInCtrls) {
            IDoubleInPin inPin = (IDoubleInPin)ctrl.getInputPin();
            inPin.changeInputUnits(SIUS.getInstance());
        }
    }
    
    private RestartFileDevc parseRestart(FDSParseRecord rec, String id) {
        return new RestartFileDevc(id);
    }
    
    private KillDevice parseKill(FDSParseRecord rec, String id) {
        return new KillDevice(id);
    }
    
    private IControl parseDeadBand(FDSParseRecord rec) {
        String onBound = (String)rec.get("ON_BOUND", true);
        final int tripDir;
        // Matching is exact and case-sensitive: LOWER gives trip direction 0 and UPPER gives 1,
        // and any other value returns the record with a warning.
        if (onBound.equals("LOWER")) {
            tripDir = 0;
        } else if (onBound.equals("UPPER")) {
            tripDir = 1;
        } else {
            addWarning(rec,
                    String.format(Intl.intl("Unknown on-bound, %s."), onBound),
                    Intl.intl("Adding control to additional records."));
            return null;
        }
        
        if (!rec.contains("SETPOINT")) {
            addWarning(rec,
                    Intl.intl("Deadband control has no setpoint."),
                    Intl.intl("Adding control to additional records."));
            return null;
        }
        
        // Only the first two SETPOINT values are used, and both are treated as dimensionless.
        FDSArray<Double> bounds = rec.getArray("SETPOINT", true);
        IControl ctrl = new DeadbandCtrl(tripDir,
                new UnitDouble(bounds.get(0), Unit.ONE),
                new UnitDouble(bounds.get(1), Unit.ONE));
        markInputRetrieval(rec, ctrl);
        // Collected before wrapping, so finish converts the deadband's own input pin.
        d_doubleInCtrls.add(ctrl);
        return parseInvertAndLatch(rec, ctrl);
    }
    
    private IControl parseCustom(FDSParseRecord rec) throws FDSRecordFormatException {
        String rampID = (String)rec.get("RAMP_ID");
        if (rampID == null) {
            // Unlike most other failures here, a missing ramp ID or unknown ramp throws instead of
            // returning false.
            throw new FDSRecordFormatException(rec,
                    Intl.intl("Custom control has no ramp function."));
        }
        
        // Minimal ramp input with time variable T and unit type 28; getRamp takes the time unit
        // from this type, and the same type is passed for the function values.
        IRampInput unitlessInput = new IRampInput() {
            private static final long serialVersionUID = -9176306205357962471L;

            @Override
            public String getName() {
                return "";
            }

            @Override
            public int getUnitType() {
                return 28;
            }

            @Override
            public String getTVar() {
                return "T";
            }
        };
        // Passing false means this ramp is never queued for a DEVC input in finishRamps.
        Ramp ramp = getParsingInfo().getRamp(rampID, unitlessInput, 28, false);
        if (ramp == null) {
            throw new FDSRecordFormatException(rec,
                    String.format(Intl.intl("Could not find ramp with id, %s."), rampID));
        }
        
        Pair<List<UnitDouble>, Boolean> rampRes = parseCustomRamp(ramp);
        // With no crossings the list stays empty and the code falls through to a CustomCtrl with
        // an empty list.
        if (rampRes.v1.isEmpty()) {
            addWarning(rec,
                    String.format(Intl.intl("Custom ramp %s for control contains no zero-crossings."), rampID),
                    Intl.intl("Unused time entries from ramp dropped."));
        }
        
        IControl result;
        // A single crossing reduces to a threshold: a ramp starting non-negative gives a less-than
        // test at the crossing, otherwise greater-than. Example: samples (0, 1) and (10, -1) give
        // crossing 5 with initial value true, so DblLessThanOp(5).
        if (rampRes.v1.size() == 1) {
            UnitDouble val = rampRes.v1.iterator().next();
            if (rampRes.v2) {
                result = new DblLessThanOp(val);
            } else {
                result = new DblGreaterThanOp(val);
            }
        } else {
            // Zero or two or more crossings keep the whole list together with the initial sign.
            result = new CustomCtrl(rampRes.v2, rampRes.v1);
        }
        
        markInputRetrieval(rec, result);
        // Custom controls get no latch or inverter, so the result itself is the collected control.
        d_doubleInCtrls.add(result);
        return result;
    }
    
    //A ramp, as sampled by a control, would essentially be a piecewise linear function. Since
    //a control can't do anything with that, we'll throw out all of the samples and only retain
    //zero-crossings. We'll also return the initial value.
    private Pair<List<UnitDouble>, Boolean> parseCustomRamp(Ramp ramp) {
        // An empty ramp yields no crossings and an initial value of false.
        Collection<Ramp.Entry> entries = ramp.getRecords();
        if (entries.isEmpty()) {
            return new Pair<List<UnitDouble>, Boolean>(new ArrayList<UnitDouble>(), false);
        }
        
        //Sort the ramp values.
        SortedMap<Double, Double> vals = new TreeMap<Double, Double>();
        for (Ramp.Entry entry : entries) {
            UnitDouble val = entry.t;
            // The TreeMap orders samples by time; when two entries share a time, only the last one
            // put is kept.
            vals.put(val.getValueNoUnit(), entry.f.getValueNoUnit());
        }
        
        //Now suck out the zero crossings.
        List<UnitDouble> crossings = new ArrayList<UnitDouble>();
        // Initial value is whether the earliest sample is non-negative; zero counts as
        // non-negative.
        boolean initValue = (vals.values().iterator().next() >= 0.0);
        Iterator<Map.Entry<Double, Double>> entryit = vals.entrySet().iterator();
        Map.Entry<Double, Double> last = entryit.next();
        while (entryit.hasNext()) {
            Map.Entry<Double, Double> curr = entryit.next();
            // A crossing is any sign change between neighbouring samples with zero counted as
            // non-negative, so a ramp rising from -1 to 0 and staying there records one crossing.
            if ((curr.getValue() < 0.0 && last.getValue() >= 0.0) ||
                    (curr.getValue() >= 0.0 && last.getValue() < 0.0)) {
                
                // Line through the two samples with slope m and intercept b, whose root is -b/m.
                // Times differ and the values differ in sign, so neither division is by zero.
                // Example: (2, -4) to (6, 4) gives m = 2, b = -8, crossing 4.
                double m = (curr.getValue() - last.getValue()) /
                        (curr.getKey() - last.getKey());
                double b = curr.getValue() - m * curr.getKey();
                double crossing = -b/m;
                crossings.add(new UnitDouble(crossing, Unit.ONE));
            }
            
            last = curr;
        }
        
        return new Pair<List<UnitDouble>, Boolean>(crossings, initValue);
    }
    
    private IControl parseTimeDelay(FDSParseRecord rec) {
        // DELAY is passed as the stored UnitDouble with no unit conversion here.
        UnitDouble delay = (UnitDouble)rec.get("DELAY", true);
        TimeDelayCtrl ctrl = new TimeDelayCtrl(delay);
        markInputRetrieval(rec, ctrl);
        return parseInvertAndLatch(rec, ctrl);
    }
    
    private IControl parseAll(FDSParseRecord rec) {
        AndOp op = new AndOp();
        markInputRetrieval(rec, op);
        return parseInvertAndLatch(rec, op);
    }
    
    private IControl parseAny(FDSParseRecord rec) {
        OrOp op = new OrOp();
        markInputRetrieval(rec, op);
        return parseInvertAndLatch(rec, op);
    }
    
    private IControl parseAtLeast(FDSParseRecord rec) {
        // Inputs are summed and the sum is compared against N.
        SumOp summer = new SumOp();
        markInputRetrieval(rec, summer);
        boolean initState = (Boolean)rec.get("INITIAL_STATE", true);
        int num = rec.getInteger("N", true);
        
        IControl ctrl;
        // INITIAL_STATE false gives sum > N-1, that is at least N inputs; true gives sum < N, its
        // negation. Example N = 2: false tests sum > 1.
        if (initState) {
            ctrl = new IntLessThanOp(num);
        } else {
            ctrl = new IntGreaterThanOp(num - 1);
        }
        ctrl.getInputPin().connect(summer.getOutputPins().get(0));
        // Inversion is already covered by the choice of comparison, so only the latch is applied.
        return parseLatch(rec, ctrl);
    }
    
    private IControl parseOnly(FDSParseRecord rec) {
        SumOp summer = new SumOp();
        markInputRetrieval(rec, summer);
        boolean initState = (Boolean)rec.get("INITIAL_STATE", true);
        int num = (Integer)rec.get("N", true);
        
        IControl ctrl;
        // INITIAL_STATE true gives sum != N; false gives sum == N.
        if (initState) {
            ctrl = new IntNotEqualOp(num);
        } else {
            ctrl = new IntEqualOp(num);
        }
        ctrl.getInputPin().connect(summer.getOutputPins().get(0));
        return parseLatch(rec, ctrl);
    }

    private IControl parseInvertAndLatch(FDSParseRecord rec, IControl existing) {
        // The latch is applied first and the inverter outside it, so the latched output is what
        // gets inverted.
        return parseInvert(rec, parseLatch(rec, existing));
    }

    private IControl parseLatch(FDSParseRecord rec, IControl existing) {
        // A requested latch is fed by the first output pin of the given control.
        boolean latch = rec.getBoolean("LATCH", true);
        if (latch) {
            LatchCtrl ctrl = new LatchCtrl();
            ctrl.getInputPin().connect(existing.getOutputPins().get(0));
            return ctrl;
        } else {
            return existing;
        }
    }

    private IControl parseInvert(FDSParseRecord rec, IControl existing) {
        // INITIAL_STATE true puts a NotOp after the given control's first output pin.
        boolean initState = rec.getBoolean("INITIAL_STATE", true);
        if (initState) {
            NotOp op = new NotOp();
            op.getInputPin().connect(existing.getOutputPins().get(0));
            return op;
        } else {
            return existing;
        }
    }

    private void markInputRetrieval(FDSParseRecord rec, ISignalSink ctrl) {
        // The INPUT_ID list and the sink's input pin go to the shared registry, which makes the
        // connection by name later.
        List<String> inputIDs = rec.getList("INPUT_ID", false);
        d_pinConns.markInputForRetrieval(rec, ctrl.getInputPin(), inputIDs);
    }
}
