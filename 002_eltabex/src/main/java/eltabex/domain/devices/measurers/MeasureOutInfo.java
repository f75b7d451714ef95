/*
 * Holds the outputs of one measurement of a latchable source: a numeric pin, an alarm logic pin
 * created here, optional alarm info and an enabled flag. getPins exposes nothing while the output
 * is disabled; otherwise it gives the numeric pin, plus the alarm pin when alarm info is set.
 * Disabling unhooks dependents in the source's domain while domain updates are paused. Both pins
 * must name the same source as d_src, which clone and legacySetSource re-establish.
 */
package eltabex.domain.devices.measurers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.LogicOutPin;

import melvotra.util.theUtil;

public class MeasureOutInfo implements Serializable, Cloneable
{
    static final long serialVersionUID = 1L;
    
    @SkipDep
    private ILatchable d_src;
    private boolean d_enabled;
    private IDoubleOutPin d_pin;
    private LogicOutPin d_alarmPin;
    private AlarmInfo d_alarmInfo;
    
    public MeasureOutInfo(
        ILatchable src,
        boolean enabled,
        IDoubleOutPin msrPin,
        String logicPinName)
    {
        d_src = src;
        d_enabled = enabled;
        d_pin = msrPin;
        d_alarmPin = new LogicOutPin(d_src, logicPinName);
    }
    
    public void setAlarmInfo(AlarmInfo ai)
    {
        // The new info is stored and the source notified only when checkAlarmChange returns true;
        // otherwise nothing changes.
        if (AlarmInfo.checkAlarmChange(d_src, d_alarmInfo, ai, d_alarmPin)) {
            d_alarmInfo = ai;
            d_src.changedEvt();     // Make sure displays update
        }
    }
    
    public boolean latches()
    {
        // Latching requires alarm info whose trip flags say to latch; with no alarm info it is
        // false.
        return (d_alarmInfo != null) 
               ? TripFlags.latch(d_alarmInfo.tripFlags)
               : false;
    }
    
    public AlarmInfo getAlarmInfo() { return d_alarmInfo; }
    
    public IDoubleOutPin getPin() { return d_pin; }
    public LogicOutPin getAlarmPin() { return d_alarmPin; }
    
    public void legacySetPin(IDoubleOutPin pin)
    {
        d_pin = pin;
        d_pin.setSource(d_src);
    }
    /**
     * Rebinds the source and both pins together, so all three back-references stay the same
     * object.
     */
    public void legacySetSource(ILatchable src)
    {
        d_src = src;
        d_pin.setSource(src);
        d_alarmPin.setSource(src);
    }
    
    public Object clone(ISignalSource srcClone)
    {
        try
        {
            // super.clone copies d_enabled and the d_alarmInfo reference, so the clone shares the
            // same alarm info object; the pins are cloned against srcClone.
            MeasureOutInfo pi = (MeasureOutInfo) super.clone();
            pi.d_pin = (IDoubleOutPin) d_pin.clone(srcClone);
            pi.d_alarmPin = (LogicOutPin) d_alarmPin.clone(srcClone);
            assert srcClone instanceof ILatchable;
            pi.d_src = (ILatchable) srcClone;
            return pi;
        }
        catch (CloneNotSupportedException e)
        {
            // The class implements Cloneable, so Object.clone does not throw here.
            return null;
        }
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Pins and source are ignored; only the enabled flag and the alarm info are compared.
        return (obj == this) ||
                ((obj instanceof MeasureOutInfo) && 
                 (((MeasureOutInfo) obj).d_enabled == d_enabled) &&
                 (theUtil.equal(((MeasureOutInfo) obj).d_alarmInfo, d_alarmInfo)));
    }
    
    public List<IOutPin> getPins()
    {
        // A capacity of two matches the most pins getPins can add.
        List<IOutPin> pins = new ArrayList<IOutPin>(2);
        getPins(pins);
        return pins;
    }
    
    public void getPins(List<IOutPin> pins)
    {
        if (d_enabled) {
            pins.add(d_pin);
            if (d_alarmInfo != null) {
                pins.add(d_alarmPin);
            }
        }
    }
    
    public boolean isEnabled() { return d_enabled; }
    
    public void setEnabled(boolean enabled)
    {
        // Setting the current value fires no event and touches no dependents.
        if (enabled == d_enabled) 
            return;
        
        d_enabled = enabled;

        PyroMod domain = d_src.getDomain();
        // Updates are paused so the disconnections and events below are batched; the resume at the
        // end runs under the same domain != null condition, so the two calls stay paired.
        if (domain != null)
            domain.pauseUpdates();
        // Only disabling unhooks dependents; enabling just flips the flag and fires changedEvt.
        if (!d_enabled && domain != null) {
            DepSnapshot dss = domain.getDependencies(d_src);
            Set<Dependency> deps = dss.getDependents(d_src);
            for (Dependency dep : deps) {
                // An input pin that depends on the source is disconnected from both this output's
                // pins, whichever one it was wired to.
                if (dep.source instanceof IInPin) {
                    IInPin inPin = (IInPin) dep.source;
                    inPin.disconnect(d_pin);
                    inPin.disconnect(d_alarmPin);
                }
                else if (dep.source instanceof Ramp) {
                    Ramp r = (Ramp) dep.source;
                    // Only a ramp fed by this output's numeric pin is reset to its default input;
                    // every ancestor of the source in the snapshot is then notified.
                    if (((SignalInput) r.getInput()).input == d_pin) {
                        r.taskSetInput(r.getDefaultInput()).run();
                        for (IPyroObject pobj : dss.getAncestors(IPyroObject.class, d_src)) {
                            pobj.changedEvt();
                        }
                    }
                }
            }
        }
        // Fires for both enabling and disabling, still inside the paused section.
        d_src.changedEvt();
        
        if (domain != null)
            domain.resumeUpdates();
    }
}
