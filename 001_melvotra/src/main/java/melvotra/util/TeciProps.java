/*
 * Turns typed values into text with toText when they are set and back with fromText when they are
 * read, using the declared type, else the default's class. Lookups fall through to the defaults,
 * recursing into TeciProps defaults so their unconverted values are seen too. Text that fails to
 * parse reads as the default.
 */
package melvotra.util;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Properties;

import melvotra.units.UnitDouble;

import org.jscience.physics.units.Unit;

/**
 * Properties (e.g. preferences, material files) whose typed values are kept as text, so that they
 * can be written and read back with {@link #store}/{@link #load} or {@link #storeToXML}/{@link #loadFromXML}.
 * Values of other types are kept as they are, in memory only.
 */
public class TeciProps extends Properties implements IPropertySet {
	private static final long serialVersionUID = 1L;

	public TeciProps() {
	}

	/** Properties that fall back on {@code defaults} for the keys they lack. */
	public TeciProps(TeciProps defaults) {
		super(defaults);
	}

	private static String key(Prop<?> prop) {
		return String.valueOf(prop.key);
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		// Null means remove, since a Hashtable cannot hold null values.
		if (val == null)
			remove(prop);
		else
			put(key(prop), toText(val));
	}

	public void set(String key, Object val) {
		put(key, toText(val));
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		// A key counts as defined if it has a value here or in any of the defaults.
		return getValue(key(prop)) != null;
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		// Removes only this table's entry, so a value in the defaults shows through again.
		remove(key(prop));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Prop<T> prop) {
		Object v = getValue(key(prop));
		if (v == null)
			return prop.defVal;
		Class<?> type = prop instanceof TypedProp ? ((TypedProp<?>)prop).type
				: prop.defVal != null ? prop.defVal.getClass() : String.class;
		// A value that is not text was stored unconverted by toText and comes back as is, as does
		// text wanted as a String.
		if (!(v instanceof String) || type == String.class)
			return (T)v;
		try {
			// For an Integer property "12" gives 12, while "abc" throws and yields the default.
			return (T)fromText((String)v, type);
		} catch (IllegalArgumentException e) {
			return prop.defVal;
		}
	}

	/** The value of a key, here or in the defaults. */
	private Object getValue(String key) {
		Object v = super.get(key);
		if (v == null && defaults != null)
			return defaults instanceof TeciProps ? ((TeciProps)defaults).getValue(key) : defaults.getProperty(key);
		return v;
	}

	public boolean getBoolean(TypedProp<Boolean> prop) {
		return get(prop);
	}

	public int getInt(TypedProp<Integer> prop) {
		return get(prop);
	}

	public long getLong(TypedProp<Long> prop) {
		return get(prop);
	}

	public double getDouble(TypedProp<Double> prop) {
		return get(prop);
	}

	public float getFloat(TypedProp<Float> prop) {
		return get(prop);
	}

	public String getString(TypedProp<String> prop) {
		return get(prop);
	}

	public UnitDouble getUnitDouble(TypedProp<UnitDouble> prop) {
		return get(prop);
	}

	public boolean getBoolean(String key, boolean defVal) {
		String v = getProperty(key);
		// Any text other than "true" in any case gives false, so a bad value is false, not the
		// default.
		return v == null ? defVal : Boolean.parseBoolean(v.trim());
	}

	public int getInt(String key, int defVal) {
		String v = getProperty(key);
		try {
			return v == null ? defVal : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return defVal;
		}
	}

	public double getDouble(String key, double defVal) {
		String v = getProperty(key);
		try {
			return v == null ? defVal : Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return defVal;
		}
	}

	/** true if every property of {@code other} has the same value here */
	public boolean partialEquals(TeciProps other) {
		// Compares only the String-valued keys of other and its defaults; keys found only here do
		// not matter.
		for (String key : other.stringPropertyNames()) {
			if (!java.util.Objects.equals(getValue(key), other.getValue(key)))
				return false;
		}
		return true;
	}

	public String getString(String key) {
		return getProperty(key);
	}

	public String getString(String key, String defVal) {
		return getProperty(key, defVal);
	}

	@Override
	public synchronized TeciProps clone() {
		return (TeciProps)super.clone();
	}

	/** The text a value is kept as. */
	static Object toText(Object val) {
		if (val instanceof String || val instanceof Boolean || val instanceof Number)
			return val.toString();
		if (val instanceof Enum)
			return ((Enum<?>)val).name();
		if (val instanceof UnitDouble) {
			UnitDouble ud = (UnitDouble)val;
			String u = ud.getUnit().toString();
			// When the unit's text is empty, the bare number is written; otherwise number, space
			// and unit, which fromText splits at the first space.
			return u.isEmpty() ? Double.toString(ud.getValueNoUnit()) : ud.getValueNoUnit() + " " + u;
		}
		if (val instanceof Dimension)
			return ((Dimension)val).width + "," + ((Dimension)val).height;
		if (val instanceof Color) {
			Color c = (Color)val;
			// Alpha is always written; fromText reads three parts as opaque.
			return c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha();
		}
		// Other values stay unconverted, in memory only, and get returns them as is.
		return val;
	}

	/**
	 * The value of a text.
	 * @throws IllegalArgumentException if the text is not a value of the type
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object fromText(String s, Class<?> type) {
		s = s.trim();
		if (type == Boolean.class)
			return Boolean.valueOf(s);
		if (type == Integer.class)
			return Integer.valueOf(s);
		if (type == Long.class)
			return Long.valueOf(s);
		if (type == Double.class)
			return Double.valueOf(s);
		if (type == Float.class)
			return Float.valueOf(s);
		if (type.isEnum())
			return Enum.valueOf((Class<Enum>)type, s);
		if (type == UnitDouble.class) {
			int sp = s.indexOf(' ');
			if (sp < 0)
				return new UnitDouble(Double.parseDouble(s), Unit.ONE);
			return new UnitDouble(Double.parseDouble(s.substring(0, sp)), Unit.valueOf(s.substring(sp + 1)));
		}
		if (Color.class.isAssignableFrom(type)) {
			String[] p = s.split(",");
			return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()),
					p.length > 3 ? Integer.parseInt(p[3].trim()) : 255);
		}
		if (type == Dimension.class) {
			String[] p = s.split(",");
			return new Dimension(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
		}
		return s;
	}
}
