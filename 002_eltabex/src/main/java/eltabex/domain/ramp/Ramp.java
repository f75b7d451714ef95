/*
 * Holds a time-value ramp as an ordered list of (t, f) records, together with the input that
 * drives its time axis, and lets that input be swapped through undoable tasks. Ramps behave as
 * values: scaleF and clone build new objects, and equals/hashCode compare the records, both inputs
 * and the f unit type. When the input is a SignalInput, the ramp reports a weak dependency on the
 * pin's attached source and filters replacement candidates to sources with a double output pin. It
 * then builds a ReplaceInputTask that rewires to a matching pin or falls back to the default
 * input. Running that task also re-expresses record times when the new input's unit is
 * incompatible with the old one, and undo restores both.
 */
package eltabex.domain.ramp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

public class Ramp implements Serializable, Cloneable, IDirectDependent {
    static final long serialVersionUID = 1;
    
    /**
     * Replaced as a whole rather than edited in place by ReplaceInputTask, so undo can put the
     * earlier list back.
     */
    private List<Entry> d_rampRecords; //record time in dimension 0; f in dimension 1
    /**
     * Input restored when the dependency source is removed (taskReplaceDep with null); it stays
     * fixed for the ramp's life.
     */
    private final IRampInput d_defaultInput;
    /**
     * Current input; its unit type is what getTUnitType reports, and it changes only through
     * ReplaceInputTask.
     */
    private IRampInput d_input;
    private final int d_fUnitType;
    
    /**
     * Starts with the current input equal to the default input; the records are copied into a new
     * list, so later changes to the passed collection do not affect the ramp.
     */
    public Ramp(Collection<Entry> recordEntries, IRampInput defaultInput, int fUnitType) {
        this(recordEntries, defaultInput, defaultInput, fUnitType);
    }
    
    public Ramp(Collection<Entry> recordEntries, IRampInput defaultInput, IRampInput input, int fUnitType) {
        d_rampRecords = new ArrayList<Entry>(recordEntries);
        d_defaultInput = defaultInput;
        d_input = input;
        d_fUnitType = fUnitType;
    }
    
    /**
     * Returns a new ramp whose f values are each passed through scale(m) with times unchanged,
     * e.g. m = 2 turns a record (t, f) into (t, f.scale(2)); m == 1 returns this same object, so
     * callers must not assume a fresh copy.
     */
    public Ramp scaleF(double m) {
        if ( m == 1 )
            return this;
        
        List<Entry> newEntries = new ArrayList<Ramp.Entry>(getRecords().size());
        for ( Entry entry : getRecords() )
            newEntries.add(new Entry(entry.t, entry.f.scale(m)));
        return new Ramp(newEntries, d_defaultInput, d_input, d_fUnitType);
    }
    
    public int getTUnitType() {
        return d_input.getUnitType();
    }
    
    public IRampInput getDefaultInput() {
        return d_defaultInput;
    }
    
    public IRampInput getInput() {
        return d_input;
    }
    
    public int getFUnitType() {
        return d_fUnitType;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        // super.clone shares both inputs; only the record list is rebuilt with cloned entries, so
        // swapping the copy's records leaves this ramp's list untouched.
        try {
            Ramp r = (Ramp) super.clone();
            r.d_rampRecords = new ArrayList<Ramp.Entry>(d_rampRecords.size());
            for ( Entry e : d_rampRecords )
                r.d_rampRecords.add((Entry) e.clone());
            return r;
        } catch (CloneNotSupportedException e) {
            assert false;
            return null;
        }
    }
    
    public Task taskSetInput(IRampInput newInput) {
        return new ReplaceInputTask(newInput);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if ( !(o instanceof Ramp) )
            return false;
        
        Ramp r = (Ramp) o;
        return d_rampRecords.equals(r.d_rampRecords) &&
               d_defaultInput.equals(r.d_defaultInput) &&
               d_input.equals(r.d_input) &&
               d_fUnitType == r.d_fUnitType;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Sums the same four parts that equals compares, so equal ramps get equal hashes.
        return d_rampRecords.hashCode() + d_defaultInput.hashCode() + d_input.hashCode() + d_fUnitType;
    }

    /**
     * @return the recordEntries
     */
    public List<Entry> getRecords() {
        // Returns the live internal list, not a copy; edits by callers change this ramp.
        return d_rampRecords;
    }
    
    public boolean isEmpty() {
        return d_rampRecords.isEmpty();
    }

    /**
     * One ramp point, time t and value f; both fields are final, so clone returns a new Entry that
     * shares the same UnitDouble objects.
     */
    public static class Entry implements Serializable, Cloneable {
        static final long serialVersionUID = 1;
        
        public final UnitDouble t;
        public final UnitDouble f;
        
        public Entry(UnitDouble t, UnitDouble f) {
            this.t = t;
            this.f = f;
        }
        
        
        /* (non-Javadoc)
         * @see java.lang.Object#clone()
         */
        @Override
        public Object clone() {
            return new Entry(t, f);
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object obj) {
            if ( false == obj instanceof Entry )
                return false;
            
            Entry e = (Entry) obj;
            return t.equals(e.t) && f.equals(e.f);
        }
        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return t.hashCode() + f.hashCode();
        }
    }
    

