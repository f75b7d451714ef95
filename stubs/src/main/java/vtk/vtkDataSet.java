// Stands in for the VTK 6.3 Java wrapping (vtk.jar and its native libraries), written from this project's callers.
package vtk;

/**
 * A data set: points with point data.
 */
public abstract class vtkDataSet extends vtkDataObject {
	private final vtkPointData d_pointData = new vtkPointData();

	public abstract int GetNumberOfPoints();

	public abstract double[] GetPoint(int i);

	public vtkPointData GetPointData() {
		return d_pointData;
	}
}
