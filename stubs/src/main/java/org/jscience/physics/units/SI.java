// Stands in for the old JScience units API (org.jscience.physics.units.SI), written from this project's callers.
package org.jscience.physics.units;

/**
 * The SI units and prefixes this project uses.
 */
public final class SI {
	private SI() {
	}

	public static final Unit METER = Unit.base("m");
	public static final Unit KILOGRAM = Unit.base("kg");
	public static final Unit SECOND = Unit.base("s");
	public static final Unit KELVIN = Unit.base("K");
	public static final Unit RADIAN = Unit.ONE.alternate("rad");
	public static final Unit CELSIUS = KELVIN.plus(273.15).named("°C");
	public static final Unit JOULE = KILOGRAM.multiply(METER.pow(2)).divide(SECOND.pow(2)).named("J");
	public static final Unit WATT = JOULE.divide(SECOND).named("W");
	public static final Unit PASCAL = KILOGRAM.divide(METER).divide(SECOND.pow(2)).named("Pa");

	static {
		KILO(METER);
		CENTI(METER);
		MILLI(METER);
		MILLI(SECOND);
		KILO(WATT);
		KILO(JOULE);
		KILO(PASCAL);
	}

	public static Unit KILO(Unit u) {
		return prefix("k", 1e3, u);
	}

	public static Unit CENTI(Unit u) {
		return prefix("c", 1e-2, u);
	}

	public static Unit MILLI(Unit u) {
		return prefix("m", 1e-3, u);
	}

	private static Unit prefix(String p, double factor, Unit u) {
		String sym = p + u;
		return u.times(factor).named(sym);
	}
}
