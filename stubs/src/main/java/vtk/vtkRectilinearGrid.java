// Stands in for the VTK 6.3 Java wrapping (vtk.jar and its native libraries), written from this project's callers.
package vtk;

/**
 * A grid whose points lie on the given x, y and z coordinates; point i, j, k has index
 * i + nx*(j + ny*k).
 */
public class vtkRectilinearGrid extends vtkDataSet {
	private final int[] d_dims = new int[3];
	private final vtkDataArray[] d_coords = new vtkDataArray[3];

	public void SetDimensions(int nx, int ny, int nz) {
		d_dims[0] = nx;
		d_dims[1] = ny;
		d_dims[2] = nz;
	}

	public void SetXCoordinates(vtkDataArray xs) {
		d_coords[0] = xs;
	}

	public void SetYCoordinates(vtkDataArray ys) {
		d_coords[1] = ys;
	}

	public void SetZCoordinates(vtkDataArray zs) {
		d_coords[2] = zs;
	}

	@Override
	public int GetNumberOfPoints() {
		return d_dims[0] * d_dims[1] * d_dims[2];
	}

	@Override
	public double[] GetPoint(int ix) {
		int i = ix % d_dims[0];
		int j = (ix / d_dims[0]) % d_dims[1];
		int k = ix / (d_dims[0] * d_dims[1]);
		return new double[] {d_coords[0].GetTuple1(i), d_coords[1].GetTuple1(j), d_coords[2].GetTuple1(k)};
	}

	/**
	 * Locates p in the grid: for each axis the lower point index and the fraction towards the
	 * next one. Returns null when p lies outside the grid.
	 */
	double[] locate(double[] p, int[] lower) {
		double[] frac = new double[3];
		for (int a = 0; a < 3; a++) {
			vtkDataArray c = d_coords[a];
			int n = d_dims[a];
			double lo = c.GetTuple1(0), hi = c.GetTuple1(n - 1);
			if (p[a] < lo || p[a] > hi) return null;
			if (n == 1) {
				lower[a] = 0;
				frac[a] = 0;
				continue;
			}
			int l = 0, h = n - 1;
			while (h - l > 1) {
				int m = (l + h) >>> 1;
				if (c.GetTuple1(m) <= p[a]) l = m; else h = m;
			}
			double c0 = c.GetTuple1(l), c1 = c.GetTuple1(h);
			lower[a] = l;
			frac[a] = c1 > c0 ? (p[a] - c0) / (c1 - c0) : 0;
		}
		return frac;
	}

	/** Trilinear interpolation of the first component of the array at the located position. */
	double interpolate(vtkDataArray array, int[] lower, double[] frac) {
		double sum = 0;
		for (int corner = 0; corner < 8; corner++) {
			double w = 1;
			int[] ix = new int[3];
			for (int a = 0; a < 3; a++) {
				int up = (corner >> a) & 1;
				ix[a] = Math.min(lower[a] + up, d_dims[a] - 1);
				w *= up == 1 ? frac[a] : 1 - frac[a];
			}
			if (w == 0) continue;
			sum += w * array.GetTuple1(ix[0] + d_dims[0] * (ix[1] + d_dims[1] * ix[2]));
		}
		return sum;
	}
}
