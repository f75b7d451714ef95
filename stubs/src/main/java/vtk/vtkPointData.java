// Stands in for the VTK 6.3 Java wrapping (vtk.jar and its native libraries), written from this project's callers.
package vtk;

import java.util.ArrayList;
import java.util.List;

/**
 * The arrays of values given at the points of a data set.
 */
public class vtkPointData {
	private final List<vtkDataArray> d_arrays = new ArrayList<>();

	public int AddArray(vtkDataArray array) {
		// Same-named arrays are all kept; VTK replaces the old one.
		d_arrays.add(array);
		return d_arrays.size() - 1;
	}

	public int GetNumberOfArrays() {
		return d_arrays.size();
	}

	public vtkDataArray GetArray(int ix) {
		return d_arrays.get(ix);
	}
}
