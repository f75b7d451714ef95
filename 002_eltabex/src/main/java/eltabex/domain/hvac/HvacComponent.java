package eltabex.domain.hvac;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

import eltabex.domain.NamedPyroObject;

/**
 * The shared part of the HVAC objects: the keywords of the record, a description and a note.
 */
public abstract class HvacComponent extends NamedPyroObject implements IHvacObject {
	static final long serialVersionUID = 1L;

	private LinkedHashMap<String, Object> d_props = new LinkedHashMap<>();
	private String d_desc = "";
	private String d_fyi = "";

	protected HvacComponent(String name) {
		super(name);
	}

	/** The FDS HVAC TYPE_ID of the part. */
	public abstract String getTypeId();

	@SuppressWarnings("unchecked")
	@Override
	public Object clone() {
		HvacComponent clone = (HvacComponent)super.clone();
		// The copy gets its own keyword map, so setProp on it leaves the original alone; the
		// values themselves are shared.
		clone.d_props = (LinkedHashMap<String, Object>)d_props.clone();
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		// Besides super.equals, this also requires the same class, keywords and note; the
		// description is not compared.
		return obj == this || super.equals(obj) && obj.getClass() == getClass() &&
			d_props.equals(((HvacComponent)obj).d_props) && d_fyi.equals(((HvacComponent)obj).d_fyi);
	}

	@Override
	public int hashCode() {
		// Hashes the name alone; a null name gives 0.
		return getName() == null ? 0 : getName().hashCode();
	}

	/** The keywords set, in the order they were first set. */
	public Set<String> getPropKeys() {
		return Collections.unmodifiableSet(d_props.keySet());
	}

	@Override
	public Object getProp(String key) {
		return d_props.get(key);
	}

	@Override
	public <T> void setProp(String key, T val) {
		// A null value removes the keyword, so getPropKeys never lists a keyword without a value.
		if (val == null) d_props.remove(key);
		else d_props.put(key, val);
		changedEvt();
	}

	public String getDesc() {
		return d_desc;
	}

	public void setDesc(String desc) {
		// null is stored as "", so getDesc never returns null.
		d_desc = desc == null ? "" : desc;
		changedEvt();
	}

	@Override
	public String getFYI() {
		return d_fyi;
	}

	@Override
	public void setFYI(String fyi) {
		d_fyi = fyi == null ? "" : fyi;
		changedEvt();
	}
}
