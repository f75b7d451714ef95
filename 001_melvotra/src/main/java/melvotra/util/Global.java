package melvotra.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

import melvotra.Intl;
import melvotra.units.UnitDouble;

import org.jscience.physics.units.Unit;

/**
 * Formats and parses the numbers (and values with units) shown to the user.
 */
public final class Global {
	private Global() {
	}

	private static final int DEF_DIGITS = 6;

	private static DecimalFormat format(int digits, Locale locale) {
		// For six digits the pattern is "0.######": at least one integer digit, up to six
		// decimals, trailing zeros dropped. Zero digits gives "0", with no point.
		StringBuilder p = new StringBuilder("0");
		if (digits > 0)
			p.append('.');
		for (int i = 0; i < digits; i++)
			p.append('#');
		return new DecimalFormat(p.toString(), DecimalFormatSymbols.getInstance(locale));
	}

	/** The number with up to six decimals, trailing zeros dropped (e.g. 1.5, 2, 0.333333). */
	public static String format(double v) {
		return format(v, DEF_DIGITS);
	}

	/** The number with up to {@code digits} decimals. */
	public static String format(double v, int digits) {
		// NaN and infinities skip the locale format and print as "NaN", "Infinity" and
		// "-Infinity".
		if (Double.isNaN(v) || Double.isInfinite(v))
			return Double.toString(v);
		String s = format(digits, Locale.getDefault()).format(v);
		// A tiny negative such as -0.0000001 rounds to "-0" with six decimals; it is shown as "0".
		return s.equals("-0") ? "0" : s;
	}

	/** The number and the unit's symbol (e.g. "1.5 m"). */
	public static String format(double v, Unit unit) {
		String u = unit.toString();
		// An empty unit string gives the bare number, with no trailing space.
		return u.isEmpty() ? format(v) : format(v) + " " + u;
	}

	public static String format(UnitDouble v) {
		return format(v.getValueNoUnit(), v.getUnit());
	}

	/** A number for a graph axis: short, in scientific notation when very large or small. */
	public static String formatGraph(double v) {
		double a = Math.abs(v);
		// Zero stays "0". A magnitude of a million or more, or under 0.001, gets three significant
		// digits, e.g. 1234567 gives "1.23e+06".
		if (a != 0 && (a >= 1e6 || a < 1e-3))
			return String.format(Locale.getDefault(), "%.3g", v);
		return format(v, 3);
	}

	/** Parses a number in the user's locale. */
	public static double parseDouble(String text) throws ParseException {
		return parseDouble(text, Locale.getDefault());
	}

	private static double parseDouble(String text, Locale locale) throws ParseException {
		// "1.5e+3" becomes "1.5E3", so a lower-case or plus-signed exponent reads like a plain
		// upper-case one.
		String s = text.trim().replace('e', 'E').replace("E+", "E");
		ParsePosition pos = new ParsePosition(0);
		Number n = NumberFormat.getInstance(locale).parse(s, pos);
		// The whole text must be consumed, so "12abc" is rejected rather than read as 12.
		if (n == null || pos.getIndex() != s.length())
			throw new ParseException(String.format(Intl.intl("Not a number: %s"), text), pos.getErrorIndex());
		return n.doubleValue();
	}

	public static UnitDouble parseUnitDouble(CharSequence text) throws ParseException {
		return parseUnitDouble(text, null, Locale.getDefault());
	}

	/** Parses "number [unit]"; without a unit the value is in {@code defUnit}. */
	public static UnitDouble parseUnitDouble(CharSequence text, Unit defUnit) throws ParseException {
		return parseUnitDouble(text, defUnit, Locale.getDefault());
	}

	/**
	 * Parses "number [unit]" (e.g. "1.5 m", as {@link UnitDouble#toString()} writes it); without a unit
	 * the value is in {@code defUnit} (dimensionless if null). A value in a unit compatible with
	 * {@code defUnit} is converted to {@code defUnit}.
	 */
	public static UnitDouble parseUnitDouble(CharSequence text, Unit defUnit, Locale locale) throws ParseException {
		String s = text.toString().trim();
		// Only the first space splits the text: the number comes before it and the unit text after
		// it.
		int sp = s.indexOf(' ');
		Unit def = defUnit != null ? defUnit : Unit.ONE;
		if (sp < 0)
			return new UnitDouble(parseDouble(s, locale), def);
		double v = parseDouble(s.substring(0, sp), locale);
		Unit u;
		try {
			u = Unit.valueOf(s.substring(sp + 1));
		} catch (IllegalArgumentException e) {
			// The error offset points at the start of the unit text.
			throw new ParseException(e.getMessage(), sp + 1);
		}
		if (defUnit != null) {
			if (!UnitDouble.areCompatible(u, defUnit))
				throw new ParseException(String.format(Intl.intl("Incompatible unit: %s"), u), sp + 1);
			return UnitDouble.from(v, u, defUnit);
		}
		return new UnitDouble(v, u);
	}
}
