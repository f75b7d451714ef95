// Stands in for the VTK 6.3 Java wrapping (vtk.jar and its native libraries), written from this project's callers.
package vtk;

/**
 * A named array of tuples.
 */
public class vtkDataArray {
	private String d_name;
	private int d_numComponents = 1;

	public void SetName(String name) {
		d_name = name;
	}

	public String GetName() {
		return d_name;
	}

	public void SetNumberOfComponents(int n) {
		d_numComponents = n;
	}

	/** Number of values (all components) held; the plain array holds none. */
	protected int size() {
		return 0;
	}

	protected double value(int ix) {
		throw new IndexOutOfBoundsException(Integer.toString(ix));
	}

	public int GetNumberOfTuples() {
		return size() / d_numComponents;
	}

	/** First component of tuple i. */
	public double GetTuple1(int i) {
		// VTK rejects this unless the array has one component.
		return value(i * d_numComponents);
	}

	public double GetComponent(int i, int component) {
		return value(i * d_numComponents + component);
	}
}
