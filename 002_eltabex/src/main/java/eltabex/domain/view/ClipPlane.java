package eltabex.domain.view;

import eltabex.domain.APyroObject;
import eltabex.domain.geom.plane.IPlane;

/**
 * A plane that clips a view: the model on its back side is hidden.
 */
public class ClipPlane extends APyroObject {
	static final long serialVersionUID = 1L;

	private IPlane d_plane;

	public ClipPlane(IPlane plane) {
		d_plane = plane;
	}

	public IPlane getPlane() {
		return d_plane;
	}

	public void setPlane(IPlane plane) {
		d_plane = plane;
		// Every new plane fires a change, even an equal one.
		changedEvt();
	}

	@Override
	public boolean isEquiv(Object obj) {
		// Equivalent when the planes are equal. This side's plane must not be null.
		return obj instanceof ClipPlane && d_plane.equals(((ClipPlane)obj).d_plane);
	}
}
