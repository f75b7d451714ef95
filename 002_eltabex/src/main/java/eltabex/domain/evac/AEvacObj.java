package eltabex.domain.evac;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import eltabex.domain.NamedPyroObject;

/**
 * An FDS+Evac record (EXIT, DOOR, ENTR, EVAC, EVHO, EVSS, CORR, PERS): a name and the record's
 * keywords with their values.
 */
public abstract class AEvacObj extends NamedPyroObject {
	static final long serialVersionUID = 1L;

	private LinkedHashMap<String, Object> d_props = new LinkedHashMap<>();

	protected AEvacObj(String name) {
		super(name);
	}

	/** The FDS record type. */
	public abstract String getRecordType();

	@SuppressWarnings("unchecked")
	@Override
	public Object clone() {
		AEvacObj clone = (AEvacObj)super.clone();
		// The map is copied so that keywords set on the clone stay off the original. The values
		// themselves are shared.
		clone.d_props = (LinkedHashMap<String, Object>)d_props.clone();
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && obj.getClass() == getClass() && d_props.equals(((AEvacObj)obj).d_props);
	}

	@Override
	public int hashCode() {
		// Only the name is hashed, so setting keywords does not change the hash.
		return getName() == null ? 0 : getName().hashCode();
	}

	public Object getProp(String key) {
		return d_props.get(key);
	}

	/** Sets a keyword (null removes it). */
	public void setProp(String key, Object val) {
		// Null is never stored, so a null from getProp means the keyword is unset.
		if (val == null) d_props.remove(key);
		else d_props.put(key, val);
		changedEvt();
	}

	public Map<String, Object> getProps() {
		// This is a read-only view. Change keywords through setProp so that a change event fires.
		return Collections.unmodifiableMap(d_props);
	}
}
