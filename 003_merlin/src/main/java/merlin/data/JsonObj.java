package merlin.data;

import java.util.Set;

import lombok.SneakyThrows;

import melvotra.util.Sets;

/** object model for a single element that contains json info
 */
public class JsonObj extends AMerlinObj implements ICompElement, Cloneable, IRestorable, IGetJson {
	static final long serialVersionUID = 1L; 

	/** the json information for this obj */
	public static final Object PROP_JSON = "JsonObj.JSON";

	/** the property types handled by this class, for lookup */
	static public final Set<Object> PROP_TYPES = Sets.fromArrayHS(
			new Object[] { PROP_JSON });


	/** our json source */
	private String d_json = "";

	/* (non-Javadoc)
	 * @see merlin.data.IRestorable#restoreFrom(java.lang.Object)
	 */
	@Override
	public void restoreFrom(Object obj) {
		// The cast throws ClassCastException if obj is not a JsonObj.
		final JsonObj c = (JsonObj)obj;
		setJson(c.d_json);
	}

	/* (non-Javadoc)
	 * @see merlin.data.IRestorable#getRestoreObj()
	 */
	@Override
	public Object getRestoreObj() {
		return clone();
	}

	/* (non-Javadoc)
	 * @see merlin.data.AMerlinObj#clone()
	 */
	@SneakyThrows
	@Override
	public JsonObj clone() {
		// The plain field copy is enough here because the only state is an immutable String.
		return (JsonObj) super.clone();
	}

	/** set the json observed in this object */
	public void setJson(String json) { 
		d_json = json;
		changedEvt();
	}
	
	/** get the json observed in this object */
	@Override
	public String getJson() {
		return d_json;
	}
	
	/**
	 * Every instance has the fixed name "Json", and renaming is ignored.
	 */
	@Override public String getName() { return "Json"; }
	@Override public void setName(String name) { }
	
	/* (non-Javadoc)
	 * @see merlin.data.ICompElement#getPropTypes(int)
	 */
	@Override
	public Set<Object> getPropTypes(int options) { return PROP_TYPES; }

	/* (non-Javadoc)
	 * @see merlin.data.ICompElement#setProperty(java.lang.Object, java.lang.Object)
	 */
	@Override
	public <T> void setProperty(Object property, T value) {
		// Property keys are compared by identity, and any key other than PROP_JSON is ignored.
		if (property==PROP_JSON) setJson((String)value);
	}

	/* (non-Javadoc)
	 * @see merlin.data.ICompElement#getProperty(java.lang.Object)
	 */
	@Override
	public Object getProperty(Object property) {
		if (property==PROP_JSON) return getJson();
		
		return NOT_SUPPORTED;
	}


}
