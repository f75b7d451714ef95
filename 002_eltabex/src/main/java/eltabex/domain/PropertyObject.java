package eltabex.domain;

import java.util.Objects;

import eltabex.PyroMod;

import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

/** Property Object
 *
 * A PyroObject that has additional properties that can be set&queried by prop.
 */
public class PropertyObject extends NamedPyroObject  {
  static final long serialVersionUID = 1l;

	public static final IPropertySet.Prop<Boolean> PROP_VISIBLE = new IPropertySet.Prop<>(0, Boolean.valueOf(true));

  /** Next free index for subclass index/creation */
  protected static final int NEXT_KEY = 5000;

  /** Property set (key/value pairs)  */
  private PropertySet d_props;

    /** Creates a PyroObject with the specified name */
    public PropertyObject(String nm) {
      super(nm);
      d_props = new PropertySet();
    }

	protected PropertySet getProps() {
		return d_props;
	}

	@Override
	public boolean equals(Object v) {
		if (v == this) return true;
		if (!(v instanceof PropertyObject)) return false;
		PropertyObject p = (PropertyObject) v;
		return super.equals(v)
				&& p.d_props.equals(d_props);
	}

	@Override
	public PropertyObject clone() {
		PropertyObject p = (PropertyObject) super.clone();
		// The property set is cloned so the copy's properties can change without affecting the
		// original.
		p.d_props = d_props.clone();
		return p;
	}

	/**
   * @return -- Old value. 
   */
	public <T> T set(IPropertySet.Prop<T> k, T v) {
		T old = d_props.get(k);
		// The isDefined check lets an explicit set of a value equal to the default still define
		// the key and fire an event.
		if (d_props.isDefined(k) && Objects.equals(old, v))
			return old;

		d_props.set(k, v);
		// Visibility has its own domain event so listeners can react to it without watching every
		// property key.
		if (k == PROP_VISIBLE)
			changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
		else changedEvt(k);

		return old;
	}

	public <T> T get(IPropertySet.Prop<T> k) {
		return d_props.get(k);
	}

	public <T> T remove(IPropertySet.Prop<T> k) {
		T old = d_props.get(k);
		d_props.remove(k);
		// Fires a change event even if the key was never defined.
		changedEvt(k);
		return old;
	}

	public <T> boolean isDefined(IPropertySet.Prop<T> k) {
		return d_props.isDefined(k);
	}
}
