// Stands in for the VTK 6.3 Java wrapping (vtk.jar and its native libraries), written from this project's callers.
package vtk;

/**
 * A data object made of several pieces (here one grid a mesh).
 */
public class vtkMultiPieceDataSet extends vtkDataObject {
	private vtkDataObject[] d_pieces = new vtkDataObject[0];

	public void SetNumberOfPieces(int n) {
		d_pieces = java.util.Arrays.copyOf(d_pieces, n);
	}

	public int GetNumberOfPieces() {
		return d_pieces.length;
	}

	public void SetPiece(int ix, vtkDataObject piece) {
		// An index past the count throws; VTK grows the count.
		d_pieces[ix] = piece;
	}

	public vtkDataObject GetPiece(int ix) {
		return d_pieces[ix];
	}
}
