package inferno.io.fdsout;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import vtk.vtkCharArray;
import vtk.vtkCompositeDataProbeFilter;
import vtk.vtkDataArray;
import vtk.vtkDataObject;
import vtk.vtkDataSet;
import vtk.vtkFloatArray;
import vtk.vtkPointData;
import vtk.vtkPoints;
import vtk.vtkUnstructuredGrid;

/**
 * Mediates query for interpolated moments from multiple model format versions.
 */
public class DataInquisitor implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Soft references let cached data sets be reclaimed under memory pressure; entries are rebuilt
	 * on demand.
	 */
	private transient Map<Integer, SoftReference<vtkDataObject>> d_memoGetVtkDataAt;

	private DataFinder d_source;
	private long d_lastUpdate;

	public DataInquisitor(DataFinder source){
		this.d_memoGetVtkDataAt = new HashMap<Integer, SoftReference<vtkDataObject>>();
		this.d_source = source;
		// Ensures the first update() always reloads the source.
		this.d_lastUpdate = Long.MIN_VALUE;
	}
	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		stream.defaultReadObject();

		// the transient cache is not serialized, recreate it
		this.d_memoGetVtkDataAt = new HashMap<Integer, SoftReference<vtkDataObject>>();
	}

	@Override
	public String toString(){
		return String.format(
				"DataInquisitor[d_source=%s,d_lastUpdate=%s]",
				d_source.getClass().getSimpleName(),
				d_lastUpdate);
	}

	/**
	 * @return First and last time covered by data, {0, 0} if fewer than two times
	 */
	public double[] getTimeRange(){
		Float[] times = this.d_source.getTimes();
		if(times.length < 2){
			return new double[] {0.0, 0.0};
		}
		return new double[] {times[0], times[times.length-1]};
	}

	/**
	 * @return Measured quantities
	 */
	public DataFinder.Quantity[] getQuantities(){
		try {
			this.update();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return this.d_source.getQuantities();
	}

	public void update() throws IOException{
		// Reloads only when the source reports a newer modification time; the cache is not cleared
		// on reload.
		if(this.d_lastUpdate < this.d_source.getLastModified()){
			this.d_source.update();
			this.d_lastUpdate = this.d_source.getLastModified();
		}
	}

	/**
	 * Reads flow data at the given points, interpolating linearly between the nearest stored
	 * times. Times outside the stored range are clamped to the first or last time.
	 * 
	 * @param t
	 *            time
	 *            
	 * @param pts
	 *            List of points at which flow should be gotten, in correct order.
	 */
	public double[][] probeInterp(float t, List<Point3d> pts) {
		Float[] times = this.d_source.getTimes();
		if(times.length == 0){
			return new double[0][];
		}
		
		// binary search for key t
		int pos = Arrays.binarySearch(times, t);
		if(0 <= pos){
			return probeDirect(pos, pts);

		// if no exact match, interpolate between neighbours
		} else {
			
			// "insert this key in place to preserve order"
			int insertAt = -(pos + 1);
			
			// t lies before the first or after the last time
			if(insertAt == 0){
				return probeDirect(0, pts);
			} else if (insertAt == times.length){
				return probeDirect(insertAt-1, pts);
			}
			
			// linear interpolation between neighbours
			double dt = times[insertAt] - times[insertAt-1];
			// Weight of the later time, e.g. times 10 and 20 with t=12.5 give f0=0.25 and f1=0.75.
			double f0 = (t-times[insertAt-1]) / dt;
			double f1 = 1.0 - f0;

			double[][] v0 = probeDirect(insertAt-1, pts);
			double[][] v1 = probeDirect(insertAt, pts);
			// Column count comes from the first point's result, so every point is assumed to
			// return the same arrays.
			double[][] v = new double[pts.size()][v0[0].length];
			
			for(int j =0; j < pts.size(); j++){
				for(int i=0; i < v[j].length; i++){
					v[j][i] = f1 * v0[j][i] + f0 * v1[j][i];
				}
			}

			return v;
		}
	}

	private vtkDataObject memoGetVtkDataAt(int tPos){
		// get data
		if(d_memoGetVtkDataAt.containsKey(tPos)){
			SoftReference<vtkDataObject> ref = d_memoGetVtkDataAt.get(tPos);
			vtkDataObject obj = ref.get();
			// A cleared reference falls through and reloads the data.
			if(obj != null)
				return obj;
		}
		
		vtkDataObject plt3dData = this.d_source.getVtkDataAt(tPos);
		SoftReference<vtkDataObject> ref = new SoftReference<vtkDataObject>(plt3dData);
		d_memoGetVtkDataAt.put(tPos, ref);
		return plt3dData;
	}

	/**
	 * Reads flow data at the given points at a stored time index, return in order.
	 * 
	 * @param tPos
	 *            index of the stored time
	 * 
	 * @param pts
	 *            List of points at which flow should be gotten, in correct order.
	 * 
	 * @return [pts][arrays]
	 */
	public double[][] probeDirect(final int tPos, final List<Point3d> pts) {
		return probeDirectVTK(tPos, pts);
	}
	private static double[] convertFloatsToDoubles(float[] input)
	{
	    if (input == null)
	    {
	        return null;
	    }
	    double[] output = new double[input.length];
	    for (int i = 0; i < input.length; i++)
	    {
	        output[i] = input[i];
	    }
	    return output;
	}
	public double[][] probeDirectVTK(final int tPos, final List<Point3d> ptsJava) {
		final vtkDataObject plt3dData = memoGetVtkDataAt(tPos); 
		
		// set up point grid for probe input
		vtkPoints pts = new vtkPoints();
		
		// Points are flattened as x,y,z triples in list order, so output rows match input order.
		float[] ptsJavaArr = new float[ptsJava.size()*3];
		int ix = 0;
		for(Point3d p : ptsJava){
			ptsJavaArr[ix++] = (float) p.x;
			ptsJavaArr[ix++] = (float) p.y;
			ptsJavaArr[ix++] = (float) p.z;
		}

		vtkFloatArray vtkArray = new vtkFloatArray();
		vtkArray.SetNumberOfComponents(3);
		vtkArray.SetJavaArray(ptsJavaArr);
		
		pts.SetData(vtkArray);
		vtkUnstructuredGrid ptsGrid = new vtkUnstructuredGrid();
		ptsGrid.SetPoints(pts);
			
		// sample
		vtkCompositeDataProbeFilter probe = new vtkCompositeDataProbeFilter();
		probe.SetSourceData(plt3dData);
		probe.SetInputData(ptsGrid);
		// Keeps arrays present on only some mesh pieces instead of dropping them.
		probe.SetPassPartialArrays(true);	
		probe.Update();
		
		// extract result
		return dataSetToArray(probe.GetOutput());
	}
	private double[][] dataSetToArray(vtkDataSet ds){
		int n = ds.GetNumberOfPoints();
		
		// point data -> info for each point
		vtkPointData pd = ds.GetPointData();
		int numArrays = pd.GetNumberOfArrays();
		
		// rows: points, columns: arrays
		double[][] values = new double[ds.GetNumberOfPoints()][numArrays];
		
		for(int ai = 0; ai < numArrays; ai++){
			vtkDataArray array = pd.GetArray(ai);
			if(array instanceof vtkFloatArray){
				float[] arr = ((vtkFloatArray) array).GetJavaArray();
				for(int i = 0; i < n; i++){
					// Assumes one component per array; only the first n values are read.
					values[i][ai] = (double) arr[i];
				}	
			} else if(array instanceof vtkCharArray){
				char[] arr = ((vtkCharArray) array).GetJavaArray();
				for(int i = 0; i < n; i++){
					values[i][ai] = (double) arr[i];
				}
			} else {
				for(int i = 0; i < n; i++){
					values[i][ai] = array.GetTuple1(i);
				}	
			}
		}
		return values;
	}
}
