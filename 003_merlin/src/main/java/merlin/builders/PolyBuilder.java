/*
 * Builds a polygon point by point on the working plane. Committed points sit at the bottom of a
 * stack, and the top d_numTestPoints entries are provisional preview points that can be withdrawn.
 * Closing needs at least three committed points and passes the closed outline to addGeom, after
 * which the builder resets for the next polygon.
 */
package merlin.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;
import merlin.geom.Geometry;

public class PolyBuilder extends PlanarGeomBuilder
{
    public static final Object POINT_ADDED = "PolyBuilder.POINT_ADDED"; //$NON-NLS-1$

    public static final Object POINT_REMOVED = "PolyBuilder.POINT_REMOVED"; //$NON-NLS-1$

    private final Stack<Point2d> d_points = new Stack<Point2d>();

    /**
     * Count of provisional points on top of d_points; isReadyToBegin, canClosePoly and
     * canCancelPoly subtract it so that they count committed points only.
     */
    private int d_numTestPoints = 0;

    private boolean d_isComplete = true;

    public PolyBuilder(MerlinData data, WorkingPlane workingPlane, IGeomBuilder builder)
    {
        super(data, workingPlane, builder);
        reset();
    }

    @Override
    protected void reset()
    {
        d_points.clear();
        d_isComplete = false;
        d_numTestPoints = 0;
        firePropChanged(POINT_REMOVED);
    }

    @Override
    public boolean isReadyToBegin()
    {
        return d_points.size() - d_numTestPoints == 0;
    }

    public boolean addTestPoint(Point2d p)
    {
        d_points.push(p);
        d_numTestPoints++;
        firePropChanged(POINT_ADDED);
        return true;
    }

    /**
     * Drops any preview points, then pushes p and commits it, so all points are committed after
     * the call; the result is always false.
     */
    public boolean addPoint(Point2d p)
    {
        pause();
        cancelTestPoints();
        addTestPoint(p);
        commitTestPoints();
        resume();
        return false;
    }

    public void cancelTestPoint()
    {
        if (!d_isComplete && d_numTestPoints > 0) {
            d_points.pop();
            d_numTestPoints--;
            firePropChanged(POINT_REMOVED);
        }
    }

    public void cancelTestPoints()
    {
        pause();
        // The count is read once because cancelTestPoint decrements d_numTestPoints. With two
        // preview points, a loop testing the field would stop after removing one.
        final int count = d_numTestPoints;
        for (int m = 0; m < count; m++) {
            cancelTestPoint();
        }
        resume();
    }

    public void commitTestPoints()
    {
        d_numTestPoints = 0;
        firePropChanged(POINT_ADDED);
    }

    public void closePoly(Component c)
    {
        if (canClosePoly()) {
            pause();

            cancelTestPoints();

            // Set before addGeom so that getShape returns a closed path; the reset that follows
            // clears it again.
            d_isComplete = true;
            super.addGeom(c);
            firePropChanged(COMPLETED);

            resume();
            reset();
        }
    }

    public List<Point2d> getPoints()
    {
        return Collections.unmodifiableList(d_points);
    }

    public boolean isComplete()
    {
        return d_isComplete;
    }

    public boolean canClosePoly()
    {
        return !d_isComplete && (d_points.size() - d_numTestPoints) >= 3;
    }

    public boolean canCancelPoly()
    {
        return !d_isComplete && (d_points.size() - d_numTestPoints) > 0;
    }

    @Override
    public Shape getShape()
    {
        final Path2D.Double path = Geometry.pointsToPath(getPoints());
        if (d_isComplete) {
            path.closePath();
        }
        return path;
    }
}
