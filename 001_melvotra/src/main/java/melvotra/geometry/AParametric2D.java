/*
 * Approximates a curve's length and its crossings with a line by cutting the curve, through get
 * over t from 0 to 1, into SAMPLES equal parameter steps and treating each step as a straight
 * segment.
 */
package melvotra.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/**
 * Base of the 2D curves: length and line crossings are found by sampling the curve in segments.
 */
public abstract class AParametric2D implements IParametric2D, Serializable
{
    static final long serialVersionUID = 1L;

    // number of straight pieces used to approximate a curve
    protected static final int SAMPLES = 32;

    @Override
    public double length()
    {
        double len = 0;
        Point2d prev = get(0);
        for (int i = 1; i <= SAMPLES; i++) {
            final Point2d p = get(i / (double) SAMPLES);
            len += prev.distance(p);
            prev = p;
        }
        return len;
    }

    @Override
    public List<double[]> getLineIsects(Point2d p, Vector2d dir, double tol)
    {
        final List<double[]> result = new ArrayList<>();
        Point2d prev = get(0);
        for (int i = 1; i <= SAMPLES; i++) {
            final Point2d next = get(i / (double) SAMPLES);
            final double[] st = Inter2D.isectLineLine(prev, Util2D.vector(prev, next), p, dir, 1e-12);
            // A crossing counts when it falls within tol of the piece; those near its end are left
            // to the next piece, except on the last piece, so a crossing at a shared sample point
            // is counted once.
            if (st != null && st[0] >= -tol && st[0] <= 1 + tol
                    && (st[0] < 1 - tol || i == SAMPLES)) {
                // Maps the piece fraction to the curve parameter: piece i = 3 with st[0] = 0.5
                // gives (2 + 0.5) / 32, about 0.078.
                result.add(new double[] {(i - 1 + Util.clampT(st[0], 0, 1)) / SAMPLES, st[1]});
            }
            prev = next;
        }
        return result;
    }
}
