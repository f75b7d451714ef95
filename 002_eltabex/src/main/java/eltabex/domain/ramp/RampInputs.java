package eltabex.domain.ramp;

import eltabex.Intl;
import eltabex.domain.signals.ISignalSource;

/**
 * The ramp inputs that are not devices.
 */
public enum RampInputs implements IRampInput {
	/** Time (s). */
	TIME(Intl.intl("Time"), 2, "T"),
	/** A temperature (for properties that vary with temperature). */
	HEAT(Intl.intl("Temperature"), 1, "T"),
	/** A pressure difference (fan curves). */
	PRESSURE(Intl.intl("Pressure"), 39, "T"),
	/** A position along x. */
	XPOS(Intl.intl("X Position"), 0, "X"),
	/** A height (vertical profiles). */
	ZPOS(Intl.intl("Z Position"), 0, "Z"),
	/** A depth into a solid. */
	DEPTH(Intl.intl("Depth"), 0, "T");

	/**
	 * A signal source that gives the simulation time: a ramp fed by such a source varies with
	 * time, like one whose input is {@link #TIME}.
	 */
	public static abstract class TimeInput implements ISignalSource {
		private static final long serialVersionUID = 1L;

		/**
		 * This is redeclared abstract so that every time source must supply its own copy.
		 */
		@Override
		public abstract Object clone();
	}

	private final String d_name;
	private final int d_unitType;
	private final String d_tvar;

	/**
	 * Only the positions use X or Z as their keyword. Every other input, whatever its unit type,
	 * is written with T.
	 */
	RampInputs(String name, int unitType, String tvar) {
		d_name = name;
		d_unitType = unitType;
		d_tvar = tvar;
	}

	@Override
	public String getName() {
		return d_name;
	}

	@Override
	public int getUnitType() {
		return d_unitType;
	}

	@Override
	public String getTVar() {
		return d_tvar;
	}
}
