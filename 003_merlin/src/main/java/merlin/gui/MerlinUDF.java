/*
 * Builds unit-aware double fields for the application. The overloads resolve an int unit type
 * through the application's unit system, default the value to zero and the range to unbounded, and
 * turn a plain DoubleVR into a unit range. All of them end in the last constructor, which
 * registers the field with UnitUpdator.
 */
package merlin.gui;

import merlin.MerlinApp;

import org.jscience.physics.units.Unit;

import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;

@SuppressWarnings("serial")
public class MerlinUDF extends guiUnitDoubleField {
    public MerlinUDF(final int unitType) {
        this(MerlinApp.getApp().getUnitSystem().getUnit(unitType));
    }

    public MerlinUDF(final int unitType, final DoubleVR range) {
        this(MerlinApp.getApp().getUnitSystem().getUnit(unitType), range);
    }

    public MerlinUDF(final int unitType, final UnitDoubleVR range) {
        this(MerlinApp.getApp().getUnitSystem().getUnit(unitType), range);
    }

    public MerlinUDF(final double value, final DoubleVR range,
            final int unitType) {
        this(value, range, MerlinApp.getApp().getUnitSystem().getUnit(unitType));
    }

    public MerlinUDF(final Unit u) {
        this(new UnitDouble(0.0, u));
    }

    public MerlinUDF(final double value, final Unit unit) {
        this(new UnitDouble(value, unit));
    }

    public MerlinUDF(final UnitDouble value) {
        this(value, UnitDoubleVR.unbounded());
    }

    public MerlinUDF(final Unit u, final DoubleVR range) {
        this(u, UnitDoubleVR.from(range, u));
    }

    public MerlinUDF(final Unit u, final UnitDoubleVR range) {
        // The zero start value is passed through range.clampValue, so the initial value follows
        // the range's clamping.
        this((UnitDouble) range.clampValue(new UnitDouble(0.0, u)), range);
    }

    public MerlinUDF(final double value, final DoubleVR range, final Unit unit) {
        this(new UnitDouble(value, unit), UnitDoubleVR.from(range, unit));
    }

    public MerlinUDF(final UnitDouble value, final UnitDoubleVR range) {
        super(value, range);
        // Every constructor chain ends here, so each field is registered with UnitUpdator.
        UnitUpdator.addComp(this);
    }
}
