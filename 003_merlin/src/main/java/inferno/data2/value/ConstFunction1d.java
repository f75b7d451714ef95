/*
 * Holds a function that returns val for every x. Its area over [from, to] is val times the width,
 * and its JSON form has type "const" and the value. Equality compares val with ==, and the hash
 * comes from Double.hashCode.
 */
package inferno.data2.value;

import java.io.Serializable;

import org.json.simple.JSONObject;

/**
 * A function that is identically constant
 *
 */
public class ConstFunction1d implements IFunction1d, Serializable {
	static final long serialVersionUID = 1L;
	public final double val;
	@SuppressWarnings("javadoc")
    public ConstFunction1d(double val) {
		this.val = val;
	}
	
	@Override
	public double get(double x) {
		return val;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof ConstFunction1d &&
			((ConstFunction1d)obj).val == val;
	}
	
	@Override
	public int hashCode() {
		return 0x0ea3283f ^ Double.hashCode(val);
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("type", "const");
		json.put("val", val);
		return json;
	}
	
	@Override
	public double getAUC(double from, double to) {
		assert to >= from;
		// The result is the area of a rectangle: val 2 from 1 to 4 gives 2 * 3 = 6. The assert is
		// checked only when assertions are enabled.
		return val * (to - from);
	}
}
