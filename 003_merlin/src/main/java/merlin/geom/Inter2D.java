/*
 * Two planar helpers. The first trims an infinite line against a closed boundary of parametric
 * segments and returns the inside spans as pairs of line parameters. The second measures the angle
 * swept about a centre in the XY plane.
 */
package merlin.geom;

import common.geom.Trig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric2D;
import melvotra.geometry.Util2D;
import melvotra.util.theUtil;

public class Inter2D {

	public static List<double[]> trimLineToPoly(List<? extends IParametric2D> poly, Point2d l1, Vector2d ldir, double tol) {
		List<Double> sortedIsects = new ArrayList<>();
		for(IParametric2D seg : poly) {
			List<double[]> isects = seg.getLineIsects(l1, ldir, tol);
			for(double[] isect : isects) {
				// isect[0] is the parameter on the segment and isect[1] is the parameter on the
				// line. A hit within tol of 0 or 1 lies on a segment endpoint.
				boolean comp0 = theUtil.eq0(isect[0], tol),
						comp1 = theUtil.eq(isect[0], 1d, tol);
				if(!comp0 && !comp1) {
					sortedIsects.add(isect[1]); //Always add non-endpoint intersections.
				}else {
					//Add endpoint intersection only if the boundary is not tangent to the trim line.
					Vector2d tan = seg.getTangent(isect[0]);
					// At the segment's end the tangent is flipped so it points back into the
					// segment. An endpoint then counts only when the cross product is positive, so
					// a shared vertex is not added twice.
					if(comp1) tan.negate();

					double cross = Util2D.cross(ldir, tan);
					if(theUtil.gt0(cross, tol)) {
						sortedIsects.add(isect[1]);
					}
				}
			}
		}

		if(sortedIsects.isEmpty()) return Collections.EMPTY_LIST;

		// A single crossing cannot bound a span, so it yields no spans.
		if(sortedIsects.size() == 1) {
			System.err.println("Encountered 1 intersection during line to poly trim.");
			return Collections.EMPTY_LIST;
		}

		Collections.sort(sortedIsects, (o1, o2) -> theUtil.compare(o1, o2, tol));

		if(sortedIsects.size() % 2 != 0) {
			System.err.println("Encounterd odd number of intersections during line to poly trim");
			// With an odd count, one span from the smallest to the largest parameter is returned.
			return Arrays.asList(new double[] { sortedIsects.get(0), sortedIsects.get(sortedIsects.size() - 1) });
		}

		ArrayList<double[]> validIsects = new ArrayList<>();
		double[] isects = theUtil.toDoubleArray(sortedIsects);
		// Sorted parameters pair off in order. For example, [0.2, 0.5, 0.7, 0.9] gives the spans
		// [0.2, 0.5] and [0.7, 0.9].
		for(int i = 0; i < isects.length - 1; i+=2) {
			validIsects.add(new double[] { isects[i], isects[i+1] });
		}
		validIsects.trimToSize();

		return validIsects;
	}

	public static double getAngle(Point3d center, Point3d from, Point3d to) {
		// Z is dropped from both legs, so only their XY projections are measured.
		Vector3d leg1 = new Vector3d(from.x - center.x, from.y - center.y, 0);
		Vector3d leg2 = new Vector3d(to.x - center.x, to.y - center.y, 0);
		double angleRadSymmetric = Trig.angle(leg1, leg2);
		// For example, an angle of -π/2 from Trig.angle becomes 3π/2.
		return angleRadSymmetric >= 0 ? angleRadSymmetric : (angleRadSymmetric + 2 * Math.PI); //Remap negative angles into [0, 2PI)
	}

}
