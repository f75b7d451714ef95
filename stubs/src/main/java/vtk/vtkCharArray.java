// Stands in for the VTK 6.3 Java wrapping (vtk.jar and its native libraries), written from this project's callers.
package vtk;

public class vtkCharArray extends vtkDataArray {
	private char[] d_values = new char[0];

	/**
	 * Keeps this array itself; VTK copies it.
	 */
	public void SetJavaArray(char[] values) {
		d_values = values;
	}

	public char[] GetJavaArray() {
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
