package melvotra.geometry;

import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * A parametric curve in 2D, from get(0) to get(1).
 */
public interface IParametric2D
{
    Point2d get(double t);

    /** @return the tangent at t (a new vector, not necessarily unit length) */
    Vector2d getTangent(double t);

    /**
     * AParametric2D's version sums 32 chords.
     */
    double length();

    /**
     * The crossings of the curve with the line p + s dir.
     *
     * @return {t on this curve, s on the line} for each crossing
     */
    List<double[]> getLineIsects(Point2d p, Vector2d dir, double tol);

    /**
     * The curve run the other way, from the old get(1) to the old get(0).
     */
    IParametric2D reverse();
}
