// Stands in for the old JScience units API (org.jscience.physics.units.Unit), written from this project's callers.
package org.jscience.physics.units;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A unit of measure: a dimension (exponents of base symbols), a factor and an offset to its system unit,
 * and the factors it was built from (for its symbol).
 */
public class Unit implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The named units, by symbol, for {@link #valueOf(CharSequence)}. */
	private static final Map<String, Unit> s_symbols = Collections.synchronizedMap(new LinkedHashMap<>());

	/** The symbols of the alternates of ONE (e.g. "pers"): dimensionless, as their parent. */
	private static final java.util.Set<String> s_dimensionless = Collections.synchronizedSet(new java.util.HashSet<>());

	/** The dimensionless unit. */
	public static final Unit ONE = new Unit(new TreeMap<>(), 1, 0, new LinkedHashMap<>());

	/** base symbol to exponent */
	private final TreeMap<String, Integer> d_dims;
	/** a value in this unit times d_scale plus d_offset is the value in the system unit */
	private final double d_scale;
	private final double d_offset;
	/** symbol to exponent, for printing */
	private final LinkedHashMap<String, Integer> d_factors;

	private Unit(TreeMap<String, Integer> dims, double scale, double offset, LinkedHashMap<String, Integer> factors) {
		d_dims = dims;
		d_scale = scale;
		d_offset = offset;
		d_factors = factors;
	}

	/** A base unit of its own dimension. */
	static Unit base(String symbol) {
		TreeMap<String, Integer> dims = new TreeMap<>();
		dims.put(symbol, 1);
		return new Unit(dims, 1, 0, factors(symbol)).register(symbol);
	}

	private static LinkedHashMap<String, Integer> factors(String symbol) {
		LinkedHashMap<String, Integer> f = new LinkedHashMap<>();
		if (!symbol.isEmpty())
			f.put(symbol, 1);
		return f;
	}

	Unit register(String symbol) {
		s_symbols.putIfAbsent(symbol, this);
		return this;
	}

	/** This unit under another symbol, registered for parsing. */
	Unit named(String symbol) {
		return new Unit(d_dims, d_scale, d_offset, factors(symbol)).register(symbol);
	}

	/**
	 * A unit of its own, distinct from this one, named by symbol; it keeps the dimension of this
	 * one for {@link #isCompatible(Unit)} (an alternate of ONE is dimensionless).
	 */
	public Unit alternate(String symbol) {
		if (d_dims.isEmpty())
			s_dimensionless.add(symbol);
		Unit u = s_symbols.get(symbol);
		if (u != null && u.d_dims.size() == 1 && u.d_dims.containsKey(symbol))
			return u;
		return base(symbol);
	}

	/** This unit shown (and read back) under another name. */
	public Unit label(String label) {
		return named(label);
	}

	/** This unit times a factor (e.g. 1 ft = 0.3048 m). */
	public Unit times(double factor) {
		return new Unit(d_dims, d_scale * factor, d_offset, d_factors);
	}

	/** This unit shifted by an offset (e.g. °C = K plus 273.15). */
	public Unit plus(double offset) {
		return new Unit(d_dims, d_scale, d_offset + offset * d_scale, d_factors);
	}

	public Unit multiply(Unit that) {
		return product(that, 1);
	}

	public Unit divide(Unit that) {
		return product(that, -1);
	}

	private Unit product(Unit that, int sign) {
		TreeMap<String, Integer> dims = new TreeMap<>(d_dims);
		for (Map.Entry<String, Integer> e : that.d_dims.entrySet())
			add(dims, e.getKey(), sign * e.getValue());
		LinkedHashMap<String, Integer> factors = new LinkedHashMap<>(d_factors);
		for (Map.Entry<String, Integer> e : that.d_factors.entrySet())
			add(factors, e.getKey(), sign * e.getValue());
		double scale = sign > 0 ? d_scale * that.d_scale : d_scale / that.d_scale;
		return new Unit(dims, scale, 0, factors);
	}

	private static void add(Map<String, Integer> m, String key, int exp) {
		int v = m.getOrDefault(key, 0) + exp;
		if (v == 0)
			m.remove(key);
		else
			m.put(key, v);
	}

	public Unit pow(int n) {
		Unit u = ONE;
		for (int i = 0; i < Math.abs(n); i++)
			u = n > 0 ? u.multiply(this) : u.divide(this);
		return u;
	}

