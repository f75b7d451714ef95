/*
 * Links a list of labelled sensors to one flow data source through a DataInquisitor. Each query
 * first refreshes the inquisitor, which reloads the source only when its modification time has
 * moved on, and then samples the given points at time t. The quantity list is fetched on the first
 * index lookup and kept from then on, so later source updates do not change the indexes.
 */
package inferno.io.fdsout;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

public class KbLink implements Serializable {

	private static final long serialVersionUID = 1L;

	private DataInquisitor d_inquisitor;
	private List<SensorInfo> d_sensors;
	private List<DataFinder.Quantity> d_quantities;

	public KbLink(DataInquisitor inquisitor){
		this.d_inquisitor = inquisitor;
		this.d_sensors = new ArrayList<SensorInfo>();
		this.d_quantities = null;
		
		VtkLibLoader.loadReq();
	}
	
	public void addSensor(SensorInfo sensor){
		this.d_sensors.add(sensor);
	}
	
	public List<SensorInfo> getSensors(){
		return Collections.unmodifiableList(this.d_sensors);
	}
	
	/** Index of the quantity among the data source's quantities, -1 if absent */
	public int getQuanityIndex(DataFinder.Quantity quantity) {
		// Quantity does not override equals, so indexOf matches only the very instances the source
		// returned, not equal-looking copies.
		if(d_quantities == null)
			d_quantities = Arrays.asList(this.d_inquisitor.getQuantities());
		return d_quantities.indexOf(quantity);
	}
	/** Flow data at the given points and time, [points][arrays] */
	public double[][] query(double t, List<Point3d> points) {
		// An empty list returns without refreshing the source.
		if(points.isEmpty())
			return new double[0][0];
		
		try {
			this.d_inquisitor.update();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		// t is narrowed to float because probeInterp binary-searches the source's Float times.
		return this.d_inquisitor.probeInterp((float)t, points);
	}

	/**
	 * @return Last time covered by data
	 */
	public double getEndTime() {
		// getTimeRange gives {0, 0} when fewer than two times are stored, so the end time is then
		// 0.
		return this.d_inquisitor.getTimeRange()[1];
	}

	@Override
	public String toString(){
		return String.format(
				"KbLink[d_inquisitor=%s,d_sensors=%s]",
				this.d_inquisitor, Arrays.asList(this.d_sensors));
	}
	
	public static class SensorInfo implements Serializable {
		
		private static final long serialVersionUID = 1L;

		public SensorInfo(DataFinder.Quantity quantity, String label){
			this.quantity = quantity;
			this.label = label;
		}
		
		public final DataFinder.Quantity quantity;
		public final String label;
		
		@Override
		public String toString(){
			return String.format(
					"SensorInfo[quantity=%s,label=%s]",
					quantity, label);
		}

	}

}
