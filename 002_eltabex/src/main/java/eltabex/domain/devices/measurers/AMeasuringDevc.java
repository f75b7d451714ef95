/*
 * An abstract device that holds one measured quantity and publishes it through a single
 * measurement output, plus a freeze input pin. The output is a MeasureOutInfo that pairs a numeric
 * QuantOutPin, which points back at this device, with an alarm logic pin. getOutputPins, latches
 * and getMsrInfo all read through that holder. setQuantity and the replacement tasks from
 * QuantReplacer store a new quantity and fire changedEvt, but only setQuantity first passes the
 * new unit to the numeric input pins that depend on this device. Deserialization upgrades older
 * data, and cloning rebinds both pins to the clone.
 */
package eltabex.domain.devices.measurers;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

public abstract class AMeasuringDevc extends ASourceDevice implements IDirectDependent, IMeasurer
{
    static final long serialVersionUID = 1L;
    
    /**
     * Declared as Object so that older serialized data, which held a bare QuantOutPin here, can
     * still be read; after the constructor or readObject it holds a MeasureOutInfo, which every
     * cast below relies on.
     */
    private Object d_outPin;
    private IQuantity d_measurement;
    private OneLogicInPin d_freezePin;
    
    private static final Logger LOGGER = Logger.getLogger(AMeasuringDevc.class.getName());
    
    public AMeasuringDevc(String name, IQuantity measurment)
    {
        super(name);
        d_measurement = measurment;
        // The output starts enabled, and its alarm pin is named by the localized "ALARM" string.
        d_outPin = createOutInfo(new QuantOutPin(this));
        
        d_freezePin = new OneLogicInPin(this);
    }

    @Override
    public boolean latches(ILogicOutPin pin)
    {
        // The pin argument is ignored: with one output, latching depends only on that output's
        // alarm info, and it is false when no alarm info is set.
        return getMsrInfo().latches();
    }
    
    private MeasureOutInfo createOutInfo(QuantOutPin outPin)
    {
        return new MeasureOutInfo(this, true, outPin, Intl.intl("ALARM"));
    }
    
    /**
     * Restores the fields, upgrades legacy data, then points the output info and both of its pins
     * back at this instance, because those back-references must name the deserialized device.
     */
    private void readObject(java.io.ObjectInputStream stream)
        throws java.io.IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        
        // A bare pin from older data is wrapped in a new enabled MeasureOutInfo; either way, the
        // following legacySetSource call rebinds the pin sources to this device.
        if (d_outPin instanceof QuantOutPin) {
            // Older data stored the out pin directly
            d_outPin = createOutInfo((QuantOutPin) d_outPin);
        }
        ((MeasureOutInfo) d_outPin).legacySetSource(this);
        
