// Stands in for the old JScience units API (org.jscience.physics.units.NonSI), written from this project's callers.
package org.jscience.physics.units;

/**
 * The non-SI units this project uses.
 */
public final class NonSI {
	private NonSI() {
	}

	public static final Unit INCH = SI.METER.times(0.0254).named("in");
	public static final Unit FOOT = SI.METER.times(0.3048).named("ft");
	public static final Unit YARD = SI.METER.times(0.9144).named("yd");
	public static final Unit MINUTE = SI.SECOND.times(60).named("min");
	public static final Unit DEGREE_ANGLE = SI.RADIAN.times(Math.PI / 180).named("°");
	public static final Unit PERCENT = Unit.ONE.times(0.01).named("%");
	public static final Unit ATMOSPHERE = SI.PASCAL.times(101325).named("atm");
	public static final Unit BAR = SI.PASCAL.times(1e5).named("bar");
}
