// Stands in for the VTK 6.3 Java wrapping (vtk.jar and its native libraries), written from this project's callers.
package vtk;

public class vtkFloatArray extends vtkDataArray {
	private float[] d_values = new float[0];

	/**
	 * Keeps this array itself; VTK copies it.
	 */
	public void SetJavaArray(float[] values) {
		d_values = values;
	}

	public float[] GetJavaArray() {
		return d_values;
	}

	@Override
	protected int size() {
		return d_values.length;
	}

	@Override
	protected double value(int ix) {
		return d_values[ix];
	}
}
