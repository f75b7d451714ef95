/*
 * Reads an old serialized stair and, through readResolve, replaces it with a
 * merlin.data.egress.geom.EgressStair. The replacement is built from the attached edges, rise and
 * run, plus a boundary that StrutUtil.calcStrutBoundary derives from the edges, tloc and width.
 * Door widths, visibility, color and opacity are then copied over. The egress interface methods
 * here do nothing or return null, false or empty, because serialization hands callers the
 * replacement object.
 */
package merlin.legacy.v0015.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.geom.Geometry;
import merlin.io.inferno.InfernoGeom;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;

public class EgressStair extends AEgressComp implements Serializable {
	static final long serialVersionUID = 1L;
	
	private LineSeg3D d_attachedEdge1;
	private LineSeg3D d_attachedEdge2;
	private double d_tloc;
	private UnitDouble d_width;
	
	private UnitDouble d_door1Width;
	private UnitDouble d_door2Width;
	
	private UnitDouble d_rise;
	private UnitDouble d_run;
	
	
	/** Only needed on updating old files */
	private EgressStair() {
		super("");
	}

	@Override
	public boolean updateTopo() {
		return false;
	}
	
	@Override
	public Point3d astarGetTestPoint() {
		return new Point3d();
	}
	
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		return null;
	}
	
	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return null;
	}
	
	/**
	 * Java serialization calls this after reading the fields, and the object it returns takes this
	 * one's place in the result.
	 */
	private Object readResolve() throws ObjectStreamException {
		merlin.data.egress.geom.EgressStair result =
			new merlin.data.egress.geom.EgressStair(getName(), null, null,
				convert(d_attachedEdge1), convert(d_attachedEdge2),
				d_rise, d_run, getBoundary());
		
		// Each door is checked on its own, so a null width falls back to
		// EgressCorridor.DOOR_STAIR_WIDTH.
		result.getDoor1().setWidth(d_door1Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door1Width);
		result.getDoor2().setWidth(d_door2Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door2Width);
		
		result.setVisible(this.isVisible());
		
		result.setColor(getColor());
		result.setOpacity(getOpacity());
		
		return result;
	}
	
	/**
	 * Copies the endpoints only, so a null attached edge throws a NullPointerException here.
	 */
	private static LineSeg convert(LineSeg3D ls) {
		return new LineSeg(ls.p1, ls.p2);
	}
	
	/**
	 * The width is turned into a plain double in Geometry.LENGTH_UNIT, so the boundary points are
	 * in that unit, and d_width must not be null.
	 */
	private Point3d[] getBoundary() {
		return getBoundary(convert(d_attachedEdge1),
			d_tloc, convert(d_attachedEdge2),
			d_width.getValue(Geometry.LENGTH_UNIT));
	}

	
	/**
	 * calcStrutBoundary returns null when no strut faces up, two points when the edges coincide,
	 * and four otherwise. Any result other than four points becomes null and is passed to the new
	 * stair as its boundary.
	 */
	private static Point3d[] getBoundary(LineSeg edge1, double edgeT, LineSeg edge2, double width) {
		
		Point3d[] points = StrutUtil.calcStrutBoundary(edge1, edge2, edgeT, width);

		if (points == null || points.length != 4) {
			return null;
		}
		
		return points;
	}

	@Override
	public void getConnectors(Collection<? super IEgressConnector> connectors) {
		// No connectors 
	}

	@Override
	public void getInfernoGeom(List<InfernoGeom> geoms) {
		// No geom
	}

	@Override
	public void connectTo(IEgressObj conn) {
	}

	@Override
	public void disconnectFrom(IEgressObj conn) {
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		return null;
	}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return null;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return false;
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return null;
	}

	@Override
	public IGeomNode getGeom() {
		return null;
	}

	@Override
	public void setGeom(IGeomNode geom) {
	}
	
	@Override
	public Collection<Pair<IEgressComp, IEgressComp.ConflictType>> getConflicts() {
		return Collections.emptyList(); // no geometry, so no conflicts
	}
}
