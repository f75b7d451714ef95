package merlin.data.value;

import org.jscience.physics.units.Unit;

/**
 * 1D function, taking x and returning a value.
 * @immutable
 */
public interface IFunction1d {
    /**
     * Turns this function into a piecewise form; xUnit gives the unit for any x coordinates the
     * conversion has to create.
     */
    public PiecewiseFunction1d toPiecewise(Unit xUnit);
}
