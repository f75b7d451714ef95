package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.geom.VorDensityField;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.LinkedIdentityHashSet;

/** Writes density, velocity and count data for the measurement regions of the simulation to a CSV file. */
public class MeasurementRegionWriter implements Serializable, Closeable {
	static final long serialVersionUID = 1L;

	/**
	 * Minimum field width recorded for each header column; a quoted label longer than this sets
	 * the width instead.
	 */
	private static final int MIN_LEN_HEADER = 8;
	
	public enum Header {
		//<name>, <desc>, <unit>

		TIME(
				/* name */		WriterIntl.intl("Time"),
				/* desc */		WriterIntl.intl("Time"),
				/* units */		WriterIntl.intl("s")),
				
		/**
		 * Per-region headers have a null name, so writeHeader uses the region name for these
		 * columns and gives TIME a column of its own.
		 */
		DENSITY(
				/* name */		null,
				/* desc */		WriterIntl.intl("Density"),
				/* units */		WriterIntl.intl("pers/m2")),
				
		VELOCITY(
				/* name */		null,
				/* desc */		WriterIntl.intl("Velocity"),
				/* units */		WriterIntl.intl("m/s")),
				
		SEEKVEL(
				/* name */		null,
				/* desc */		WriterIntl.intl("SeekVelocity"),
				/* units */		WriterIntl.intl("m/s")),
				
		COUNT(
				/* name */		null,
				/* desc */		WriterIntl.intl("Count"),
				/* units */		WriterIntl.intl("pers"));
		
		public final WriterIntl.ColHeader name, desc, unit;
		Header(WriterIntl.ColHeader name, WriterIntl.ColHeader desc, WriterIntl.ColHeader unit) {
			this.name = name;
			this.desc = desc;
			this.unit = unit;
		}

		@Override
		public String toString() {
			// Throws NullPointerException for DENSITY, VELOCITY, SEEKVEL and COUNT, whose name is
			// null.
			return name.toString();
		}
	}
	
	private SerializedOutputStream d_stream;
	/**
	 * Transient because a PrintStream cannot be serialized; open must be called again after
	 * deserializing.
	 */
	private transient PrintStream d_out;
	private LinkedHashMap<String, AABox> d_regions;
	private Map<String, ANode> d_doors;
	private Map<ANode, Integer> d_doorLastUsage;
	private Map<String, Integer> d_regionHeaderWidth;
	private boolean d_seekSpeed;

	private double d_tLast;
	
	public MeasurementRegionWriter(Param param) {
		String fn = String.format("%s_measurement-regions.csv",  param.out_snapshot_base);
		d_stream = new SerializedOutputStream(fn);
		d_out = null;
		d_seekSpeed = param.measurement_region_seekspeed;

		d_regions = new LinkedHashMap<>();
		d_doors = new HashMap<>();
		d_doorLastUsage = new HashMap<>();
		d_regionHeaderWidth = new HashMap<>();

		d_tLast = 0;
	}
	public void addRegion(String name, AABox bounds, ANode door) {
		d_regions.put(name, bounds);
		if(door != null) {
			d_doors.put(name, door);
			d_doorLastUsage.put(door, 0);
		}
	}
	
	public void open() throws FileNotFoundException {
		d_out = Output.openTxtStream(d_stream);
	}
	public void close() {
		Output.close(d_out);
	}
	
