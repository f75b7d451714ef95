/*
 * Wraps one unit-bearing value as a function whose result is that value at every x, and can turn
 * it into a two-point piecewise form.
 */
package merlin.data.value;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * Immutable constant 1D function, equivalent to a constant double value.
 * @immutable
 */
public class ConstFunction1d implements IFunction1d, Serializable {
    /** Serial version UID. */
    static final long serialVersionUID = 1;

    /** Constant value. */
    public final UnitDouble val;

    public ConstFunction1d(UnitDouble val) {
        this.val = val;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this ||
            (obj instanceof ConstFunction1d &&
             ((ConstFunction1d)obj).val.equals(val));
    }

    @SuppressWarnings("boxing")
    @Override
    public int hashCode() {
        // Mixing in a fixed constant keeps this hash different from the bare value's own hash.
        return 0xF88D83EF ^ val.hashCode();
    }
    
    @Override
    public PiecewiseFunction1d toPiecewise(Unit xUnit) {
        // Both points carry the same y, (0, val) and (1, val) in xUnit, so the segment between
        // them is flat.
        return PiecewiseFunction1d.newFunction(new UnitDouble(0.0, xUnit), val,
                new UnitDouble(1.0, xUnit), val);
    }
}
