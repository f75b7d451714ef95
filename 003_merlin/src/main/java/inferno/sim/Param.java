package inferno.sim;

import common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melvotra.geometry.Util;

public class Param implements Serializable {

	static final long serialVersionUID = 1L;
	
	public double max_time = 0;//maximum sim time (s)
	public boolean show_vis = false;//on for debugging
	 @IOFile @OutputFile public String out_occ_time_history = "vis.pfd";//occupant time history output file
	 @IOFile @OutputFile public String out_geom_time_history = "geomvis.pfg";//nodes/time history output file
	 @IOFile @OutputFile public String out_summary = "summary.txt";//summary output file
	 @IOFile @OutputFile public String out_summary_json = "summary.json";//summary output (json) file
	 @IOFile @OutputFile public String out_report = "report.pdf";//report pdf output file
	 @IOFile @OutputFile public String out_performance = "performance.txt";//performance output file
	 @IOFile @OutputFile public String out_room_usage = "rooms.csv";
	 @IOFile @OutputFile public String out_door_usage = "doors.csv";
	 @IOFile @OutputFile public String out_occ_cumulative = "occupants.csv";
	 @IOFile @OutputFile public String out_occ_detailed = "occupants_detailed.csv";
	 @IOFile @OutputFile public String out_occ_individual = "occupant_{id}.csv";
	 @IOFile @OutputFile public String out_sd_transient = "sd_transient.csv";
	 @IOFile @OutputFile public String out_sd_accumulated = "sd_accumulated.csv";
	 @IOFile @OutputFile public String out_group_info = "groups.csv";
	 @IOFile @OutputFile public String out_occ_params = "occupant_params.csv";
	 @IOFile @OutputFile public String out_clear_times = "clear.csv";
	 @IOFile @OutputFile public String out_snapshot_base = "snapshot";
	 @IOFile @OutputFile public String out_results = "results.pfr";
	 @IOFile public String imported_geom = "importedgeom.geom";
	 @IOFile public String views = "views.json";
	 @IOFile public String input = "input.txt";
	 public String dir;
	 
	

	public double dt_init = 0.025;//initial time step (max time step for adaptive timestepping, full timestep for constant timestep)
	public double dt_vis = 0.25;//time step for visualizing peregrine time history output
	public double dt_wall_meta = 0.5;//throttles updating meta nodes
	public double dt_csv_data = 5;//period to update CSV tables
	public double dt_snapshot = 2*60;
	public transient PrintStream out = System.out;
	public transient PrintStream err = System.err;
	public transient InputStream in = System.in;
	
