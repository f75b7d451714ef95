/*
 * Wraps a PropertySet so each set, remove, clear or merge raises a change event, and supports undo
 * by handing out a clone as the restore object and later copying its values back with replace.
 */
package merlin.data;

import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

/** properties for BuildingPath objects that support undo/redo */
public class RestorableProperties extends AMerlinObj implements IRestorable, Cloneable, IPropertySet {
	static final long serialVersionUID = 1L;
	public PropertySet d_props = new PropertySet();

	@Override
	public void restoreFrom(Object obj) {
		if (! (obj instanceof RestorableProperties))
			return;
		RestorableProperties props = (RestorableProperties)obj;
		replace(props);
	}

	/** Merge (or overwrite) values from given properties over this object */
	public void merge(RestorableProperties props) {
		d_props.merge(props.d_props);
		changedEvt();
	}

	/** Update properties to match given set. */
	public void replace(RestorableProperties props) {
		pauseUpdates();
		// Clearing first removes properties absent from props, which merge alone would keep; the
		// pause and resume bracket the change events that clear and merge raise.
		clear();
		merge(props);
		resumeUpdates();
	}

	@Override
	public RestorableProperties clone() {
		try {
			RestorableProperties props = (RestorableProperties)super.clone();
			// The copy from super.clone still shares d_props, so it needs its own PropertySet or
			// edits to the clone would alter this object.
			props.d_props = d_props.clone();
			return props;
		}
		catch (Throwable e) {
			// rethrowUnchecked casts to an erased type parameter, so a checked Throwable leaves
			// unwrapped; its declared return type only lets this line compile as a throw.
			throw rethrowUnchecked(e);
		}
	}

	/**  returns clone of this object */
	@Override
	public RestorableProperties getRestoreObj() {
		return clone();
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		d_props.set(prop, val);
		changedEvt(prop);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		d_props.remove(prop);
		changedEvt(prop);
	}

	public void clear() {
		d_props.clear();
		changedEvt();
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return d_props.isDefined(prop);
	}

	@Override
	public <T> T get(Prop<T> prop) {
		return (T)d_props.get(prop);
	}

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T)thrown;
	}
}
