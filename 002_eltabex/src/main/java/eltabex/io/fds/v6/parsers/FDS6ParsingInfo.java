/*
 * Collects data shared across records while an FDS6 file is parsed: ramp points grouped by ramp
 * ID, table rows by table ID, multipliers by ID, and a quantity map. getRamp builds a Ramp from
 * the collected points and marks it used; ramps that allow a device input and whose points name a
 * DEVC are queued. finishRamps then binds each queued ramp to the first double-valued output pin
 * registered under that DEVC name. removeUsedRampRecords drops the RAMP records of used ramps from
 * the records kept as text.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.QuantityMap;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;
import melvotra.util.Pair;

public class FDS6ParsingInfo extends FDSParsingInfo {
    /**
     * Points of one ramp in arrival order, plus the record used when reporting errors about it.
     */
    public static class RampInfo {
        /**
         * First record seen for the ramp, replaced by the first record that names a DEVC.
         */
        public FDSParseRecord rec;
        public List<double[]> entries;
        public String devcID;
        /** The ramp's RAMP records, and whether a model object took the ramp (its records are then not kept as text). */
        public final List<FDSParseRecord> recs = new ArrayList<FDSParseRecord>();
        public boolean used;
        
        public RampInfo(FDSParseRecord rec) {
            this.rec = rec;
            entries = new ArrayList<double[]>();
            devcID = null;
        }
    }
    
    private final Map<String, RampInfo> d_rampValMap;
    private final Map<String, List<List<Double>>> d_tableValMap;
    private final Map<String, Multiplier> d_multMap;
    private final QuantityMap d_quantityMap;
    /**
     * Ramps waiting for their DEVC input pin, consumed by finishRamps.
     */
    private final List<Pair<Ramp, RampInfo>> d_rampsToFinish;
    
    public FDS6ParsingInfo(String parsingFile, PyroMod writeMod, PyroMod readMod) {
        super(parsingFile, writeMod, readMod);
        
        d_rampValMap = new HashMap<String, RampInfo>();
        d_tableValMap = new HashMap<String, List<List<Double>>>();
        d_multMap = new HashMap<String, Multiplier>();
        d_quantityMap = new QuantityMap();
        d_rampsToFinish = new ArrayList<Pair<Ramp,RampInfo>>();
    }
    
    public QuantityMap getQuantityMap() {
        return d_quantityMap;
    }
    
    public void addMultipler(Multiplier mult) {
        // A later multiplier with the same ID replaces the earlier one.
        d_multMap.put(mult.getID(), mult);
    }
    
    public Multiplier getMultiplier(String id) {
        return d_multMap.get(id);
    }
    
    public void addRampValue(FDSParseRecord rec, String id, double t, double f, String devcID) {
        RampInfo ri = d_rampValMap.get(id);
        if (ri == null) {
            ri = new RampInfo(rec);
            d_rampValMap.put(id, ri);
        }
        
        // Points are kept in arrival order, duplicates included; no sorting happens here.
        ri.entries.add(new double[] {t, f});
        ri.recs.add(rec);
        // Only the first DEVC ID seen for a ramp is kept, and error reports then point at that
        // record.
        if (devcID != null && ri.devcID == null) {
            ri.rec = rec;
            ri.devcID = devcID;
        }
    }
    
    public RampInfo getRampInfo(String rampId) {
        return d_rampValMap.get(rampId);
    }
    
    public Ramp getRamp(String id, IRampInput defInput, int fUnitType, boolean allowDevcInput) {
        RampInfo ri = getRampInfo(id);
        if (ri == null) {
            return null;
        }
        // Marked used even when no device input is allowed, so its RAMP records are dropped later.
        ri.used = true;
        
        // Raw numbers are wrapped in these units as they are, with no conversion.
        Unit tUnit = SIUS.unit(defInput.getUnitType());
        Unit fUnit = SIUS.unit(fUnitType);
        
        ArrayList<Ramp.Entry> entries = new ArrayList<Ramp.Entry>(ri.entries.size());
        for (double[] val : ri.entries) {
            Ramp.Entry rr = new Ramp.Entry(new UnitDouble(val[0], tUnit), new UnitDouble(val[1], fUnit));
            entries.add(rr);
        }
        Ramp r = new Ramp(entries, defInput, fUnitType);
        
        if (allowDevcInput && ri.devcID != null) {
            d_rampsToFinish.add(new Pair<Ramp, FDS6ParsingInfo.RampInfo>(r, ri));
        }
        
        return r;
    }
    
    public void finishRamps(PinConnParser pinConns) throws FDSRecordFormatException {
        for (Pair<Ramp, RampInfo> pair : d_rampsToFinish) {
            Ramp r = pair.v1;
            RampInfo ri = pair.v2;
            
            assert (ri.devcID != null);
            // Fails with the record that named the DEVC when no output carries that name.
            if (!pinConns.outputNameExists(ri.devcID)) {
                throw new FDSRecordFormatException(ri.rec,
                        String.format(Intl.intl("Could not find DEVC: %s"), ri.devcID));
            }
            
            IDoubleOutPin pin = null;
            // The first double-valued pin under the name wins; names with only other pin kinds
            // throw below.
            for (IOutPin opin : pinConns.getPins(ri.devcID)) {
                if (opin instanceof IDoubleOutPin) {
                    pin = (IDoubleOutPin)opin;
                    break;
                }
            }
            if (pin == null) {
                throw new FDSRecordFormatException(ri.rec,
                        String.format(Intl.intl("Cannot use DEVC, %s, as an input to a RAMP."), ri.devcID));
            }
            
            SignalInput newInput = new SignalInput(pin);
            // taskSetInput returns a task, which is run immediately to swap the ramp's input.
            r.taskSetInput(newInput).run();
        }
    }
    
    /** Drops the RAMP records of the ramps that model objects took from the records kept as text. */
    public void removeUsedRampRecords() {
        for (RampInfo ri : d_rampValMap.values()) {
            if (ri.used)
                getParseResult().unparsedRecords.removeAll(ri.recs);
        }
    }
    
    public void addTableRow(String id, List<Double> row) {
        List<List<Double>> table = d_tableValMap.get(id);
        // The table is created on its first row; rows are appended in arrival order.
        if (table == null) {
            table = new ArrayList<List<Double>>();
            d_tableValMap.put(id, table);
        }
        
        table.add(row);
    }
    
    public List<List<Double>> getTable(String id) {
        return d_tableValMap.get(id);
    }
}
