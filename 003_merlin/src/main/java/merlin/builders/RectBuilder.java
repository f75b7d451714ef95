/*
 * Draws an axis-aligned rectangle from the two corner points that ATwoPointBuilder gathers.
 */
package merlin.builders;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

public class RectBuilder extends ATwoPointBuilder
{
    public RectBuilder(MerlinData data, WorkingPlane workingPlane, IGeomBuilder builder)
    {
        super(data, workingPlane, builder);
    }

    @Override
    public Shape getShape()
    {
        final Point2d p1 = getP1();
        final Point2d p2 = getP2();

        if (p1 != null && p2 != null) {
            // The corners may come in any order: p1 = (3, 5) and p2 = (1, 2) give x 1, y 2, width
            // 2 and height 3.
            final double width = Math.abs(p2.x - p1.x);
            final double height = Math.abs(p2.y - p1.y);

            final double miny = Math.min(p1.y, p2.y);
            final double minx = Math.min(p1.x, p2.x);

            return new Rectangle2D.Double(minx, miny, width, height);
        }
        // Until both corners exist the rectangle is empty, so addGeom would make a curve instead
        // of a face.
        return new Rectangle2D.Double();
    }

}