	public int slower = 0;//makes simulation run that factor times slower per time step, to allow time to refresh the visualizations
	public boolean handle_collisions = false;//use simple geometric handling of occupant collisions
	public boolean force_separation = false;
	public boolean reactive_steering = true;//have occupants do reactive steering
	public boolean inertia = true;//should inertia slow down occupant changes of speed and direction?
	public boolean vel_from_density = true;//is an occupant's velocity a function of the density of occupants around it?
	public double specific_flowrate_max = 1.32;//specific flowrate max (mean)
	public boolean door_flow_from_density = true;//flow through a node is a function of the density of occupants in it
	public double door_flow_density_min = 1.9;//lowest extreme density - at this point, node flow is reduced
	public double door_flow_density_max = 3;//highest extreme density - at this point, node flow is 0
	@Deprecated public boolean print_performance = false;//print runtime performance stats after run
	public double density_max = 3.55;//occupants cannot enter a space above this density
	public double max_trim_error = Util.inchesToMeters(1);//how far from the initial path desination an occupant can be to continue to target, m
	public double elevator_call_distance = 0.5;//how far from elevator door an occupant can be to call it to their level, m
	public double min_repath_dt = 1.0;//in seconds, minimum time between repaths
	public double max_repath_dt = 4.0;//in seconds, maximum time between repaths
	public double local_tail_tol_frac = 0.1;//local speed is computed with occupants offset this far apart in the path
	public double local_speed_avg_time = 2.0;//local speed is averaged for this many seconds, under simplifying assumptions
	public double door_queue_update_interval = 0.1;//path selection updates this frequently
	public double max_pathspeed_history = 5;//path speed may include how long it takes this long to get to the door
	public double pathspeed_history_freq = 4;//pathspeed should be updated this many times per second & will be an average of these values
	public double door_flowrate_f0 = 0.05;//filter frequency (in Hz) for computing door flow rates for the furthest door from a door
	public double door_flowrate_Q = 0.5;//filter quality factor for computing door flow rates for the furthest door from a door
	public boolean realtime = false;
	public double boundary_layer = 0.15;//if enabled, walls will be offset by this much from their true location, m (occupant half-width and some padding)
	public boolean shutdown_empty = true;//if true, the simulation will shutdown once all occupants exit or die
	public double low_speed_threshold = .25;//graphing limit for low speed, m/s
	public boolean occ_csv_file_as_one = false;//Enable/disable the saving of data from each occupant as one CSV file
	public boolean write_occ_params_file = true;
	public boolean social_distance_csv_output = false;
	public double social_distance_value = 2.0;
	public boolean measurement_region_seekspeed = false;// seek speed instead of flow direction in the measurement region
	public boolean smvDataEnable = false;// SMV data enable
	public boolean smvSmokeSlowEnable = false;// SMV smokeview slow enable
	public String  smvDataFilePath = null;// SMV data file path
	public long    smvDataLastModified = 0;// SMV data file last modified
	public double  smvHypoxiaLimit = 0.195;// SMV default Hypoxia Limit;
	public double min_flowrate_factor = 0.1;// minimum flowrate factor

/**
 * Builds all the exported file names and locations from the input file name
 * and the folder they are written to.
 * @param aInputFile - The input file
 * @param aFolderPath - The folder path where the output files are located
 */
	public Param(String aInputFile, String aFolderPath)
	{
		// replaceAll takes a regular expression, so the dot matches any character and every match
		// in the name is removed, not only a trailing ".txt" extension.
		String rootFn = aInputFile.replaceAll(".txt", "");
		// From here on, input holds the root name without the extension rather than the file name
		// that was passed in.
		input = rootFn;
		dir = aFolderPath;
		//set some custom filenames based on input file
		File dirf = new File(aFolderPath);
		//Time History output file name and location, set for visualization 
		out_occ_time_history = FileUtil.getOccHistFn(dirf, rootFn).getPath();
		//Geometry Time History output file and location, set for visualization 
		out_geom_time_history = FileUtil.getGeomHistFn(dirf, rootFn).getPath();
		//summary output file name and location
		out_summary = FileUtil.getSummaryFn(dirf, rootFn).getPath();
		//summary output (json) file name and location
		out_summary_json = FileUtil.getSummaryJsonFn(dirf, rootFn).getPath();
		//report pdf output file name and location, only when the "rout" system property is set
		if(System.getProperty("rout") != null) {
			// Unless the "rout" system property is set, out_report keeps its bare default name and
			// is not placed in aFolderPath.
			out_report = FileUtil.getReportFn(dirf, rootFn).getPath();
		}
		//performance output file name and location
		out_performance = FileUtil.getPerformanceFn(dirf, rootFn).getPath();
		//Rooms/Nodes output file name and location
		out_room_usage = FileUtil.getNodesFn(dirf, rootFn).getPath();
		//Doors output file name and location
		out_door_usage = FileUtil.getDoorsFn(dirf, rootFn).getPath();
		//Occupants output file name and location
		out_occ_cumulative = FileUtil.getOccsFn(dirf, rootFn).getPath();
		//Detailed Occupants output file name and location
		out_occ_detailed = FileUtil.getOccsDetailedFn(dirf, rootFn).getPath();
		//Occupant Params output file and location
		out_occ_params = FileUtil.getOccParamsFn(dirf, rootFn).getPath();
		//Individual Occupants output file name and location, {id} will be replaced by the occupant ID
		out_occ_individual = FileUtil.getOccFn(dirf, rootFn).getPath();
		//Snapshot Sequence output file base and location
		out_snapshot_base = FileUtil.getSnapshotBase(dirf, rootFn).getPath();
		//Result output file name and location
		out_results = FileUtil.getResultsFn(dirf, rootFn).getPath();
		
		//Social Distance Transient output
		out_sd_transient = FileUtil.getSuffixFn(dirf, rootFn, "_sd_transient.csv").getPath();
		//Social Distance Accumulated output
		out_sd_accumulated = FileUtil.getSuffixFn(dirf, rootFn, "_sd_accumulated.csv").getPath();
		// Fields not assigned in this constructor, such as out_clear_times, imported_geom and
		// views, keep their default relative names.
		out_group_info = FileUtil.getSuffixFn(dirf, rootFn, "_groups.csv").getPath();
	}

	/**
	 * method for custom deserialization of our parameters.
	 */
	private void readObject(ObjectInputStream ois) throws java.io.IOException, ClassNotFoundException
	{
		//restore the serialized fields, then reset the transient streams
		ois.defaultReadObject();
		// The streams are transient and therefore come back null after deserialization, so they
		// are restored to the process standard streams.
		out = System.out;
		err = System.err;
		in = System.in;
	}

