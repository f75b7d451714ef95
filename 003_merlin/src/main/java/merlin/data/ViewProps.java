package merlin.data;

import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

/** (dynamic?) properties for views that can be changed and undone
 *     NB: does not try to act like an IPropertySet whose properties are copied on creation, etc.
 * TODO: support serialization of this object?
 *     <br>(how? would probably require deserialization before "THRestorableUndoSupport" otherwise kind of pointless?
 *     <br> add unitable to ViewProps -> no big deal.  just copy in both places?...)
 */
public class ViewProps extends AMerlinObj implements IPropertySet, IRestorable {
	static final long serialVersionUID = 1L;

	// properties currently supported
	public static final Prop<UnitDouble> SKETCH_GRID_SPACING = new Prop<>("ViewProps.SKETCH_GRID_SPACING", new UnitDouble(0.5, SI.METER));
	/**
	 * The list reset and restoreFrom walk; any new property must be added here or undo will ignore
	 * it.
	 */
	public static final List<? extends Prop<UnitDouble>> ALL = Arrays.asList(SKETCH_GRID_SPACING);

	/**
	 * Kept private so outside code cannot change values without raising change events.
	 */
	private final PropertySet d_props;

	private ViewProps(PropertySet props) {
		d_props = props;
	}

	public ViewProps() {
		d_props = new PropertySet();
	}

	// -----------------
	// property methods

	@Override
	public <T> void set(Prop<T> prop, T val) {
		d_props.set(prop, val);
		changedEvt(prop);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return d_props.isDefined(prop);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		d_props.remove(prop);
		changedEvt(prop);
	}

	@Override
	public <T> T get(Prop<T> prop) {
		return (T)d_props.get(prop);
	}

	public void reset() {
		// Updates are paused so removing every property raises one batch of changes, not one per
		// property.
		pauseUpdates();
		for (Prop<UnitDouble> prop : ALL)
			remove(prop);
		resumeUpdates();
	}

	// -----------------
	// IRestorable interface

	/** restore sketch grid from given object */
	@Override
	public void restoreFrom(Object obj) {
		if (! (obj instanceof ViewProps))
			return;
		ViewProps props = (ViewProps)obj;
		pauseUpdates();
		// Works through setIfNotDefault, so only properties listed in ALL are restored.
		for (Prop<UnitDouble> prop : ALL)
			setIfNotDefault(prop, props.get(prop));
		resumeUpdates();
	}

	/** get restore object for undo support */
	@Override
	public Object getRestoreObj() {
		// The property set is cloned, so the undo snapshot is unchanged by later edits.
		return new ViewProps(d_props.clone());
	}
}
