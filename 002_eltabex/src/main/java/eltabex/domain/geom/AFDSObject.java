/*
 * Holds the state common to FDS objects: colours, description, visibility, option bits, evacuation
 * settings, one logic input pin and extra keywords per record type. Setters store the value and
 * fire changedEvt, except that setVisible and setFlags return early when nothing changes, and
 * setVisible fires the visibility event instead. Dependencies come from the input pin and the
 * evacuation mesh: replacing the mesh builds new EvacProps, and any other replacement goes to the
 * pin.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.signals.OneLogicInPin;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * The shared part of the FDS objects: colours, description, visibility, option flags, the
 * evacuation settings, the control that switches the object and the extra FDS keywords of each
 * record type.
 */
public abstract class AFDSObject extends NamedPyroObject implements FDSObject, IDirectDependent {
	static final long serialVersionUID = 1L;

	/** The colour of new objects. */
	public static final Color DEF_COLOR = new Color(0xFF, 0xCC, 0x66);

	/**
	 * Copied on set and on clone, but getColors returns this array itself.
	 */
	private Color[] d_colors = { DEF_COLOR };
	private String d_desc = "";
	private boolean d_visible = true;
	/**
	 * A bit set driven by setFlags and testFlags.
	 */
	private int d_flags = 0;
	/**
	 * Starts as EvacProps.DEFAULT, and readObject restores that default if it is null.
	 */
	private EvacProps d_evac = EvacProps.DEFAULT;
	/**
	 * Owned by this object; clone gives the clone its own pin.
	 */
	private OneLogicInPin d_inPin = new OneLogicInPin(this);
	/**
	 * Keyed by record type in insertion order; missing types read as CustomFDSProps.EMPTY.
	 */
	private Map<String, CustomFDSProps> d_customProps = new LinkedHashMap<>();

	protected AFDSObject(String name) {
		super(name);
	}

	/**
	 * If the stream holds no value for these fields they arrive as null, and restoring the
	 * defaults keeps equals, getCustomFDSProps and takeDepSnapshot from meeting null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (d_customProps == null) d_customProps = new LinkedHashMap<>();
		if (d_evac == null) d_evac = EvacProps.DEFAULT;
	}

	@Override
	public Object clone() {
		AFDSObject clone = (AFDSObject)super.clone();
		// Copies the colours, pin and map so setters on the clone leave this object untouched.
		clone.d_colors = d_colors.clone();
		clone.d_inPin = (OneLogicInPin)d_inPin.clone(clone);
		clone.d_customProps = new LinkedHashMap<>(d_customProps);
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof AFDSObject) || !super.equals(obj)) return false;
		AFDSObject o = (AFDSObject)obj;
		// Compares colours element by element; visibility and the input pin are not part of
		// equality.
		return java.util.Arrays.equals(d_colors, o.d_colors) && d_desc.equals(o.d_desc) &&
			d_flags == o.d_flags && d_evac.equals(o.d_evac) && d_customProps.equals(o.d_customProps);
	}

	@Override
	public int hashCode() {
		// Uses only the name; a null name hashes to 0.
		return getName() == null ? 0 : getName().hashCode();
	}

	//// colours, description, visibility

	@Override
	public Color[] getColors() {
		return d_colors;
	}

	@Override
	public void setColors(Color... colors) {
		// Copies the varargs array so later changes by the caller do not reach this object.
		d_colors = colors.clone();
		changedEvt();
	}

	@Override
	public String getDesc() {
		return d_desc;
	}

	@Override
	public void setDesc(String desc) {
		// Turns null into an empty string, which equals relies on when it calls d_desc.equals.
		d_desc = desc == null ? "" : desc;
		changedEvt();
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible) {
		// Returns with no event when the value is already set.
		if (d_visible == visible) return;
		d_visible = visible;
		// Fires the visibility event rather than the plain change event.
		changedEvt(eltabex.PyroMod.EVT_VISIBILITY_CHANGED);
	}

	//// option flags

	protected void setFlags(int flags, boolean set) {
		// Sets or clears the bits: with 0b0101, setting 0b0010 gives 0b0111, and clearing 0b0100
		// gives 0b0001.
		int newFlags = set ? (d_flags | flags) : (d_flags & ~flags);
		// Fires no event when the bits are unchanged.
		if (newFlags == d_flags) return;
		d_flags = newFlags;
		changedEvt();
	}

	/** Whether all the given flags are set. */
	protected boolean testFlags(int flags) {
		// With d_flags 0b0110, testFlags(0b0110) is true and testFlags(0b0011) is false;
		// testFlags(0) is always true.
		return (d_flags & flags) == flags;
	}

	protected int getSetFlags() {
		return d_flags;
	}

	//// evacuation, control

	@Override
	public EvacProps getEvac() {
		return d_evac;
	}

	@Override
	public void setEvac(EvacProps evac) {
		d_evac = evac;
		changedEvt();
	}

	@Override
	public boolean isControllable() {
		// The base class reports no control, even though it holds an input pin.
		return false;
	}

	@Override
	public OneLogicInPin getInputPin() {
		return d_inPin;
	}

	//// custom FDS keywords

	@Override
	public CustomFDSProps getCustomFDSProps(String recType) {
		CustomFDSProps props = d_customProps.get(recType);
		// Unknown record types get EMPTY instead of null.
		return props != null ? props : CustomFDSProps.EMPTY;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props) {
		// Replaces any earlier set for this record type.
		d_customProps.put(recType, props);
		changedEvt();
	}

	//// dependencies: the controlling source and the evacuation mesh

	@Override
	public void takeDepSnapshot(DepList deps) {
		d_inPin.takeDepSnapshot(deps);
		// A weak link to the evacuation mesh.
		deps.add(DLink.WEAK, d_evac.mesh);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// A Grid as old means the mesh, so candidates are filtered to grids; anything else goes to
		// the pin.
		if (old instanceof Grid)
			eltabex.util.Util.keepIfNullOr(objs, Grid.class);
		else
			d_inPin.removeInvalidReplacements(old, objs);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		if (old == d_evac.mesh) {
			final EvacProps oldEvac = d_evac;
			// Keeps the evacuation setting and swaps only the mesh; a replacement that is not a
			// Grid throws ClassCastException here.
			final EvacProps newEvac = EvacProps.get(d_evac.evacuation, (Grid)replacement);
			return new AReplaceRefTask<EvacProps>(oldEvac, newEvac) {
				@Override
				protected void set(EvacProps evac) {
					// Goes through setEvac so the swap fires changedEvt.
					setEvac(evac);
				}
			};
		}
		return d_inPin.taskReplaceDep(old, replacement);
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		// Changes inside a dependency need no update here.
		return EmptyTask.INSTANCE;
	}
}
