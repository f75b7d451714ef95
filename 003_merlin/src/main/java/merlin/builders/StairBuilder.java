/*
 * Corridor builder for stairs. It holds a tread rise and run, passes them to each EgressStair it
 * builds and to the boundary generator, and ends the stair by step count. The termination
 * criterion also stores the rise, so setTreadRise rebuilds it with the same step count whenever
 * the rise changes. With the defaults of 17 steps and a 7 inch rise, the end plane sits 119 inches
 * above the start point.
 */
package merlin.builders;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import org.jscience.physics.units.NonSI;

import melvotra.units.UnitDouble;

public class StairBuilder extends CorridorBuilder
{
    public final static Object TRISE_CHANGED = "StairBuilder.TRISE_CHANGED"; //$NON-NLS-1$

    public final static Object TRUN_CHANGED = "StairBuilder.TRUN_CHANGED"; //$NON-NLS-1$

    public final static Object[] VALIDITY_CHANGES = {
            WIDTH_CHANGED, TRISE_CHANGED, TRUN_CHANGED, POINT_SET, TERM_CRITERIA_CHANGED
    };

    public UnitDouble d_treadRise = getDefaultRise();

    public UnitDouble d_treadRun = new UnitDouble(11, NonSI.INCH);

    /**
     * Static so that the constructor can call it in the super call, before d_treadRise has been
     * initialized.
     */
    private static UnitDouble getDefaultRise()
    {
        return new UnitDouble(7, NonSI.INCH);
    }

    public StairBuilder(MerlinData data, Mode mode)
    {
        super(data, mode,
                new StairUtil.StepCountTermCrit(
                        17.0,
                        getDefaultRise().getValue(Geometry.LENGTH_UNIT)));
    }

    @Override
    protected EgressCorridor build(EgressCorridor.CorridorGeom geom, IEgressOccupiable room1, IEgressOccupiable room2)
    {
        final EgressStair stair = new EgressStair(Intl.intl("Stair"), room1, room2, geom); //$NON-NLS-1$
        stair.setTreadRise(d_treadRise);
        stair.setTreadRun(d_treadRun);
        return stair;
    }

    @Override
    protected String generateNextName(MerlinData md)
    {
        return md.stairNameGen.nextName();
    }

    @Override
    protected String getActionName()
    {
        return Intl.intl("New Stair"); //$NON-NLS-1$
    }

    @Override
    protected CorridorUtil.IBoundaryGen getBoundaryGen()
    {
        return new EgressStair.BoundaryGen(getTreadRise().getValue(Geometry.LENGTH_UNIT),
                getTreadRun().getValue(Geometry.LENGTH_UNIT));
    }

    public UnitDouble getTreadRise()
    {
        return d_treadRise;
    }

    public void setTreadRise(UnitDouble treadRise)
    {
        setProperty(StairBuilder.class, "d_treadRise", treadRise, true, TRISE_CHANGED); //$NON-NLS-1$

        /* keep in sync with termination criteria
         */
        CorridorUtil.ITermCriteria criteria = getTermCriteria();
        // Other criterion types are left untouched.
        if (criteria instanceof StairUtil.StepCountTermCrit) {
            StairUtil.StepCountTermCrit steps = (StairUtil.StepCountTermCrit) criteria;
            // The new rise is converted to Geometry.LENGTH_UNIT, the same unit the constructor
            // uses for the default.
            steps = new StairUtil.StepCountTermCrit(steps.d_numSteps, treadRise.getValue(Geometry.LENGTH_UNIT));
            setTermCriteria(steps);
        }
    }

    public UnitDouble getTreadRun()
    {
        return d_treadRun;
    }

    public void setTreadRun(UnitDouble treadRun)
    {
        setProperty(StairBuilder.class, "d_treadRun", treadRun, true, TRUN_CHANGED); //$NON-NLS-1$
    }

    @Override
    protected void resetShifts()
    {
        super.resetShifts();

        // Makes both the run and the rise positive again while keeping their magnitudes.
        shiftRun(false);
        shiftRise(false);
    }

    /**
     * Keeps the rise magnitude and sets its sign, negative for true. Through setTreadRise, the
     * termination plane then moves to the same side of the start point.
     */
    public void shiftRise(boolean dir)
    {
        UnitDouble run = getTreadRise().abs();
        if (dir) {
            run = run.negate();
        }
        setTreadRise(run);
    }

    public void shiftRun(boolean dir)
    {
        UnitDouble run = getTreadRun().abs();
        if (dir) {
            run = run.negate();
        }
        setTreadRun(run);
    }
}