	/**
	 * Records the field width under the label text. The description and unit rows look the width
	 * up by column name, so the name row must be written first.
	 */
	private void writeHeaderLabel(PrintStream out, String header, int minLength) {
		String headerStr = '"' + header + '"';
		int fldLen = Math.max(minLength, headerStr.length());
		d_regionHeaderWidth.put(header, fldLen);
		out.printf(Locale.ENGLISH, "%s,", headerStr);
	}
	private static class Column {
		public final String name;
		public final Header header;
		public Column(String name, Header header) {
			this.name = name;
			this.header = header;
		}
		public Column(Header header) {
			this(header.name.fileStr, header);
		}
	}
	public void writeHeader() {
		
		List<Column> columns = new ArrayList<>();

		columns.add(new Column(Header.TIME));

		//add column for each possible region for each possible Header
		d_regions.forEach((k, v) -> {
			//k: region, v: AABox
			for(Header h : Header.values()) {
				// SEEKVEL is dropped here, and writeFrame must drop the same value or the data
				// columns shift against the header.
				if(h == Header.SEEKVEL && !d_seekSpeed)
					continue; //user didn't ask for this header
				if(h.name != null)
					continue; //Time is handled separately above
				columns.add(new Column(k, h));
			}
		});
		
		//names
		for(Column c : columns) {
			writeHeaderLabel(d_out, c.name, MIN_LEN_HEADER);
		}
		d_out.println();
		
		
		//descriptions
		for(Column c : columns) {
			// For TIME the key is the file string of the Time header name, and writeFrame reads it
			// back as "Time". These must match or unboxing the null width throws.
			writeHeaderLabel(d_out, c.header.desc.fileStr, d_regionHeaderWidth.get(c.name));
		}
		d_out.println();
		
		//units
		for(Column c : columns) {
			writeHeaderLabel(d_out, c.header.unit.fileStr, d_regionHeaderWidth.get(c.name));
		}
		d_out.println();

		d_out.flush();
	}
	/**
	 * Counts agents whose position lies inside the box, divided by the box's plan area. For
	 * example, 6 agents in a 2 x 3 box gives 1.0 pers/m2.
	 */
	private double getClassicalDensity(KB kb, AABox bounds) {
		List<OccAgent> occs = new ArrayList<>();
		kb.findOccs((ITest) bounds, true, new IResult<OccAgent>() {
			@Override
			public void mark(OccAgent oa, Containment containment) {
				// findOccs can report agents that only partly overlap the box, so each agent's
				// position is checked again here.
				if(bounds.contains(oa.getPos()))
					occs.add(oa);
			}
			
		});
		double areaOfBox = bounds.getWidth() * bounds.getDepth();
		double density = occs.size() / areaOfBox;
		return density;
	}
	/**
	 * Adds to nodes the mesh node of every triangle touching any region; duplicates are left to
	 * the caller's set.
	 */
	public void getNodes(KB kb, Set<? super ANode> nodes) {
		for(Map.Entry<String, AABox> entry : d_regions.entrySet()) {
			final AABox bounds = entry.getValue();
			
			List<Tri> tris = kb.getMesh().findTris((ITest) bounds);
			if(tris.isEmpty())
				continue; //no tris found near AABox so no need to compute density etc.
			
			for(Tri tri : tris) {
				nodes.add(tri.node);
			}
		}
	}
	/**
	 * Finds all agents that are within a vorNode that's within bounds, and uses their positions and density fields to
	 * calculate density according to voronoi partition.  Also computes area-weighted values for arbitrary
	 * additional quantities of agents which are useful to compute along with voronoi density (e.g. velocity).
	 * 
	 * @param vals output; reset to 0 and filled with the weighted value of each entry of valFuncs
	 * @param valFuncs user-specified quantities to compute AVERAGES for in addition to voronoi density (e.g. velocity).
	 * Note that this is NOT simply an average of velocity of agents within the box - the calculation weights each agent
	 * by its vor cell's fraction of the overall bounds box.  This value does not need to, and is not a raw physical
	 * quantity like speed density etc.  It is simply a way to efficiently compute any arbitrary value on a per-area basis
	 * @return density
	 */
	private double getVoronoiDensity(KB kb, AABox bounds, double[] vals, ToDoubleFunction<OccAgent> ... valFuncs) {
		assert vals.length == valFuncs.length;
		Arrays.fill(vals, 0);
		
		List<Tri> tris = kb.getMesh().findTris((ITest) bounds);
		if(tris.isEmpty())
			return 0; //no tris found near AABox so no need to compute density etc.
		
		// Identity set, so a node shared by several triangles is processed once.
		Set<ANode> nodes = new LinkedIdentityHashSet();
		//Translate tris to ANodes
		for(Tri tri : tris) {
			// Only Voronoi fields supply a cell face per agent; nodes with any other density field
			// are ignored.
			if(tri.node.getDensityField() instanceof VorDensityField)
				nodes.add(tri.node);
		}
		if(nodes.isEmpty())
			return 0; //no tris with density corresponding to areas of vor cells

		double boundsArea = bounds.getWidth() * bounds.getDepth();
		double density = 0;

		Point3d[] boundsPts = new Point3d[] {
			new Point3d(bounds.getMinX(), bounds.getMinY(), 0),
			new Point3d(bounds.getMinX(), bounds.getMaxY(), 0),
			new Point3d(bounds.getMaxX(), bounds.getMaxY(), 0),
			new Point3d(bounds.getMaxX(), bounds.getMinY(), 0)
		};
		// Plane with normal (0,0,-1) through z=0; the bounds rectangle is flattened to z=0 so it
		// can be intersected with the 2D cell faces.
		Plane3d boundsPlane = new Plane3d(0, 0, -1, 0);
		double root2 = Math.sqrt(2);
		//expand bounds slightly to try to catch any occ positions that are just outside the edge but whose corresponding face is still inside it
		AABox expandedBounds = new AABox(
				new Point3d(bounds.getMinX() - root2, bounds.getMinY() - root2, bounds.getMinZ()),
				new Point3d(bounds.getMaxX() + root2, bounds.getMaxY() + root2, bounds.getMaxZ()));
		AABox bounds2d = new AABox(bounds.getMinX(), bounds.getMinY(), 0, bounds.getMaxX(), bounds.getMaxY(), 0);
		for(ANode node : nodes) {
			VorDensityField densityField = (VorDensityField) node.getDensityField();
			for(Map.Entry<OccAgent, Face> entry : densityField.getOccAreas().entrySet()) {
				OccAgent agent = entry.getKey();
				Face f = entry.getValue();
				
				// An agent is skipped if it lies more than root2 beyond the box or if its cell's
				// bounds miss the box.
				if(!expandedBounds.contains(agent.getPos()) || !bounds2d.intersects(f.getBounds())) { //use new bounds for occ
					continue;
				}
				
				// The box is group 0 and the agent's cell is group 1; faces in both groups make up
				// their overlap.
				Model polyPolyInterArea = new Model();
				polyPolyInterArea.addPolygonFace(0, boundsPlane, boundsPts);
				polyPolyInterArea.addFace(f, 1);
					
				Predicate<Face> bothGroupsFilter = face -> face.partOfGroup(0) && face.partOfGroup(1);
				Collection<Face> inBounds = polyPolyInterArea.getFaces(bothGroupsFilter);
				// The cell area is capped at 100, so the density contribution is never below 0.01
				// per cell.
				final double faceDensity = 1 / Math.min(100, f.getArea());
				for(Face fragment : inBounds) {
					// Weight is the overlap's share of the box. For example, a 2 m2 overlap in a 4
					// x 5 box gives 0.1.
					double fraction = fragment.getArea() / boundsArea;
					density += fraction * faceDensity;
					
					for(int m = 0; m < vals.length; m++) {
						vals[m] += fraction * valFuncs[m].applyAsDouble(agent);
					}
				}
			}
		}
		
		return density;
	}
	
