/*
 * Reads an older door record and converts it into the current EgressDoor through readResolve.
 * readObject first gives a missing state a constant true. readResolve computes the boundary from
 * the two attached edges, d_tloc and the raw width. It then builds the current door from the name,
 * exit flag, both connected components and edges, and copies state and flowrate through
 * convertProps. ElevatorDoor reuses getBoundary and convertProps the same way and then sets its
 * own enabled flag.
 */
package merlin.legacy.v0121.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.io.inferno.InfernoGeom;
import merlin.legacy.v0121.geom.StrutUtil;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

/**
 * <p><strong>De</strong> serialization class for an EgressDoor.
 * 
 * <p>- State - defaults to a constant open state when missing.
 * 
 *
 */
public class EgressDoor extends AEgressComp implements Serializable
	{
	//<editor-fold defaultstate="collapsed" desc=" SERIALIZATION ">
	static final long serialVersionUID = 1L;
	//</editor-fold>
	
	////////////////////////////////////////////////////////////////////////
	// 
	// CURRENT DATA
	// 
	////////////////////////////////////////////////////////////////////////
	
	protected boolean		d_forceAsExit;
	
	/**
	 * Stored as 3D segments: getBoundary turns them into LineSeg, while the current door's
	 * constructor receives them unchanged.
	 */
	protected LineSeg3D 	d_attachedEdge1, d_attachedEdge2;
	
	protected double		d_tloc;
	/**
	 * A plain double, unlike the corridor's UnitDouble, passed to the boundary calculation without
	 * unit conversion.
	 */
	protected double    	d_width;
	/**
	 * Not copied on its own; convertProps merges it with the state.
	 */
	protected Vector2d		d_dirVec;
	
	protected IEgressOccupiable d_comp1, d_comp2;
	
	/**
	 * Null in records written without it; readObject then replaces it with a constant true.
	 */
	protected IVariant<Boolean> d_state;
	
	protected IEgressFlowrate d_flowrate;
	
	public EgressDoor(){super("");}
	
	////////////////////////////////////////////////////////////////////////
	// 
	// MERLIN PARAMS
	// 
	////////////////////////////////////////////////////////////////////////
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
		{
		// Must run before the null check, which reads the field it fills.
		ois.defaultReadObject();
		
		if (d_state == null)
			d_state = new ConstVariant<Boolean>(true);
		}
	
	/**
	 * Unlike EgressCorridor, a boundary that is null or not four points long is passed to the
	 * constructor unchecked.
	 */
	private Object readResolve() throws ObjectStreamException
		{
		//Create the merlin data component
			Point3d[] boundary = getBoundary();
		merlin.data.egress.geom.EgressDoor door = new merlin.data.egress.geom.EgressDoor(getName(), d_forceAsExit, d_comp1, d_comp2, d_attachedEdge1, d_attachedEdge2, boundary);
		
		//Convert properties
			convertProps(door);
		return door;
		}
	
	/**
	 * Protected so ElevatorDoor can apply the same conversion to its own converted door.
	 */
	protected void convertProps(merlin.data.egress.geom.EgressDoor door)
		{
		// The current door's convertState combines state and direction vector into one raw state,
		// so the direction vector has no setter of its own here.
		door.setRawState(merlin.data.egress.geom.EgressDoor.convertState(d_state, d_dirVec));
		door.setFlowrate(d_flowrate);
		}
	
	/**
	 * Both attached edges must be non-null, because convert dereferences each one.
	 */
	protected Point3d[] getBoundary()
		{
		return StrutUtil.calcStrutBoundary(convert(d_attachedEdge1),convert(d_attachedEdge2),d_tloc,d_width);
		}
	
	private static LineSeg convert(LineSeg3D ls)
		{
		// Keeps only the endpoints p1 and p2, dropping the 3D segment type.
		return new LineSeg(ls.p1, ls.p2);
		}
	
	
	//Empty Methods
	@Override public void getConnectors(Collection<? super IEgressConnector> arg0){}
	/**
	 * These overrides return null, false or nothing, since readResolve replaces this object with
	 * the current door.
	 */
	@Override public Class<? extends IEgressObj>[] getTopoTypes(){return null;}
	@Override public Collection<? extends IEgressObj> getConnections(){return null;}
	@Override public boolean hasOpenSpots(Class<? extends IEgressObj> cls){return false;}
	@Override public void disconnectFrom(IEgressObj connection){}
	@Override public void connectTo(IEgressObj connection){}
	@Override public void writeTopology(ObjectOutputStream oos) throws IOException{}
	@Override public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException{}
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
