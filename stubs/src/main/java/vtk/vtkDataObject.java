// Stands in for the VTK 6.3 Java wrapping (vtk.jar and its native libraries), written from this project's callers.
package vtk;

/**
 * Base of the data objects.
 */
public class vtkDataObject {
	public vtkDataObject() {
	}
}
