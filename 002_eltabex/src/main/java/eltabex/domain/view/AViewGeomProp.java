package eltabex.domain.view;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroGeomSrc;

/**
 * A part of a view that has geometry in the model (its camera, its section box): it holds one
 * value, shown and moved in the model view.
 */
public abstract class AViewGeomProp<T> extends APyroObject implements IPyroGeomSrc {
	static final long serialVersionUID = 1L;

	private T d_val;
	private boolean d_visible = true;

	protected AViewGeomProp(T val) {
		d_val = val;
	}

	public T get() {
		return d_val;
	}

	public void set(T val) {
		// Fires a change even when the value is unchanged, unlike setVisible.
		d_val = val;
		changedEvt();
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible) {
		// Fires no event when nothing changes.
		if (d_visible == visible) return;
		d_visible = visible;
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}

	@Override
	public boolean equals(Object obj) {
		// Identity equality: two props holding equal values are still distinct objects.
		return obj == this;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}
