// Stands in for the VTK 6.3 Java wrapping (vtk.jar and its native libraries), written from this project's callers.
package vtk;

/**
 * A data set: points with point data (none in the plain one).
 */
public class vtkDataSet extends vtkDataObject {
	private final vtkPointData d_pointData = new vtkPointData();

	/** The plain data set has no points. */
	public int GetNumberOfPoints() {
		return 0;
	}

	public double[] GetPoint(int i) {
		throw new IndexOutOfBoundsException(Integer.toString(i));
	}

	public vtkPointData GetPointData() {
		return d_pointData;
	}
}