	public void writeFrame(KB kb, double t) {
		// Width stored by writeHeader under the TIME label; writeHeader must run before this or
		// unboxing null throws.
		int fldLenTime = d_regionHeaderWidth.get("Time");
		d_out.printf(Locale.ENGLISH, "%" + fldLenTime + ".2f, ", t);

		// vals[0] is filled from instSpeed and vals[1] from dirSpeed, in the order they are passed
		// below.
		double[] vals = new double[] {0, 0};
		for(Map.Entry<String, AABox> entry : d_regions.entrySet()) {
			String name = entry.getKey();
			final AABox r = entry.getValue();
			
			ToDoubleFunction<OccAgent> instSpeed = a -> a.getVel().length();
			ToDoubleFunction<OccAgent> dirSpeed = a -> {
				Vector3d vel = a.getVel();
				IParametric3D scurve = a.getSeekCurve();
				a.getSeekDir();
				if(scurve == null)
					return vel.length();
				
				Vector3d seekDir1 = scurve.getTangent(0);
				Util3D.safeNormalize(seekDir1, 0);
				// Speed along the seek direction at the start of the curve. Motion against it is
				// clamped to 0 rather than counted as negative.
				return Math.max(0, vel.dot(seekDir1));
			};
			
			double vd = getVoronoiDensity(kb, r, vals, instSpeed, dirSpeed);
			
			//TEMP: slow-ish, garbage-passing implementation (fix up eventually w/ streams?)
			Collection<OccAgent> agentsCenterInside = new ArrayDeque<>();
			// As in getClassicalDensity, the count includes only agents whose position is inside
			// r.
			kb.findOccs((ITest) r, true, (obj, containment) -> {
				OccAgent occ = (OccAgent) obj;
				if(r.contains(occ.getPos()))
					agentsCenterInside.add(occ);
			});

			int count = agentsCenterInside.size();
			int fldLen = d_regionHeaderWidth.get(name);
			// Column order must match writeHeader: density, velocity, optional seek velocity,
			// count.
			d_out.printf(Locale.ENGLISH, "%" + fldLen + ".2f, ", vd);
			d_out.printf(Locale.ENGLISH, "%" + fldLen + ".2f, ", vals[0]);
			if(d_seekSpeed)
				d_out.printf(Locale.ENGLISH, "%" + fldLen + ".2f, ", vals[1]);
			d_out.printf(Locale.ENGLISH, "%" + fldLen + "d, ", count);
			
			ANode door = d_doors.get(name);
			if(door != null)
				d_doorLastUsage.put(door, door.getTotalUsage());
			
		}

		d_out.println();
		d_out.flush();
		d_tLast = t;
	}
}
