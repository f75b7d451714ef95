/*
 * Copies a linear curve's vertices into a polyline. When the last vertex differs from the first,
 * it appends the first, so the result ends where it starts.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/**
 * A linear curve closed back to its first point.
 */
public class ClosedLinearCurve extends PolyLine
{
    static final long serialVersionUID = 1L;

    public ClosedLinearCurve(ILinearCurve curve)
    {
        super(close(curve));
    }

    private static Point3d[] close(ILinearCurve curve)
    {
        final int n = curve.getNumVerts();
        // For example, 4 vertices whose last differs from the first give 5 points ending at the
        // first. A single vertex gives two copies of itself.
        final boolean closed = n > 1 && curve.getVert(0).equals(curve.getVert(n - 1));
        final Point3d[] pts = new Point3d[closed ? n : n + 1];
        for (int i = 0; i < n; i++) {
            pts[i] = curve.getVert(i);
        }
        pts[pts.length - 1] = curve.getVert(0);
        return pts;
    }

    @Override
    public boolean isClosed()
    {
        return true;
    }
}
