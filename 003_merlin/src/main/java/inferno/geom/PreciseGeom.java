package inferno.geom;

import java.math.BigDecimal;
import java.math.MathContext;

import melvotra.delaunay.GeomTests;

/** Line intersection that falls back to BigDecimal arithmetic when the double result may be inaccurate. */
public class PreciseGeom extends GeomTests
{
	/** @return true if the line parameters were written to st, false if the lines do not intersect. */
	public static boolean isectLineLine( double l1ax, double l1ay, double l1bx, double l1by,
			double l2ax, double l2ay, double l2bx, double l2by, double [] st )
	{
		// On success st[0] is the parameter along line 1 and st[1] along line 2, with 0 and 1 at
		// the a and b points.
		assert st.length >= 2;

		double v1x = l1bx - l1ax;
		double v1y = l1by - l1ay;
		double v2x = l2bx - l2ax;
		double v2y = l2by - l2ay;

		// denom is the 2D cross product of the two directions and is zero for parallel lines.
		double detleft = v2y * v1x;
		double detright = v2x * v1y;
		double denom = detleft - detright;

		// Each subtraction is checked against the rounding error bound; if any may have lost too
		// much precision, the exact path is taken.
		if (!testDiff( l1bx, l1ax, v1x, ccwerrboundA ) ||
				!testDiff( l1by, l1ay, v1y, ccwerrboundA ) ||
				!testDiff( l2bx, l2ax, v2x, ccwerrboundA ) ||
				!testDiff( l2by, l2ay, v2y, ccwerrboundA ) ||
				!testDiff( detleft, detright, denom, ccwerrboundA ))
		{
			// possible numerical error

			// fix by using slower more accurate intersection.
			try
			{
				return isectLineLineBig( l1ax, l1ay, l1bx, l1by, l2ax, l2ay, l2bx, l2by, st );
			}
			catch (Throwable t)
			{
				// If the exact path throws, a zero denominator is reported as no intersection;
				// otherwise the double result below is used.
				if (denom == 0.0) // nans
					return false;
			}
		}

		// Parallel lines that pass the checks give an infinite reciprocal, and st then holds
		// infinity or NaN.
		double idenom = 1.0 / denom;

		double ydiff = l1ay - l2ay;
		double xdiff = l1ax - l2ax;
		double t1 = (v2x * ydiff - v2y * xdiff) * idenom;
		double t2 = (v1x * ydiff - v1y * xdiff) * idenom;

		st[0] = t1;
		st[1] = t2;

		return true;
	}

	/**
	 * BigDecimal version of isectLineLine.
	 * @return true if there is an intersection, false if the lines are parallel.
	 */
	public static boolean isectLineLineBig( double l1ax, double l1ay, double l1bx, double l1by,
			double l2ax, double l2ay, double l2bx, double l2by, double [] st ) throws ArithmeticException
			{
		// hard case, much slower
		
		final MathContext mc= MathContext.UNLIMITED;

		final BigDecimal l1bxd = BigDecimal.valueOf(l1bx);
		final BigDecimal l1byd = BigDecimal.valueOf(l1by);
		final BigDecimal l2bxd = BigDecimal.valueOf(l2bx);
		final BigDecimal l2byd = BigDecimal.valueOf(l2by);

		final BigDecimal l1axd = BigDecimal.valueOf(l1ax);
		final BigDecimal l1ayd = BigDecimal.valueOf(l1ay);
		final BigDecimal l2axd = BigDecimal.valueOf(l2ax);
		final BigDecimal p2yd = BigDecimal.valueOf(l2ay);


		final BigDecimal v1xd = l1bxd.subtract( l1axd, mc );
		final BigDecimal v1yd = l1byd.subtract( l1ayd, mc );
		final BigDecimal v2xd = l2bxd.subtract( l2axd, mc );
		final BigDecimal v2yd = l2byd.subtract( p2yd, mc );

		final BigDecimal denom = v2yd.multiply( v1xd, mc ).subtract( v2xd.multiply( v1yd, mc ), mc );

		// An exact zero means the lines are really parallel, with no tolerance.
		if (denom.compareTo( BigDecimal.ZERO ) == 0)
			return false;

		final BigDecimal ydiff = l1ayd.subtract( p2yd, mc );
		final BigDecimal xdiff = l1axd.subtract( l2axd, mc );

		BigDecimal t1 = v2xd.multiply( ydiff, mc ).subtract( v2yd.multiply( xdiff, mc ), mc );
		BigDecimal t2 = v1xd.multiply( ydiff, mc ).subtract( v1yd.multiply( xdiff, mc ), mc );

		// Division can repeat forever, so it is rounded to DECIMAL128 instead of UNLIMITED, which
		// would throw.
		t1 = t1.divide( denom, MathContext.DECIMAL128 );
		t2 = t2.divide( denom, MathContext.DECIMAL128 );

		st[0] = t1.doubleValue();
		st[1] = t2.doubleValue();

		return true;
			}
}
