/*
 * Abstract domain object carrying a force-write flag; changing the flag while attached to a domain
 * raises EVT_FORCEWRITE_CHANGED.
 */
package eltabex.domain;

import eltabex.PyroMod;

public abstract class AWriteablePyroObject extends APyroObject {
	static final long serialVersionUID = 1L;

	private boolean d_forceWrite;

	protected AWriteablePyroObject(boolean forceWrite) {
		d_forceWrite = forceWrite;
	}

	/**
	 * Equality compares only the flag, so any two instances with the same flag are equal, even of
	 * different subclasses.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof AWriteablePyroObject &&
			d_forceWrite == ((AWriteablePyroObject)obj).isForceWrite();
	}

	@Override
	public boolean isEquiv(Object obj) {
		return obj instanceof AWriteablePyroObject &&
			d_forceWrite == ((AWriteablePyroObject)obj).isForceWrite();
	}

	public boolean isForceWrite() { return d_forceWrite; }
	/**
	 * Unlike setEnabled, the event is raised even when the value is unchanged.
	 */
	public void setForceWrite(boolean forceWrite) {
		d_forceWrite = forceWrite;
		if (getDomain() != null)
			getDomain().getEvents().changed(this, PyroMod.EVT_FORCEWRITE_CHANGED);
	}
}
