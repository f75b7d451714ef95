/*
 * Models a point-located aspirating device that keeps a set of sampler lines, each tying an
 * AspiratorSampler to a flow rate and a delay, and exposes one aspiration measurement through a
 * MeasureOutInfo plus a logic freeze input pin. Lines live in an identity-keyed map keyed by their
 * sampler, so lookup, overwrite and removal go by sampler object identity, and each mutator fires
 * changedEvt. As a direct dependent it reports its samplers as weak dependencies, and when a
 * sampler is replaced it builds an undoable task that moves the old line's flow rate and delay
 * onto the replacement. readObject upgrades older serialized forms, and clone gives the copy its
 * own map and pins owned by the copy.
 */
package eltabex.domain.devices.aspiration;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.APointSrcDevc;
import eltabex.domain.devices.measurers.IMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.unitsystem.SIUS;
import eltabex.util.Util;

import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitDouble;
import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Task;

/**
 * A device that aspirates air from points in the geometry.
 * @see AspiratorSampler 
 */
public class Aspirator extends APointSrcDevc implements IMeasurer, IDirectDependent
{
	static final long serialVersionUID = 1L;

	/**
	 * Bypass flow rate; the short constructor sets it with SIUS.newud(0, 38), the same call
	 * SamplerLine uses for its default flow rate.
	 */
	private UnitDouble d_bypassFlowrate;
	/** REAL :: Map from {@link AspiratorSampler} to {@link SamplerLine}. */
	private Map<AspiratorSampler, SamplerLine> d_samplerLines;
	/** REAL :: MeasureOutInfo */
	private Object d_outPin;
	/** REAL :: OneLogicInPin */
	private OneLogicInPin d_freezePin;

	public Aspirator(String name, FreePointLoc loc)
	{
		this(name, SIUS.newud(0, 38), loc);
	}
	
	public Aspirator(String name, UnitDouble bypassFlowrate, FreePointLoc loc)
	{
		super(name, loc);
		d_bypassFlowrate = bypassFlowrate;
		d_outPin = createOutInfo(new DoubleOutPin(this, Quantity.ASPIRATION.unitType));
		d_samplerLines = new LinkedIdentityHashMap<AspiratorSampler, Aspirator.SamplerLine>();
		d_freezePin = new OneLogicInPin(this);
	}

