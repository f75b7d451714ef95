/*
 * Adds overloads of the ValueFields.udFld factories that take an int unit type instead of a unit
 * source. Each one converts the type with src and delegates to the inherited overload of the same
 * shape. setUnitType rebinds an existing field the same way.
 */
package merlin.gui;

import java.util.function.Predicate;

import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;

public class MerlinValueFields extends ValueFields {

    /**
     * Maps a unit-type code to the IUnitSrc that UnitSystem.getType returns, with true as its
     * second argument.
     */
    private static IUnitSrc src(final int type) {
        return UnitSystem.getType(type, true);
    }

    public static ValueField<UnitDouble> udFld(final int unitType) {
        return udFld(src(unitType));
    }

    public static ValueField<UnitDouble> udFld(final UnitDoubleVR range,
            final int unitType) {
        return udFld(src(unitType), range);
    }

    public static ValueField<UnitDouble> udFld(final UnitDouble value,
            final int unitType) {
        return udFld(value, src(unitType));
    }

    public static ValueField<UnitDouble> udFld(final double value,
            final Unit unit, final int unitType) {
        return udFld(value, unit, src(unitType));
    }

    public static ValueField<UnitDouble> udFld(final double value,
            final DoubleVR range, final Unit unit, final int unitType) {
        return udFld(value, range, unit, src(unitType));
    }

    public static ValueField<UnitDouble> udFld(final DoubleVR range,
            final Unit unit, final int unitType) {
        return udFld(range, unit, src(unitType));
    }

    public static ValueField<UnitDouble> udFld(final UnitDouble value,
            final Predicate<UnitDouble> filter, final int unitType) {
        return udFld(value, filter, src(unitType));
    }

    /**
     * Switches an existing field to the unit source of another unit type, using the same mapping
     * as the factories.
     */
    public static void setUnitType(final ValueField<UnitDouble> field,
            final int type) {
        setUnitSource(field, src(type));
    }
}
