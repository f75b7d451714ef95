package inferno.io.fdsout;

import java.io.IOException;
import java.io.Serializable;

import vtk.vtkDataObject;

/**
 * Interface to data store, think a file format
 */
public interface DataFinder {
	
	/**
	 * Reloads the data source's description; callers compare getLastModified against their last
	 * update to decide when to call this again.
	 */
	public void update() throws IOException;

	/**
	 * @return The (millisecond) last modified datestamp for the source of data.
	 * 
	 * If the data was last modified 1234.567 seconds after an epoch, then this function should
	 * return 1234567.
	 * 
	 * For multipart data, this function should return the most recent modification date/time.
	 */
	public long getLastModified();

	/**
	 * @return Measured quantities.
	 */
	public Quantity[] getQuantities();

	/**
	 * @return List of the times at which data was measured, ascending order.
	 */
	public Float[] getTimes();

	/**
	 * Index refers to the position within getTimes(), not a time value.
	 */
	public vtkDataObject getVtkDataAt(int timeIndex);
	
	public String getSourceFile();

	/**
	 * Equality is identity, so lookups such as indexOf only match the same instance handed out by
	 * getQuantities.
	 */
	static class Quantity implements Serializable {
		private static final long serialVersionUID = 1L;
		
		/** Name used by the data source */
		public final String fdsName;
		
		/** Name meant to be read by people */
		public final String friendlyName;
		
		/** Unit of data e.g. C, m/s */
		public final String unit;

		public Quantity(String fdsName, String friendlyName, String unit) {
			this.fdsName = fdsName;
			this.friendlyName = friendlyName;
			this.unit = unit;
		}
		
		@Override
		public String toString() {
			return String.format(
					"DataFinder.Quantity[name=%s,fdsName=%s,unit=%s]",
					this.friendlyName,
					this.fdsName,
					this.unit);
		}
	}
}
