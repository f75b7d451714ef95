// Stands in for the VTK 6.3 Java wrapping (vtk.jar and its native libraries), written from this project's callers.
package vtk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Samples the point data of the source (a grid or the grids of a multi-piece data set) at the
 * points of the input. The output holds one array per source array name, interpolated
 * trilinearly in the first piece containing each point, then a "vtkValidPointMask" char array
 * (1 where a piece contained the point). Arrays found only in some pieces are kept when partial
 * arrays are passed.
 */
public class vtkCompositeDataProbeFilter {
	private vtkDataObject d_source;
	private vtkDataSet d_input;
	private boolean d_passPartialArrays;
	private vtkUnstructuredGrid d_output;

	public void SetSourceData(vtkDataObject source) {
		d_source = source;
	}

	public void SetInputData(vtkDataObject input) {
		d_input = (vtkDataSet) input;
	}

	public void SetPassPartialArrays(boolean pass) {
		d_passPartialArrays = pass;
	}

	/**
	 * Only rectilinear-grid pieces are probed here; VTK probes a source of any data-set type.
	 */
	public void Update() {
		List<vtkRectilinearGrid> grids = new ArrayList<>();
		if (d_source instanceof vtkMultiPieceDataSet) {
			vtkMultiPieceDataSet mp = (vtkMultiPieceDataSet) d_source;
			for (int i = 0; i < mp.GetNumberOfPieces(); i++) {
				if (mp.GetPiece(i) instanceof vtkRectilinearGrid) grids.add((vtkRectilinearGrid) mp.GetPiece(i));
			}
		}
		else if (d_source instanceof vtkRectilinearGrid) {
			grids.add((vtkRectilinearGrid) d_source);
		}

		// array names in order of first appearance, with the number of pieces holding each
		Map<String, Integer> names = new LinkedHashMap<>();
		for (vtkRectilinearGrid g : grids) {
			vtkPointData pd = g.GetPointData();
			for (int a = 0; a < pd.GetNumberOfArrays(); a++) names.merge(pd.GetArray(a).GetName(), 1, Integer::sum);
		}
		if (!d_passPartialArrays) names.values().removeIf(count -> count < grids.size());

		int n = d_input.GetNumberOfPoints();
		Map<String, float[]> values = new LinkedHashMap<>();
		for (String name : names.keySet()) values.put(name, new float[n]);
		char[] valid = new char[n];

		int[] lower = new int[3];
		for (int i = 0; i < n; i++) {
			double[] p = d_input.GetPoint(i);
			for (vtkRectilinearGrid g : grids) {
				double[] frac = g.locate(p, lower);
				if (frac == null) continue;
				valid[i] = 1;
				vtkPointData pd = g.GetPointData();
				for (int a = 0; a < pd.GetNumberOfArrays(); a++) {
					float[] out = values.get(pd.GetArray(a).GetName());
					if (out != null) out[i] = (float) g.interpolate(pd.GetArray(a), lower, frac);
				}
				break;
			}
		}

		// The output is always an unstructured grid, with the input's points only when the input
		// is one; VTK keeps the input's own type and structure.
		vtkUnstructuredGrid output = new vtkUnstructuredGrid();
		vtkPoints pts = new vtkPoints();
		if (d_input instanceof vtkUnstructuredGrid) pts = ((vtkUnstructuredGrid) d_input).GetPoints();
		output.SetPoints(pts);
		for (Map.Entry<String, float[]> e : values.entrySet()) {
			// Each result is a float array of first components; VTK keeps each source array's type
			// and all its components.
			vtkFloatArray arr = new vtkFloatArray();
			arr.SetName(e.getKey());
			arr.SetJavaArray(e.getValue());
			output.GetPointData().AddArray(arr);
		}
		vtkCharArray mask = new vtkCharArray();
		mask.SetName("vtkValidPointMask");
		mask.SetJavaArray(valid);
		output.GetPointData().AddArray(mask);
		d_output = output;
	}

	public vtkDataSet GetOutput() {
		return d_output;
	}
}
