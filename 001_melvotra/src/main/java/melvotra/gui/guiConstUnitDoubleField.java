package melvotra.gui;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;

/**
 * A value-with-unit field whose display unit is fixed.
 */
public class guiConstUnitDoubleField extends guiUnitDoubleField
{
	private static final long serialVersionUID = 1L;

	public guiConstUnitDoubleField(Unit unit)
	{
		// Starts at 0 in the given unit, with no bounds; setDisplayUnit below ignores every later
		// unit.
		super(new UnitDouble(0.0, unit), UnitDoubleVR.unbounded());
	}

	public Unit getUnit()
	{
		return getDisplayUnit();
	}

	@Override
	public void setDisplayUnit(Unit unit)
	{
		// the unit of this field does not change
	}
}
