package melvotra.gui;

import java.text.ParsePosition;

import org.jscience.physics.units.Unit;

import melvotra.gui.format.UnitDoubleFormat;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;

/**
 * A field holding a value with a unit, shown in its display unit ("2.5 m"). A number typed
 * without a unit is in the display unit; one typed with a compatible unit is converted.
 */
public class guiUnitDoubleField extends guiValueField<UnitDouble>
{
	private static final long serialVersionUID = 1L;

	private Unit d_displayUnit;

	public guiUnitDoubleField(Unit unit)
	{
		this(new UnitDouble(0.0, unit), UnitDoubleVR.unbounded());
	}

	public guiUnitDoubleField(Unit unit, UnitDoubleVR range)
	{
		// Starts at zero, brought into the range when zero lies outside it.
		this(range.clampValue(new UnitDouble(0.0, unit)), range);
	}

	public guiUnitDoubleField(UnitDouble value, UnitDoubleVR range)
	{
		// The display unit is set only after super, so format is not needed for the text super
		// shows.
		super(null, range);
		d_displayUnit = value.getUnit();
		setValue(value);
	}

	public Unit getDisplayUnit()
	{
		return d_displayUnit;
	}

	/** Shows the value in another unit from now on. */
	public void setDisplayUnit(Unit unit)
	{
		d_displayUnit = unit;
		// Shows the current value again, now converted to the new unit; the value itself is
		// unchanged.
		setValue(getValue());
	}

	private UnitDoubleFormat format()
	{
		Unit u = d_displayUnit;
		// The unit is captured now, so the format keeps the unit it was made with.
		return new UnitDoubleFormat(() -> u);
	}

	@Override
	protected UnitDouble parse(String text)
	{
		String t = text.trim();
		ParsePosition pos = new ParsePosition(0);
		Object v = format().parseObject(t, pos);
		// Text the format did not read makes the whole entry invalid, e.g. "2.5 m x".
		if (v == null || pos.getIndex() != t.length())
			throw new IllegalArgumentException(text);
		return (UnitDouble) v;
	}

	@Override
	protected String format(UnitDouble value)
	{
		// Without a display unit the value's own text is shown.
		return d_displayUnit == null ? value.toString() : format().format(value);
	}
}
