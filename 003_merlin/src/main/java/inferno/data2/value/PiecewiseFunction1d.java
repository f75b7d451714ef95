package inferno.data2.value;

import inferno.sim.KnownFuncs;

import java.io.Serializable;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Defines a piecewise function that's a simple set of values along the
 * x axis mark
 *
 */
public class PiecewiseFunction1d implements IFunction1d, Serializable {
	static final long serialVersionUID = 1L;

	public final double[] x;
	public final double[] y;
	public final boolean extrapolate;
	public PiecewiseFunction1d(double[] x, double[] y, boolean extrapolate) {
		// x must be sorted ascending for the binary searches; the arrays are kept without copying.
		assert x.length >= 2 && x.length == y.length;
		this.x = x;
		this.y = y;
		this.extrapolate = extrapolate;
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof PiecewiseFunction1d &&
			((PiecewiseFunction1d)obj).extrapolate == extrapolate &&
			Arrays.equals(((PiecewiseFunction1d)obj).x, x) &&
			Arrays.equals(((PiecewiseFunction1d)obj).y, y);
	}
	
	@Override
	public int hashCode() {
		return 0x5324aeef ^ (Arrays.hashCode(x) + Arrays.hashCode(y) + Boolean.hashCode(extrapolate));
	}

	/**
	 * Parses the function from the list of doubles given (must pass in a multiple of 2 values: x0, y0, x1, y1, ...)
	 * @param extrapolate defines how function handles x-values outside of the range of this function
	 * @param vals xy values defining this function
	 * @return the new function
	 */
	public static PiecewiseFunction1d newFunction(boolean extrapolate, double... vals) {
		assert vals.length % 2 == 0;
		double[] x = new double[vals.length / 2];
		double[] y = new double[vals.length / 2];
		
		// Pairs are read in order, e.g. (0,1,10,3) gives x {0,10}, y {1,3}.
		for(int m = 0; m < vals.length;) {
			final int ix = m / 2;
			x[ix] = vals[m++];
			y[ix] = vals[m++];
		}
		return new PiecewiseFunction1d(x, y, extrapolate);
	}
	
	private final double extrapolate(double t, int i0, int i1) {
		final double x0 = x[i0];
		final double y0 = y[i0];
		// Line through points i0 and i1, extended past the ends of x.
		final double m = (y[i1] - y0) / (x[i1] - x0);
		final double b = y0 - m * x0;
		
		return m * t + b;
	}

	@Override
	public double get(double t) {
		int i = Arrays.binarySearch(x, t);
		if(i < 0) {
			// binarySearch returned -(insertion point)-1; this recovers the first index with x
			// greater than t.
			i = (-i) - 1;

			if(i == 0)
				return extrapolate ? extrapolate(t, 0, 1) : y[0];
			else if(i == x.length)
				return extrapolate ? extrapolate(t, x.length - 2, x.length - 1) : y[y.length - 1];
			else
				return KnownFuncs.linInterp(x[i - 1], y[i - 1], x[i], y[i], t);
		}
		else
			return y[i];
	}
	
	
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// Write the X-value array
		JSONArray jx = new JSONArray();
		for(int i = 0; i < x.length; i++) {
			jx.add(x[i]);
		}
		JSONArray jy = new JSONArray();
		for(int i = 0; i < y.length; i++) {
			jy.add(y[i]);
		}
		
		json.put("type", "pw");
		json.put("x", jx);
		json.put("y", jy);
		json.put("extrapolate", extrapolate);
		
		return json;
	}
	
	@Override
	public double getAUC(double from, double to) {
		assert to >= from;
		// Index of the first point strictly after from, or -1 if none.
		final int xStart = getXAfter(from);

		if(xStart == -1) {
			// from is after all points -- return last point if supposed to and whatev
			if(!extrapolate)
				return y[y.length - 1] * (to - from);
			else
				return (get(from) + get(to))/2. * (to - from);
		}
		
		final int xEnd = getXBefore(to);

		if(xEnd == -1) {
			// to is before all points -- return first point if supposed to and whatev
			if(!extrapolate)
				return y[0] * (to - from);
			else
				return (get(from) + get(to))/2. * (to - from);
		}

		// No points lie strictly inside the range, so one trapezoid covers it: x {0,10}, y {0,10},
		// from 2 to 4 gives (2+4)/2*2 = 6.
		if(xStart == xEnd + 1) {
			// From and to are between two contiguous points
			return (get(from) + get(to))/2. * (to - from);
		}

		double auc = 0.;
		
		// Full trapezoids between the inner points xStart to xEnd.
		for(int i = xStart; i <= xEnd - 1; i++) {
			auc += (y[i] + y[i+1])/2.0*(x[i+1] - x[i]);
		}
		// Include the "leftover" spaces on each side

		auc += (get(from) + y[xStart]) / 2. * (x[xStart] - from);
		auc += (y[xEnd] + get(to)) / 2. * (to - x[xEnd]);
		return auc;
	}
	
	/**
	 * Returns -1 when t is at or past the last point.
	 */
	private int getXAfter(double t) {
		int i = Arrays.binarySearch(x, t);
		if(i < 0) {
			i = (-i) - 1;
			
			return (i >= x.length) ? -1 : i;
		}
		else {
			return (i >= x.length - 1) ? -1 : i + 1;
		}
	}
	
	private int getXBefore(double t) {
		int i = Arrays.binarySearch(x, t);
		if(i < 0)
			i = (-i) - 1;
		
		// Index of the last point strictly before t, or -1 when t is at or before x[0].
		return (i == 0) ? -1 : i - 1;
	}
}
