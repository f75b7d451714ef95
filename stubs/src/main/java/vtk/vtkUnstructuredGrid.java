// Stands in for the VTK 6.3 Java wrapping (vtk.jar and its native libraries), written from this project's callers.
package vtk;

/**
 * A set of free points (no cells are used here).
 */
public class vtkUnstructuredGrid extends vtkDataSet {
	private vtkPoints d_points = new vtkPoints();

	public void SetPoints(vtkPoints points) {
		d_points = points;
	}

	public vtkPoints GetPoints() {
		return d_points;
	}

	@Override
	public int GetNumberOfPoints() {
		return d_points.GetNumberOfPoints();
	}

	@Override
	public double[] GetPoint(int i) {
		return d_points.GetPoint(i);
	}
}
