// Stands in for the VTK 6.3 Java wrapping (vtk.jar and its native libraries), written from this project's callers.
package vtk;

/**
 * Point coordinates, held as a 3-component array.
 */
public class vtkPoints {
	private vtkDataArray d_data;

	public void SetData(vtkDataArray data) {
		d_data = data;
	}

	public int GetNumberOfPoints() {
		return d_data == null ? 0 : d_data.GetNumberOfTuples();
	}

	/** Coordinates of point i. */
	public double[] GetPoint(int i) {
		return new double[] {d_data.GetComponent(i, 0), d_data.GetComponent(i, 1), d_data.GetComponent(i, 2)};
	}
}