//##############################################################################
//#  S N A P S H O T S   A N D   R E P L A C E M E N T S
//##############################################################################
    
    @Override
    public void takeDepSnapshot(DepList deps) {
        // Only a SignalInput creates a dependency, registered as a weak link to the source
        // attached to its pin; other inputs leave deps unchanged.
        if ( d_input instanceof SignalInput ) {
            SignalInput si = (SignalInput) d_input;
            deps.add(DLink.WEAK, si.input.getAttachedSource());
        }
    }
    
    /**
     * Precondition: the current input is a SignalInput. Narrows the candidate set in place: after
     * keepIfNullOr with ISignalSource, the loop casts every element to ISignalSource, keeps null
     * candidates, and removes each source offering no double output pin, since getReplacementPin
     * would have nothing to wire to.
     */
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        assert d_input instanceof SignalInput;
        IDoubleOutPin oldPin = ((SignalInput) d_input).input;
        
        Util.keepIfNullOr(objs, ISignalSource.class);
        
        for ( Iterator<T> it = objs.iterator(); it.hasNext(); ) {
            ISignalSource src = (ISignalSource) it.next();
            if ( src == null )
                continue;
            IDoubleOutPin replPin = getReplacementPin(oldPin, src);
            if ( replPin == null )
                it.remove();
        }
    }
    
    
    /**
     * A double output pin with the same name as oldPin wins, otherwise the first double output
     * pin, otherwise null. Example: pins [A double, B non-double, C double named like oldPin] give
     * C; without C the result is A.
     */
    private IDoubleOutPin getReplacementPin(IDoubleOutPin oldPin, ISignalSource src) {
        IDoubleOutPin firstDPin = null;
        for ( IOutPin pin : src.getOutputPins() ) {
            if ( pin instanceof IDoubleOutPin ) {
                if ( firstDPin == null)
                    firstDPin = (IDoubleOutPin) pin;
                if ( pin.getName().equals(oldPin.getName()) )
                    return (IDoubleOutPin) pin;
            }
        }
        return firstDPin;
    }
    
    /**
     * Builds but does not run the rewiring task. A null replacement reverts to the default input;
     * otherwise the new SignalInput wraps the pin chosen by getReplacementPin, asserted non-null
     * because removeInvalidReplacements dropped sources without a double pin.
     */
    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        assert (replacement == null || replacement instanceof ISignalSource) && 
               d_input instanceof SignalInput;
        
        SignalInput oldInput = (SignalInput) d_input;
        ISignalSource newSrc = (ISignalSource) replacement;
        
        if ( newSrc == null )
            return new ReplaceInputTask(getDefaultInput());
        
        IDoubleOutPin newPin = getReplacementPin(oldInput.input, newSrc);
        assert newPin != null;
        SignalInput newInput = new SignalInput(newPin);
        return new ReplaceInputTask(newInput);
    }
    
    /**
     * Changes inside the dependency need no action here, so an empty task is returned.
     */
    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        return EmptyTask.INSTANCE;
    }

    /**
     * Undoable swap of the outer ramp's input: run saves the old input and, only when time units
     * must change, the old record list; undo puts back exactly what run changed.
     */
    private class ReplaceInputTask extends AUndoableTask {
        private final IRampInput d_replacement;
        private List<Entry> d_oldVals;
        private IRampInput d_oldInput;
        
        public ReplaceInputTask(IRampInput replacement) {
            d_replacement = replacement;
        }

        /* (non-Javadoc)
         * @see melvotra.util.AUndoableTask#run()
         */
        @Override
        public void run() {
            d_oldInput = d_input;
            
            // Falls back to SI units when the application has no unit system set.
            UnitSystem us = EltaBex.getApp().getUnitSystem();
            if ( us == null )
                us = SIUS.getInstance();
            
            // The time unit is read from the first record only; an empty ramp has no time units
            // to change. All records are taken to share that unit.
            Unit u1 = d_rampRecords.isEmpty() ? null : d_rampRecords.get(0).t.getUnit();
            Unit u2 = us.getUnit(d_replacement.getUnitType());
            
            // Records are rebuilt only when the old time unit is incompatible with the new input's
            // unit; each t is reinterpreted in u2 while f is kept. A compatible or empty ramp
            // keeps its records, and d_oldVals is nulled so undo leaves them alone.
            if ( u1 != null && !UnitDouble.areCompatible(u1, u2) ) {
                d_oldVals = d_rampRecords;
                List<Entry> newRecs = new ArrayList<Ramp.Entry>(d_rampRecords.size());
                for ( Entry oldEntry : d_rampRecords ) {
                    UnitDouble newT = oldEntry.t.reinterpret(u2);
                    newRecs.add(new Entry(newT, oldEntry.f));
                }
                d_rampRecords = newRecs;
            } else {
                d_oldVals = null;
            }
            
            d_input = d_replacement;
        }
        
        /* (non-Javadoc)
         * @see melvotra.util.AUndoableTask#undo()
         */
        @Override
        public void undo() {
            // Restores the input first, then the record list only if run replaced it.
            d_input = d_oldInput;
            if ( d_oldVals != null )
                d_rampRecords = d_oldVals;
        }
    }
}
