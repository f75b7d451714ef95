/*
 * Corridor builder for ramps whose sloped boundary comes either from an angle or from a plain
 * slope value. Whichever setter ran last decides, because each setter nulls the other field.
 */
package merlin.builders;

import merlin.Intl;
import merlin.data.MerlinData;

import org.jscience.physics.units.NonSI;

import melvotra.units.UnitDouble;

public class RampBuilder extends CorridorBuilder
{
    public static final Object SLOPE = "RampBuilder.SLOPE"; //$NON-NLS-1$

    /**
     * Defaults to 5 degrees; it is null while a plain slope is in use, which is what
     * isUsingSlopeAngle tests.
     */
    private UnitDouble d_slopeAngle = new UnitDouble(5, NonSI.DEGREE_ANGLE);

    private Double d_slope = null;

    public RampBuilder(MerlinData data, Mode mode)
    {
        super(data, mode, new CorridorUtil.LengthTermCrit(5));
    }

    public boolean isUsingSlopeAngle()
    {
        return d_slopeAngle != null;
    }

    public UnitDouble getSlopeAngle()
    {
        return d_slopeAngle;
    }

    public void setSlopeAngle(UnitDouble slopeAngle)
    {
        d_slope = null;
        // The string names the field to be set, so it has to follow any rename of d_slopeAngle.
        setProperty(RampBuilder.class, "d_slopeAngle", slopeAngle, true, SLOPE); //$NON-NLS-1$
    }

    public double getSlope()
    {
        return d_slope;
    }

    public void setSlope(double slope)
    {
        d_slopeAngle = null;
        setProperty(RampBuilder.class, "d_slope", slope, true, SLOPE); //$NON-NLS-1$
    }

    /**
     * Keeps the magnitude and sets the sign: true makes it negative, false makes it positive, so 5
     * degrees becomes -5 degrees with dir true.
     */
    public void shiftSlope(boolean dir)
    {
        if (isUsingSlopeAngle()) {
            UnitDouble val = getSlopeAngle().abs();
            if (dir) {
                val = val.negate();
            }
            setSlopeAngle(val);
        }
        else {
            double val = Math.abs(getSlope());
            if (dir) {
                val = -val;
            }
            setSlope(val);
        }
    }

    @Override
    protected void resetShifts()
    {
        super.resetShifts();

        // Restores a positive slope whenever the base class resets its shifts.
        shiftSlope(false);
    }

    @Override
    protected String generateNextName(MerlinData md)
    {
        return md.rampNameGen.nextName();
    }

    @Override
    protected String getActionName()
    {
        return Intl.intl("New Ramp"); //$NON-NLS-1$
    }

    @Override
    protected CorridorUtil.IBoundaryGen getBoundaryGen()
    {
        // The generator is chosen by which field is non-null, the same test isUsingSlopeAngle
        // applies.
        return d_slopeAngle != null ? CorridorUtil.getSlopedBoundaryGenDeg(d_slopeAngle)
                : new CorridorUtil.SlopedBoundaryGen(d_slope);
    }
}
