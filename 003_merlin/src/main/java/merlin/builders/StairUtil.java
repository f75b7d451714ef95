/*
 * Holds the stair termination criterion, which ends a stair at the height reached after a set
 * number of steps.
 */
package merlin.builders;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;

public class StairUtil
{
    static public class StepCountTermCrit implements CorridorUtil.ITermCriteria
    {
        static final long serialVersionUID = 1L;

        public final double d_numSteps;

        public final double d_treadRise;

        public StepCountTermCrit(double numSteps, double treadRise)
        {
            d_numSteps = numSteps;
            d_treadRise = treadRise;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Both the step count and the rise are compared.
            return obj instanceof StepCountTermCrit && d_numSteps == ((StepCountTermCrit) obj).d_numSteps
                && d_treadRise == ((StepCountTermCrit) obj).d_treadRise;
        }

        @Override
        public int hashCode()
        {
            // Adding 0.0 maps -0.0 to 0.0, matching the == comparison in equals.
            return 31 * Double.hashCode(d_numSteps + 0.0) + Double.hashCode(d_treadRise + 0.0);
        }

        @Override
        public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir)
        {
            // Only p1's height is used; p2 and stairDir play no part. With 17 steps, a rise of
            // 0.18 and p1.z = 2, the plane is at z = 5.06, and a negative rise puts it below p1.
            final double zOffset = d_numSteps * d_treadRise;
            return new Plane3d(0, 0, 1, -(p1.z + zOffset));
        }
    }
}