	public void set(String key, String val) {
		set(key,val,null);
	}

	/**
	 * Assigns a public field by name through reflection. Any failure, including an unknown key or
	 * an unparsable value, is printed and then rethrown as a RuntimeException.
	 */
	public void set(String key, String val, String absolutePath) {
		//special cases
		if(key.equalsIgnoreCase("out_time_history"))
			key = "out_occ_time_history";
		
		//generic case
		try {
			// getField only finds public fields, so private or protected members cannot be set
			// from an input key.
			Field f = getClass().getField(key);
			Class<?> c = f.getType();
			// A boolean value must be an integer, where any nonzero number means true, so text
			// such as "true" fails to parse.
			if(c.getSimpleName().equals("double"))
				f.set(this,Double.parseDouble(val));
			else if(c.getSimpleName().equals("int"))
				f.set(this,Integer.parseInt(val));
			else if(c.getSimpleName().equals("boolean"))
				f.set(this,Integer.parseInt(val) != 0);
			else if(c.getSimpleName().equals("long"))
				f.set(this,Long.parseLong(val));
			else if(c.getSimpleName().equals("String")){
				// Only String fields marked with IOFile are resolved against absolutePath. With a
				// null absolutePath, on an unmarked field or for an absolute path, the value is
				// stored as given.
				if(absolutePath != null && f.isAnnotationPresent(IOFile.class) && !new File(val).isAbsolute()){
					//resolve a relative path against the given absolute path
					val = new File(absolutePath,val).getAbsolutePath();
				}
				f.set(this,val);
			}
			else
				throw new Exception("Error setting param " + key);
		} catch(Exception e) {
			e.printStackTrace();
			// The caller receives only the message, with the "[0985]" prefix; the full stack trace
			// is printed here first.
			throw new RuntimeException("[0985] "+e.getMessage());
		}
	}
	
	/**
	 * Returns the public field's value, boxed for primitives. For an unknown or inaccessible key
	 * it logs the error and returns null instead of throwing.
	 */
	public Object get(String key) {
		try {
			return getClass().getField(key).get(this);
		} catch(Exception e) {
			System.err.println("[0986] "+e.getMessage());
			return null;
		}
	}

	/**
	 * Returns an array of File containing all of the 'Output fields' values.
	 * This is a good method to get a list of all the Output files that may
	 * eventually have been created.
	 * @return the files named by the non-null output fields
	 */
	public File[] getOuputFiles()
	{
		// Only fields marked with OutputFile are included, so inputs such as input and views are
		// left out even though they carry IOFile.
		List<File> files = new ArrayList<File>();
		for(Field field : this.getClass().getFields())
		{
			if(field.isAnnotationPresent(OutputFile.class))
			{
				try {
					Object val = field.get(this);
					// Null names are skipped. A field that cannot be read is printed and skipped,
					// and the loop continues.
					if(val != null)
					{
						files.add(new File((String)val));
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The listed files are the configured names; nothing here checks whether each file exists.
		return files.toArray(new File[files.size()]);
	}

	/**
	 * An aid for debugging, this helper
	 * method simply puts the Params name and value within a
	 * string builder, one per line.
	 */
	@Override
	public String toString() 
	{
		// A HashMap is used, so the printed lines come out in no defined order; each line has the
		// form "name=value".
		Map<String,Object> fieldMap = new HashMap<String,Object>();

		//get access to the class 'Field' objects
		Field[] fields = this.getClass().getFields();
		//iterate the field objects putting the name and value
		//of the Params field being accessed into the map
		for(Field fd : fields)
		{
			String name  = fd.getName();
			fd.setAccessible(true);
			try 
			{
				//we are not interested in printing 'transient' attributes
				boolean tran = Modifier.isTransient(fd.getModifiers());
				// Transient fields are skipped, which keeps the three stream fields out of the
				// printout.
				if(tran != true)
				{
					Object obj = fd.get(this);
					fieldMap.put(name, obj);
				}
			} 
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
			} 
			catch (IllegalAccessException e) 
			{
				e.printStackTrace();
			}
		}

		//next, iterate the map and write the key value pair,
		//to the string builder
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, Object> entry : fieldMap.entrySet())
		{
			sb.append(entry.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Both annotations need runtime retention because set and getOuputFiles read them through
	 * reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface OutputFile {}
	@Retention(RetentionPolicy.RUNTIME)
	public @interface IOFile {}
}