        // The freeze pin is null when the stream did not contain one, so a fresh pin is created to
        // keep getFreezePin non-null.
        if (d_freezePin == null) {
            d_freezePin = new OneLogicInPin(this);
        }
    }
    
    @Override
    public OneLogicInPin getFreezePin()
    {
        return d_freezePin;
    }
    
    @Override
    public Object clone()
    {
        // super.clone leaves the clone sharing the original's pins; both are replaced with copies
        // whose source is the clone, otherwise the clone's pins would still report the original
        // device.
        AMeasuringDevc clone = (AMeasuringDevc) super.clone();
        clone.d_outPin = ((MeasureOutInfo) d_outPin).clone(clone);
        clone.d_freezePin = (OneLogicInPin) d_freezePin.clone(clone);
        return clone;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AMeasuringDevc)) {
            return false;
        }
        
        AMeasuringDevc devc = (AMeasuringDevc) obj;
        // The output info compares only its enabled flag and alarm info, so two devices with equal
        // quantities and equal alarm settings count as equal.
        return super.equals(devc) &&
               d_measurement.equals(devc.d_measurement) &&
               d_outPin.equals(devc.d_outPin) &&
               d_freezePin.equals(devc.d_freezePin);
    }
    
    @Override
    public List<? extends IOutPin> getOutputPins()
    {
        // The list is empty while the output is disabled; when enabled it holds the numeric pin
        // and, only if alarm info is set, the alarm pin.
        List<IOutPin> pins = new ArrayList<IOutPin>();
        ((MeasureOutInfo) d_outPin).getPins(pins);
        return pins;
    }

    @Override
    public int getNumMeasurements()
    {
        return 1;
    }
    
    public IQuantity getQuantity()
    {
        return d_measurement;
    }
    
    @Override
    public IQuantity getQuantity(int index)
    {
        // The index is ignored because getNumMeasurements reports exactly one measurement.
        return getQuantity();
    }

    /**
     * Does nothing when m equals the current quantity, so no unit update and no event occur.
     * Otherwise, if the device belongs to a domain, each dependent whose source is a numeric input
     * pin receives newUnit before the field is replaced. m must be non-null.
     */
    public void setQuantity(IQuantity m, Unit newUnit)
    {
        assert m != null;
        if (!(d_measurement.equals(m))) {
            if (getDomain() != null) {
                DepSnapshot ds = getDomain().getDependencies(this);
                Set<Dependency> deps = ds.getDependents(this);
                for (Dependency dep : deps) {
                    if (dep.source instanceof IDoubleInPin) {
                        IDoubleInPin pin = (IDoubleInPin) dep.source;
                        pin.updateInputUnit(newUnit);
                    }
                }
            }
            d_measurement = m;
            changedEvt();
        }
    }
    
    public MeasureOutInfo getMsrInfo()
    {
        return (MeasureOutInfo) d_outPin;
    }
    
    @Override
    public MeasureOutInfo getMsrInfo(int index)
    {
        return getMsrInfo();
    }

    @Override
    public void takeDepSnapshot(DepList deps)
    {
        // A null quantity adds no dependency and is only logged.
        if (d_measurement != null) {
            QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_measurement);
        }
        else {
            LOGGER.warning("Null quantity found while taking dependency snapshot.");
        }
    }
    
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(
        T old,
        Set<T> objs)
    {
        // A new replacer is built per call, and it captures the domain current at that moment.
        QuantReplacer replacer = new QuantReplacer();
        replacer.removeInvalidReplacements(old, objs, d_measurement);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
    {
        QuantReplacer replacer = new QuantReplacer();
        return replacer.taskReplaceDep(old, replacement, d_measurement);
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes)
    {
        // Changes in a dependency need no action here, so the shared empty task is returned.
        return EmptyTask.INSTANCE;
    }
    
    /**
     * Adapts QuantityReplacer to this device. Its replacement task writes straight into
     * d_measurement and fires changedEvt, without the unit propagation that setQuantity performs.
     */
    private class QuantReplacer extends QuantityReplacer
    {
        public QuantReplacer()
        {
            super(AMeasuringDevc.this.getDomain());
        }

        @Override
        protected Task taskReplaceQuant(final IQuantity oldMsr, final IQuantity newMsr)
        {
            assert newMsr != null;
            return new AReplaceRefTask<IQuantity>(oldMsr, newMsr) {
                @Override
                protected void set(IQuantity obj)
                {
                    AMeasuringDevc.this.d_measurement = obj;
                    AMeasuringDevc.this.changedEvt();
                }
            };
        }
    }

    /**
     * A numeric output pin with a fixed localized name; setName is ignored. Its unit type is read
     * live from the owning device's current quantity.
     */
    private static class QuantOutPin extends APyroObject implements IDoubleOutPin
    {
        static final long serialVersionUID = 1L;
        
        @SkipDep
        private ISignalSource d_source;
        
        public QuantOutPin(AMeasuringDevc source) { this.d_source = source; }
        
        private void readObject(ObjectInputStream stream)
                throws IOException, ClassNotFoundException
        {
            stream.defaultReadObject();
        }
        
        @Override
        public ISignalSource getAttachedSource() { return d_source; }
        @Override
        public void setSource(ISignalSource source)
        {
            assert source instanceof AMeasuringDevc;
            d_source = source;
        }
        
        @Override
        public String getName() { return Intl.intl("OUT"); }
        @Override
        public void setName(final String id) { }        // Ignore

        @Override
        public int getUnitType()
        {
            // The cast assumes the source is an AMeasuringDevc, which setSource and clone assert.
            return ((AMeasuringDevc) d_source).d_measurement.get().unitType;
        }
        
        @Override
        public boolean equals(final Object obj)
        {
            // Pins are equal when their sources are equal; hashCode is derived from the same
            // source, so the two stay consistent.
            return (obj instanceof QuantOutPin) &&
                    getAttachedSource().equals(((QuantOutPin) obj).getAttachedSource());
        }
        
        @Override
        public Object clone(ISignalSource newSource)
        {
            // The shallow copy keeps the old source, so it is overwritten with newSource.
            QuantOutPin pin = (QuantOutPin) super.clone();          // Shallow copy is fine
            assert newSource instanceof AMeasuringDevc;                    
            pin.d_source = newSource;
            return pin;
        }
        
        @Override
        public int hashCode()
        {
            // Arbitrary number that hopefully does not collide with everything else
            return 160596815 + getAttachedSource().hashCode();
        }
        
        @Override 
        public boolean isEquiv(Object obj) { return equals(obj); }
    }
}
