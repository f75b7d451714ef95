package eltabex.domain.signals;

/**
 * A numeric output pin whose values are of one unit type.
 */
public class DoubleOutPin extends AOutPin implements IDoubleOutPin {
	static final long serialVersionUID = 1L;

	private int d_unitType;

	public DoubleOutPin(ISignalSource parent, String name, int unitType) {
		super(parent, name);
		d_unitType = unitType;
	}

	/** The pin named "OUT". */
	public DoubleOutPin(ISignalSource parent, int unitType) {
		this(parent, eltabex.Intl.intl("OUT"), unitType);
	}

	@Override
	public int getUnitType() {
		return d_unitType;
	}

	/** The values become of another unit type (the source measures another quantity). */
	public void setUnitType(int unitType) {
		// Only the type id changes here; no connected pin is told.
		d_unitType = unitType;
	}
}
