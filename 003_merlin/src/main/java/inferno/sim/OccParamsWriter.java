/*
 * Writes one CSV row of parameters per occupant agent to the configured occupant-params output.
 * Columns are the fixed Header entries followed by every profile property in OUTPUT_PROPS.
 * writeHeader emits the matching titles in the same order, so both loops must walk the same
 * sequences. Calls go open, writeHeader, then init or addOccs as agents appear, and finally close.
 */
package inferno.sim;

import inferno.data2.IAgentBodyShape;
import inferno.data2.Occupant;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.io.FilenameManager;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

public class OccParamsWriter implements Serializable, Closeable {
	static final long serialVersionUID = 1L;
	
	/**
	 * Left out of the property columns because Header already writes the generated speed and
	 * body-shape values.
	 */
	public static final OccProfileSim.IOccProp<?>[] SKIP_PROPS = {
			OccProfileSim.PROP_MAXVEL, // print the generated maxVel
			OccProfileSim.PROP_SHAPE // print generated values separately
			
	};
	
	/**
	 * Property columns: all profile properties except those flagged SKIP_PARAM and those in
	 * SKIP_PROPS, kept in ALL_OCC_PROPS order.
	 */
	public static final List<OccProfileSim.IOccProp<?>> OUTPUT_PROPS =
			new ArrayList<>(theUtil.filter(OccProfileSim.ALL_OCC_PROPS, Predicates.and(p -> !p.testOption(OccProfileSim.PropOption.SKIP_PARAM), Filters.reject(SKIP_PROPS))));;
	
	
	/**
	 * Fixed leading columns. Each entry pairs a title, a unit for the title and a formatter that
	 * reads the value from the knowledge base and the occupant, and declaration order sets column
	 * order.
	 */
	public enum Header {
		id    ("id", 	    null,           (kb,occ)->format(occ.id)),		
		name  ("name",      null,			(kb,occ)->format(occ.name)),
		/**
		 * Taken from the knowledge base's current simulation time at the moment the row is
		 * written.
		 */
		tstart ("start time", SI.SECOND,(kb,occ)->format(kb.getCurrentSimTime())),
		profile("profile", null, (kb,occ)->format(occ.parentProfile.getName())),
		behavior("behavior", null, (kb,occ)->format(occ.behavior.name)),
		
		//-- spatial attributes
		maxVel      		("maxVel", OccProfileSim.SPEED_UNIT,  	(kb,occ)->format(occ.maxVel)), // maximum walking speed
		shapeType			("shape",null,(kb,occ)->format(occ.bodyShape)),
		occupantRadius		("occupantRadius", SI.METER,(kb, occ)->format(occ.bodyShape.getOccRadius())),
		geometryRadius		("geometryRadius", SI.METER,(kb, occ)->format(occ.bodyShape.getGeomRadius())),
		height				("height", SI.METER,(kb, occ)->format(occ.bodyShape.getHeight())),
		room("room",null,(kb,occ)->format(occ.curNode.name)),
		x			("x",  SI.METER, 	(kb,occ)->format(occ.loc.x)),
		y			("y",  SI.METER, 	(kb,occ)->format(occ.loc.y)),
		z			("z",  SI.METER,   (kb,occ)->format(occ.loc.z));
		
		
		public final String val;
		public final Unit unit;
		public final BiFunction<KB,Occupant,String> formatter;
		Header (String val, Unit unit,BiFunction<KB,Occupant,String> formatter){
			this.val = val; this.unit = unit; this.formatter = formatter;
		}
		@Override
		public String toString() { return val;}
	}
	
	
	/**
	 * Body shapes are written by name; every other value goes through CSVWriter's formatting.
	 */
	public static String format(Object o) {
		if (o instanceof IAgentBodyShape)
			o = ((IAgentBodyShape)o).getName();
		return CSVWriter.format(o);
	}
	
	private final KB d_kb;
	private final SerializedOutputStream d_stream;
	private final CSVWriter d_out;
	
	
	
	public OccParamsWriter(KB kb) {
		this.d_kb = kb;
		this.d_stream = new SerializedOutputStream(kb.getParams().out_occ_params);
		this.d_out = new CSVWriter();
	}
	private void readObject(java.io.ObjectInputStream in) 
			throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
	}
	
	
	public void open(Param p) throws FileNotFoundException {
		d_out.open(Output.openTxtStream(d_stream));
	}
	
	@Override
	public void close() {
		d_out.close();
	}
	
	/**
	 * Adds the unit in parentheses unless there is none or it is dimensionless, e.g. x in meters
	 * becomes x(m) while id stays id.
	 */
	private static String getColumnHeader(String name, Unit unit) {
		return (unit == null || unit.equals(Unit.ONE))?name:String.format("%s(%s)", name,unit);
	}
	
	public void writeHeader(){
		// add the headers
		for (Header h : Header.values()) {
			String name = getColumnHeader(h.val, h.unit);
			d_out.add(name);
		}
		final String OCCPROFSTR = "OccProfile.";
		for (OccProfileSim.IOccProp<?> prop : OUTPUT_PROPS) {
			String propName = prop.getName();
			// Drops the OccProfile. prefix so titles show only the property name.
			if (propName.startsWith(OCCPROFSTR))
				propName = propName.substring(OCCPROFSTR.length());
			propName = getColumnHeader(propName,prop.getDisplayUnit());
			d_out.add(propName);
		}
		d_out.nextRow();
		d_out.flush();
	}
	
	public void init(double t){
		Collection<OccAgent> agents = d_kb.getActiveAgents();
		for (OccAgent agent: agents){
			writeFrame(t, agent);
		}
		d_out.flush();
	}	
	
	
	public void addOccs(double t, Collection<OccAgent> agents) {
		for (OccAgent a : agents){
			writeFrame(t,a);
		}
		d_out.flush();
	}	

	
	/**
	 * Rows use addAsIs because every value has already been formatted here. A string
	 * occupant-model value is cut to the first part of its file name, and UnitDouble values are
	 * converted to the property's display unit before formatting.
	 */
	private void writeFrame(double t, OccAgent agent) {
		
		final Occupant occ = agent.getOcc();
		for (Header h : Header.values()) {
			String sval = h.formatter.apply(d_kb, occ);
			d_out.addAsIs(sval);			
		}
		for(OccProfileSim.IOccProp<?> prop : OUTPUT_PROPS) {
			Object val = prop.getValue(d_kb, occ);
			
			if (prop == OccProfileSim.PROP_OCCMODEL && val instanceof String) {
				val = FilenameManager.splitFilename(new File((String)val).getName())[0];
			} else if (val instanceof UnitDouble && prop.getDisplayUnit() != null)
				val = ((UnitDouble)val).get(prop.getDisplayUnit());
			d_out.addAsIs(format(val));
		}
		d_out.nextRow();
	}
}