	/** The unit of the same dimension with factor one and no offset. */
	public Unit getSystemUnit() {
		if (d_scale == 1 && d_offset == 0)
			return this;
		return new Unit(d_dims, 1, 0, new LinkedHashMap<>(d_dims));
	}

	public boolean isCompatible(Unit that) {
		return d_dims.equals(that.d_dims) || dimension().equals(that.dimension());
	}

	/** The exponents of the base symbols without the dimensionless alternates. */
	private TreeMap<String, Integer> dimension() {
		TreeMap<String, Integer> dims = new TreeMap<>(d_dims);
		dims.keySet().removeAll(s_dimensionless);
		return dims;
	}

	/**
	 * The converter from values in this unit to values in {@code that}.
	 * @throws IllegalArgumentException if the units are not of one dimension
	 */
	public Converter getConverterTo(Unit that) {
		if (!isCompatible(that))
			throw new IllegalArgumentException(this + " is not compatible with " + that);
		return new Converter(d_scale / that.d_scale, (d_offset - that.d_offset) / that.d_scale);
	}

	/** A named unit read back is the unit of that name, so that it stays identical to the constant. */
	private Object readResolve() {
		if (d_factors.size() == 1 && d_factors.values().iterator().next() == 1) {
			Unit u = s_symbols.get(d_factors.keySet().iterator().next());
			if (equals(u))
				return u;
		}
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Unit))
			return false;
		Unit u = (Unit)o;
		return d_dims.equals(u.d_dims) && close(d_scale, u.d_scale) && close(d_offset, u.d_offset);
	}

	private static boolean close(double a, double b) {
		return Math.abs(a - b) <= 1e-12 * Math.max(Math.abs(a), Math.abs(b));
	}

	@Override
	public int hashCode() {
		return d_dims.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder num = new StringBuilder(), den = new StringBuilder();
		int ndiv = 0;
		for (Map.Entry<String, Integer> e : d_factors.entrySet()) {
			int exp = e.getValue();
			StringBuilder sb = exp > 0 ? num : den;
			if (sb.length() > 0)
				sb.append('·');
			sb.append(e.getKey()).append(power(Math.abs(exp)));
			if (exp < 0)
				ndiv++;
		}
		if (den.length() == 0)
			return num.toString();
		return (num.length() == 0 ? "1" : num.toString()) + "/" + (ndiv > 1 ? "(" + den + ")" : den.toString());
	}

	private static final String SUPER = "⁰¹²³⁴⁵⁶⁷⁸⁹";

	private static String power(int exp) {
		if (exp == 1)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : Integer.toString(exp).toCharArray())
			sb.append(SUPER.charAt(c - '0'));
		return sb.toString();
	}

	/**
	 * Parses a unit symbol as {@link #toString()} writes it ("m", "ft", "m/s", "kg/m³", "1/s", "m^2").
	 * @throws IllegalArgumentException if the text is not a known unit
	 */
	public static Unit valueOf(CharSequence text) {
		// make sure the named units are registered
		if (SI.METER == null || NonSI.FOOT == null)
			throw new IllegalStateException();
		String s = text.toString().trim();
		if (s.isEmpty())
			return ONE;
		Unit u = s_symbols.get(s);
		if (u != null)
			return u;
		int slash = s.indexOf('/');
		if (slash >= 0) {
			String den = s.substring(slash + 1).trim();
			if (den.startsWith("(") && den.endsWith(")"))
				den = den.substring(1, den.length() - 1);
			String num = s.substring(0, slash).trim();
			return (num.equals("1") ? ONE : valueOf(num)).divide(valueOf(den));
		}
		Unit r = ONE;
		for (String f : s.split("[·*]")) {
			r = r.multiply(factor(f.trim()));
		}
		return r;
	}

	private static Unit factor(String f) {
		int i = f.length();
		while (i > 0 && SUPER.indexOf(f.charAt(i - 1)) >= 0)
			i--;
		int exp = 1;
		String sym = f;
		if (i < f.length()) {
			StringBuilder d = new StringBuilder();
			for (char c : f.substring(i).toCharArray())
				d.append((char)('0' + SUPER.indexOf(c)));
			exp = Integer.parseInt(d.toString());
			sym = f.substring(0, i);
		} else if (f.indexOf('^') > 0) {
			sym = f.substring(0, f.indexOf('^'));
			try {
				exp = Integer.parseInt(f.substring(f.indexOf('^') + 1));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Bad unit: " + f);
			}
		}
		Unit u = s_symbols.get(sym);
		if (u == null)
			throw new IllegalArgumentException("Unknown unit: " + f);
		return u.pow(exp);
	}
}
