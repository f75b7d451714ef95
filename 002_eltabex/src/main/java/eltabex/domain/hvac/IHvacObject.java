package eltabex.domain.hvac;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

/**
 * A part of an HVAC system (an FDS HVAC record): its keywords and their values, and a note.
 */
public interface IHvacObject extends IPyroObject, INamed {
	/**
	 * The FDS FYI text of the record.
	 */
	public String getFYI();

	public void setFYI(String fyi);

	/** The value of an FDS keyword (or of an editor option), or null. */
	public Object getProp(String key);

	/** Sets a keyword (null removes it). */
	public <T> void setProp(String key, T val);
}