	private MeasureOutInfo createOutInfo(IDoubleOutPin outPin)
	{
		// The constructor and readObject both build the info here, so new and upgraded aspirators
		// get the same owner, the true flag and the localized "ALARM" label.
		return new MeasureOutInfo(this, true, outPin, Intl.intl("ALARM"));
	}
	
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		stream.defaultReadObject();
		// Streams older than version 29 stored the raw pin, so it is wrapped to keep the
		// MeasureOutInfo casts elsewhere valid.
		if (EltaBexObjectInputStream.getVersion(stream) < 29) {
			assert d_outPin instanceof IDoubleOutPin;
			d_outPin = createOutInfo((IDoubleOutPin)d_outPin);
		}
		// Any other map type is copied into a LinkedIdentityHashMap so sampler lookups keep using
		// identity.
		if (!(d_samplerLines instanceof LinkedIdentityHashMap)) {
			d_samplerLines = new LinkedIdentityHashMap<AspiratorSampler, Aspirator.SamplerLine>(d_samplerLines);
		}
		// A null freeze pin gets a fresh pin so getFreezePin does not return null after loading.
		if (d_freezePin == null) {
			d_freezePin = new OneLogicInPin(this);
		}
	}
	
	@Override
	public Object clone()
	{
		Aspirator clone = (Aspirator)super.clone();
		// super.clone copies fields shallowly; without a fresh map, line edits on the copy would
		// also change the original.
		clone.d_samplerLines = new LinkedIdentityHashMap<AspiratorSampler, Aspirator.SamplerLine>();
		// SamplerLine fields are final, so the copy can share the line objects themselves.
		clone.d_samplerLines.putAll(d_samplerLines);
		// Pins are cloned with the copy as owner so they report the copy rather than this
		// aspirator.
		clone.d_outPin = ((MeasureOutInfo)d_outPin).clone(clone);
		clone.d_freezePin = (OneLogicInPin)d_freezePin.clone(clone);
		return clone;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Aspirator)) { return false; }
		Aspirator asp = (Aspirator)obj;
		return super.equals(obj) &&
			d_bypassFlowrate.equals(asp.d_bypassFlowrate) &&
			d_outPin.equals(asp.d_outPin) &&
			Util.identityMapsEqual(d_samplerLines, asp.d_samplerLines) &&
			d_freezePin.equals(asp.d_freezePin);
	}
	
	@Override
	public boolean latches(ILogicOutPin pin) { return getMsrInfo().latches(); }
	
	private static boolean sampLinesEqual(Collection<SamplerLine> lines1, Collection<SamplerLine> lines2)
	{
		for (SamplerLine line1 : lines1) {
			boolean found = false;
			for (SamplerLine line2 : lines2) {
				if (line1.equals(line2)) {
					found = true;
					break;
				}
			}
			if (!found) { return false; }
		}
		return true;
	}
	
	/* IMeasurer */

	@Override
	public OneLogicInPin getFreezePin() { return d_freezePin; }
	
	/* IHasOutPins */

	@Override
	public List<? extends IOutPin> getOutputPins()
	{
		// The measurement info adds its own pins to this list.
		List<IOutPin> pins = new ArrayList<IOutPin>(2);
		((MeasureOutInfo)d_outPin).getPins(pins);
		return pins;
	}

	/* IMeasurer */

	@Override
	public int getNumMeasurements() { return 1; }

	/**
	 * Builds a new aspiration quantity on each call; every index maps to this one quantity.
	 */
	public IQuantity getQuantity() { return Quantity.ASPIRATION.create(); }

	@Override
	public IQuantity getQuantity(int ix) { return getQuantity(); }

	/**
	 * The constructor and readObject store a MeasureOutInfo in d_outPin, which this cast depends
	 * on.
	 */
	public MeasureOutInfo getMsrInfo() { return (MeasureOutInfo)d_outPin; }

	@Override
	public MeasureOutInfo getMsrInfo(int ix) { return getMsrInfo(); }

	/* Parameters */

	public UnitDouble getBypassFlowrate() { return d_bypassFlowrate; }
	
	public void setBypassFlowrate(UnitDouble rate)
	{
		d_bypassFlowrate = rate;
		changedEvt();
	}
	
	public void setSamplerLines(Collection<SamplerLine> lines)
	{
		// The changedEvt from each setSamplerLine runs while updates are paused, and one more
		// changedEvt follows for the whole batch. An empty collection leaves no lines. If two
		// lines share a sampler, the later one wins.
		pauseUpdates();
		d_samplerLines.clear();
		for (SamplerLine line : lines) {
			setSamplerLine(line);
		}
		changedEvt();
		resumeUpdates();
	}
	
	public Collection<SamplerLine> getSamplerLines()
	{
		// A read-only view of the live map values, so it reflects later line changes.
		return Collections.unmodifiableCollection(d_samplerLines.values());
	}
	
	public void setSamplerLine(SamplerLine line)
	{
		// Keyed by the line's own sampler, so this replaces any existing line for that sampler.
		d_samplerLines.put(line.d_sampler, line);
		changedEvt();
	}
	
	public boolean removeSamplerLine(AspiratorSampler sampler)
	{
		// Returns true and fires an event only when a line for that sampler was present.
		if (d_samplerLines.remove(sampler) != null) {
			changedEvt();
			return true;
		}
		return false;
	}
	
	public SamplerLine getSamplerLine(AspiratorSampler sampler) { return d_samplerLines.get(sampler); }
	
	public boolean isConnectedTo(AspiratorSampler sampler) { return d_samplerLines.containsKey(sampler); }
	
	/* IDirectDependent */

	@Override
	public void takeDepSnapshot(DepList deps) { deps.add(DLink.WEAK, d_samplerLines.keySet()); }
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// Candidate replacements are filtered with AspiratorSampler as the class, which matches
		// the cast in taskReplaceDep.
		Util.keepIfNullOr(objs, AspiratorSampler.class);
	}
	
	@Override
	public Task taskReplaceDep(final IPyroObject old, final IPyroObject replacement)
	{
		// Only samplers are dependencies of this device, so other objects yield no task.
		if (!(old instanceof AspiratorSampler)) { return null; }
		return new AUndoableTask() {
			private SamplerLine d_oldLine;
			private SamplerLine d_replLine;
			@Override public void undo() {
				// Undo removes a line added for the replacement and puts back the old line.
				if (d_replLine != null) { d_samplerLines.remove(d_replLine.d_sampler); }
				d_samplerLines.put(d_oldLine.d_sampler, d_oldLine);
				changedEvt();
			}
			@Override public void run() {
				// The replacement inherits the removed line's values; for example, a line with
				// flow rate 2 and delay 5 s becomes a line with the same values for the new
				// sampler. A null replacement only disconnects. If the replacement is already
				// connected, its existing line is kept.
				d_oldLine = d_samplerLines.remove(old);
				d_replLine = null;
				if (replacement != null && !d_samplerLines.containsKey(replacement)) {
					AspiratorSampler replSamp = (AspiratorSampler)replacement;
					SamplerLine replLine = new SamplerLine(replSamp, d_oldLine.d_flowrate, d_oldLine.d_delay);
					d_samplerLines.put(replSamp, replLine);
					d_replLine = replLine;
				}
				changedEvt();
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) { return EmptyTask.INSTANCE; }
	
	/* Misc */
	
	public static class SamplerLine implements Serializable
	{
		static final long serialVersionUID = 1L;

		/**
		 * Immutable value object; equals and hashCode both use all three fields, so equal lines
		 * hash alike.
		 */
		public final AspiratorSampler d_sampler;
		public final UnitDouble d_flowrate;
		public final UnitDouble d_delay;

		public SamplerLine(AspiratorSampler sampler) {
			// Defaults to the zero flow rate used for the bypass default and a zero-second delay.
			this(sampler, SIUS.newud(0, 38), new UnitDouble(0, SI.SECOND));
		}
		public SamplerLine(AspiratorSampler sampler, UnitDouble flowrate, UnitDouble delay) {
			d_sampler = sampler;
			d_flowrate = flowrate;
			d_delay = delay;
		}
		@Override
		public boolean equals(Object obj)
		{
			if (obj == this) { return true; }
			if (!(obj instanceof SamplerLine)) { return false; }
			SamplerLine line = (SamplerLine)obj;
			return d_sampler.equals(line.d_sampler) && d_flowrate.equals(line.d_flowrate) && d_delay.equals(line.d_delay);
		}
		@Override
		public int hashCode() { return d_sampler.hashCode() + d_flowrate.hashCode() + d_delay.hashCode(); }
	}

	/**
	 * One shared dark-gray vertex style serves every aspirator.
	 */
	private static final IPrimProps s_primProps = new IPrimProps.Vertex(Color.DARK_GRAY, 10.0);
	@Override protected IPrimProps getPrimProps() { return s_primProps; }
}
