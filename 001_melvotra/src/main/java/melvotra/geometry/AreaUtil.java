package melvotra.geometry;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;

/**
 * Area of java.awt shapes.
 */
public class AreaUtil
{
    /**
     * The enclosed area of a shape, such as an Area, whose holes wind against its outlines.
     *
     * @param at transform applied first, or null
     * @param flatness the flattening error for curves, or 0 for a fine default
     * @param tol sub-paths of smaller area are ignored
     */
    public static double area(Shape shape, AffineTransform at, double flatness, double tol)
    {
        // Flattening leaves only move, line and close segments, so the default case is the close.
        final PathIterator it = new FlatteningPathIterator(shape.getPathIterator(at),
                flatness > 0 ? flatness : 1e-3);
        final double[] c = new double[6];
        double total = 0;
        double sub = 0;
        double sx = 0, sy = 0, px = 0, py = 0;
        for (; !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    // sub is twice the signed area, so tol is compared with twice the sub-path's
                    // area.
                    total += Math.abs(sub) >= tol ? sub : 0;
                    sub = 0;
                    sx = px = c[0];
                    sy = py = c[1];
                    break;
                case PathIterator.SEG_LINETO:
                    // Shoelace term of the edge from the previous point.
                    sub += px * c[1] - c[0] * py;
                    px = c[0];
                    py = c[1];
                    break;
                default:
                    // Closing adds the edge back to the sub-path's start.
                    sub += px * sy - sx * py;
                    px = sx;
                    py = sy;
                    break;
            }
        }
        // The last sub-path has no following move to add it.
        total += Math.abs(sub) >= tol ? sub : 0;
        // Holes wound against their outlines subtract; the absolute value makes the result
        // independent of the overall winding.
        return Math.abs(total) * 0.5;
    }
}
