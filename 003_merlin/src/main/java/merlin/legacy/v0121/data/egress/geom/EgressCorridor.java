/*
 * Reads an older corridor record and converts it into the current EgressCorridor. The custom
 * readObject upgrades the oldest layout, where each door's edge, width and connection sat in
 * separate fields, into two DoorInfo objects. It also fills a missing speed modifier and missing
 * tags with defaults. readResolve then builds the current corridor from the door connections, the
 * door edges and a boundary computed from the edges, d_tloc and the width. It copies the remaining
 * settings through convertParams, which EgressStair reuses, and readTopology can overwrite the
 * door connections. The interface overrides at the end do nothing or return null or false.
 */
package merlin.legacy.v0121.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.geom.Geometry;
import merlin.io.inferno.InfernoGeom;
import merlin.legacy.v0121.geom.StrutUtil;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.units.UnitDouble;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;

public class EgressCorridor extends AEgressComp implements Serializable
	{
	//<editor-fold defaultstate="collapsed" desc=" SERIALIZATION ">
	static final long serialVersionUID = 1L;
	//</editor-fold>
	public double			d_tloc;
	/**
	 * Holds a unit-bearing width; getBoundary converts it to Geometry.LENGTH_UNIT before use.
	 */
	public UnitDouble   	d_width;
	
	@Deprecated public UnitDouble d_door1Width, d_door2Width;
	/**
	 * Transient, so defaultReadObject always leaves both null.
	 */
	@Deprecated public transient IEgressOccupiable   d_conn1, d_conn2;
	@Deprecated public LineSeg 			d_attachedEdge1, d_attachedEdge2;
	
	/**
	 * Null after defaultReadObject only for records in the oldest layout, which readObject then
	 * upgrades.
	 */
	public DoorInfo			d_door1, d_door2;
	/**
	 * Copied to the converted corridor as its direction vector; no default is applied when it is
	 * missing.
	 */
	public Vector2d			d_dirVec;
	
	public SpeedModifier	d_speedModifier;

	public Set<String>		d_tags;
	
	////////////////////////////////////////////////////////////////////////
	// 
	// Transient members
	// 
	////////////////////////////////////////////////////////////////////////
	public transient Set<IEgressObj> d_containedObjs;
	/**
	 * Transient like d_containedObjs, so readObject must rebuild both.
	 */
	public transient Collection<Pair<IEgressComp,IEgressComp.ConflictType>> d_conflicts;
	
	public EgressCorridor(){super("");}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
		{
		// Must run first: the checks below read fields that it fills.
		ois.defaultReadObject();
		// Transient fields come back null, so d_containedObjs gets a fresh set here and
		// d_conflicts an immutable empty list.
		d_containedObjs = new LinkedIdentityHashSet<IEgressObj>();
		d_conflicts = Collections.emptyList();
		
		//Only read in this form if not already in this form
		if (d_door1 == null)
			{
			// With assertions on, a record holding a door 2 but no door 1 fails here.
			assert d_door2 == null;
			
			// An old-form door gets an always-true constant state and no flowrate; its conn is
			// null because d_conn1 is transient, until readTopology sets it.
			d_door1 = new DoorInfo(this, d_attachedEdge1, d_door1Width, new ConstVariant<>(true), null, d_conn1);
			// The old fields are cleared once folded into DoorInfo, so only the new form remains.
			d_attachedEdge1 = null;
			d_door1Width = null;
			d_conn1 = null;
			
			d_door2 = new DoorInfo(this, d_attachedEdge2, d_door2Width, new ConstVariant<>(true), null, d_conn2);
			d_attachedEdge2 = null;
			d_door2Width = null;
			d_conn2 = null;
			}
		
		// Records written without these fields read them as null, so convertParams passes a
		// default instead of null.
		if (d_speedModifier == null)
			d_speedModifier = SpeedModifier.DEFAULT;
		
		// The immutable empty set is what convertParams later hands on, so nothing may add to it.
		if (d_tags == null)
			d_tags = Collections.emptySet();
		}
	
	//Construct the merlin data object
	private Object readResolve() throws ObjectStreamException
		{
		// Needs both DoorInfo objects, which readObject guarantees; getBoundary may return null,
		// and that null goes straight to the constructor.
		merlin.data.egress.geom.EgressCorridor corr = new merlin.data.egress.geom.EgressCorridor(getName(), d_door1.conn, d_door2.conn, d_door1.attachedEdge, d_door2.attachedEdge, getBoundary());
		// Runs after construction because the constructor takes only the name, connections, edges
		// and boundary.
		convertParams(corr);
		
		return corr;
		}
	
	/**Copy this corridor's parameters to the new class */
	protected void convertParams(merlin.data.egress.geom.EgressCorridor corr)
		{
		// Each door is rebuilt against the new corridor, so its owner reference points at the
		// converted object and not at this one.
		corr.setDoor1(d_door1.convert(corr));
		corr.setDoor2(d_door2.convert(corr));
		corr.setTags(d_tags);
		corr.setSpeedModifier(d_speedModifier);
		corr.setDirectionVec(d_dirVec);
		}
	
	/**
	 * Reads three objects in fixed order: the contained objects, then door 1's connection, then
	 * door 2's. The writer must use the same order, and these values replace any conn set earlier.
	 */
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
		{
		//Read the containing components and connections
		d_containedObjs = (Set<IEgressObj>)ois.readObject();
		d_door1.conn = (IEgressOccupiable)ois.readObject();
		d_door2.conn = (IEgressOccupiable)ois.readObject();
		}
	
	////////////////////////////////////////////////////////////////////////
	// 
	// Boundary
	// 
	////////////////////////////////////////////////////////////////////////
	protected Point3d[] getBoundary()
		{
		// Uses each door's edge and the stored position d_tloc, with the width converted to
		// Geometry.LENGTH_UNIT.
		return getBoundary(d_door1.attachedEdge,d_tloc,d_door2.attachedEdge,d_width.getValue(Geometry.LENGTH_UNIT));
		}
	
	private static Point3d[] getBoundary(LineSeg edge1, double edgeT, LineSeg edge2, double width)
		{
		Point3d[] bndyPts = StrutUtil.calcStrutBoundary(edge1,edge2,edgeT,width);
		// Any result other than exactly four points, including null, gives null; e.g. a five-point
		// result becomes null.
		return bndyPts != null && bndyPts.length == 4 ? bndyPts : null;
		}
	
	////////////////////////////////////////////////////////////////////////
	// 
	// SECTION: API Classes
	// 
	////////////////////////////////////////////////////////////////////////
	//<editor-fold defaultstate="collapsed" desc=" Door Nestled Class ">
	public static class DoorInfo extends NamedMerlinObj implements Serializable, Cloneable
		{
		//<editor-fold defaultstate="collapsed" desc=" SERIALIZATION ">
		static final long serialVersionUID = 1L;
		//</editor-fold>
		
		public Object			corridor;
		/**
		 * The only field that equals compares.
		 */
		public LineSeg 			attachedEdge;
		public UnitDouble 		width;
		/**
		 * Set to a constant true when upgraded from the oldest layout.
		 */
		public IVariant<Boolean> state;
		public IEgressFlowrate 	flowrate;
		/**
		 * Null after the oldest-layout upgrade until readTopology fills it.
		 */
		public IEgressOccupiable conn;
		
		
		public DoorInfo(EgressCorridor corridor, LineSeg attachedEdge, UnitDouble width, IVariant<Boolean> state, IEgressFlowrate flowrate, IEgressOccupiable conn)
			{
			this.corridor = corridor;
			this.attachedEdge = attachedEdge;
			this.width = width;
			this.state = state;
			this.flowrate = flowrate;
			this.conn = conn;
			}
		
		/**
		 * Doors with equal attached edges are equal whatever their width, state or connection. A
		 * null attachedEdge here throws NullPointerException.
		 */
		public boolean equals(Object obj)
			{return (obj instanceof DoorInfo) && (((DoorInfo)obj).attachedEdge.equals(attachedEdge));}

		//<editor-fold defaultstate="collapsed" desc=" Conversion ">
		protected merlin.data.egress.geom.EgressCorridor.DoorInfo convert(merlin.data.egress.geom.EgressCorridor corr)
			{
			// Copies every field unchanged except corridor, which becomes the converted corridor
			// passed in.
			return new merlin.data.egress.geom.EgressCorridor.DoorInfo(corr, attachedEdge, width, state, flowrate, conn);
			}
		//</editor-fold>
		}
	//</editor-fold>
	
	//Stubs
	@Override public void getConnectors(Collection<? super IEgressConnector> arg0){};
	/**
	 * These overrides return null, false or nothing, since readResolve swaps this object for the
	 * current corridor.
	 */
	@Override public Class<? extends IEgressObj>[] getTopoTypes(){return null;}
	@Override public Collection<? extends IEgressObj> getConnections(){return null;}
	@Override public boolean hasOpenSpots(Class<? extends IEgressObj> cls){return false;}
	@Override public void disconnectFrom(IEgressObj connection){};
	@Override public void connectTo(IEgressObj connection){};
	@Override public void writeTopology(ObjectOutputStream oos) throws IOException{}
	@Override public boolean updateTopo(){return false;}
	@Override public Point3d astarGetTestPoint(){return null;}
	@Override public Point3d astarProject(IEgressObj conn, Point3d p){return null;}
	@Override public Point3d astarGetSharedPt(IEgressObj adj){return null;}
	@Override public AABox getBounds(){return null;}
	@Override public DisplayGeom getDisplayGeom(IDisplayProps arg0){return null;}
	@Override public void pickPoints(IIsectCollector arg0, IIsectFilter arg1, Point3d arg2, Point3d arg3, Vector3d arg4, ITest<AABox> arg5){}
	@Override public void pickBox(IBoxCollector arg0, IIsectFilter arg1, ConvexHull arg2){}
	@Override public void getAll(Consumer<Object> arg0, IIsectFilter arg1){}
	@Override public void setGeom(IGeomNode arg0){}
	@Override public IGeomNode getGeom(){return null;}
	@Override public void getInfernoGeom(List<InfernoGeom> arg0){};
	}
