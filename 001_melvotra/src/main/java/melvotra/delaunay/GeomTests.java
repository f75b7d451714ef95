package melvotra.delaunay;

/**
 * Floating point geometric predicates with error bounds for telling when a result may be wrong
 * by rounding (after Shewchuk's adaptive predicates).
 */
public class GeomTests
{
    /** Half the machine epsilon of doubles. */
    protected static final double epsilon = Math.ulp(1.0) / 2;

    /** Relative error bound of the plain orient2d determinant. */
    protected static final double ccwerrboundA = (3.0 + 16.0 * epsilon) * epsilon;

    /**
     * @return true if diff = a - b was computed to within the relative bound errbound, so its
     * sign can be trusted
     */
    protected static boolean testDiff(double a, double b, double diff, double errbound)
    {
        // The second clause treats a zero difference of equal inputs as exact. The bound test
        // alone fails there: for a = b = 1, 0 > bound is false.
        return Math.abs(diff) > errbound * (Math.abs(a) + Math.abs(b))
                || diff == 0 && a == b;
    }

    /**
     * @return twice the signed area of the triangle a, b, c: positive when counter-clockwise,
     * negative when clockwise, zero when collinear. Near zero the result is worked out exactly.
     */
    public static double orient2d(double ax, double ay, double bx, double by, double cx, double cy)
    {
        final double detleft = (ax - cx) * (by - cy);
        final double detright = (ay - cy) * (bx - cx);
        final double det = detleft - detright;
        final double detsum = Math.abs(detleft) + Math.abs(detright);
        // Beyond this bound the rounded determinant has the right sign and is returned as is. When
        // both products are zero, detsum is zero and 0 is returned here.
        if (Math.abs(det) >= ccwerrboundA * detsum) {
            return det;
        }
        // new BigDecimal(double) holds the exact binary value, so these differences and products
        // are exact. Only the final doubleValue rounds, which keeps the sign unless the magnitude
        // falls below the double range.
        final java.math.BigDecimal bax = new java.math.BigDecimal(ax).subtract(new java.math.BigDecimal(cx));
        final java.math.BigDecimal bby = new java.math.BigDecimal(by).subtract(new java.math.BigDecimal(cy));
        final java.math.BigDecimal bay = new java.math.BigDecimal(ay).subtract(new java.math.BigDecimal(cy));
        final java.math.BigDecimal bbx = new java.math.BigDecimal(bx).subtract(new java.math.BigDecimal(cx));
        return bax.multiply(bby).subtract(bay.multiply(bbx)).doubleValue();
    }
}
