/*
 * A legacy serialized model that exists only to be converted: once its fields are read from a
 * stream, readResolve substitutes a freshly built merlin.data.MerlinData for it. Scene geometry
 * composites are rebuilt recursively as GeomComposite, the settings and agent fields are copied
 * across, and each nav mesh element is filed onto a Floor chosen by height, with floors created as
 * needed. The IMerlinObj overrides do no work; readResolve is the only real behaviour.
 */
package merlin.legacy.valpha;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.ImportedGeom;
import merlin.data.MerlinSelectionModel;
import merlin.data.SimParams;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;

import melvotra.gui.Mediator;
import melvotra.units.UnitDouble;

public class MerlinData extends Mediator implements Serializable, IMerlinObj {
	public static final long serialVersionUID = 1L;
	public Composite<ImportedGeom> sceneGeom;
	public Composite<IEgressComp> navMesh;
	public EgressAgentComp agents;
	public INameGenerator roomNameGen;
	public INameGenerator doorNameGen;
	public IOccNameGen occNameGen;
	public MerlinSelectionModel selection;
	public SimParams simParams;
	@Override
	public Object clone() {
		assert(false);
		return null;
	}
	@Override
	public boolean changedEvt(Object... changes) {
		return false;
	}
	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return null;
	}
	@Override
	public void setDomain(merlin.data.MerlinData domain, IMerlinObj parent) {}
	@Override
	public merlin.data.MerlinData getDomain() {
		return null;
	}
	@Override
	public void setDomain(merlin.data.MerlinData owner) {}
	/**
	 * Wraps the raw height in Geometry.LENGTH_UNIT before the floor lookup.
	 */
	private Floor getFloor(merlin.data.MerlinData md, double loc) {
		return getFloor(md,new UnitDouble(loc,Geometry.LENGTH_UNIT));
	}
	/**
	 * Returns the floor at this height, creating and registering one if absent, so later
	 * components at the same height land on the same Floor.
	 */
	private Floor getFloor(merlin.data.MerlinData md, UnitDouble loc) {
		Floor floor = md.floors.getFloor(loc);
		if (floor==null) {
			floor = new Floor(loc);
			md.floors.add(floor);
		}
		return floor;
	}
	private GeomComposite<ICompElement> convertToGeomComp(Composite<? extends ICompElement> comp) {
		GeomComposite<ICompElement> newcomp = new GeomComposite<ICompElement>(comp.getName());
		// Nested composites become GeomComposite at every depth; non-composite members are added
		// unchanged.
		for (ICompElement member : comp.getMembers()) {
			if (member instanceof Composite<?>)
				newcomp.add(convertToGeomComp((Composite<? extends ICompElement>) member));
			else
				newcomp.add(member);
		}
		return newcomp;
	}
	private Object readResolve() throws ObjectStreamException{ 
		// Serialization calls this after the fields are read and returns the new model instead of
		// this object.
		merlin.data.MerlinData md = new merlin.data.MerlinData(false);
		// put geomcontainer at root of merlin data.
		md.sceneGeom = convertToGeomComp(sceneGeom);
		// basic settings
		md.selection = selection;
		md.simParams = simParams;
		md.occNameGen = occNameGen;
		md.roomNameGen = roomNameGen;
		// now convert to floors
		md.agents = agents;
		// getDeepMembers gathers IEgressComp elements from every nesting level of the nav mesh.
		for (IEgressComp comp : navMesh.getDeepMembers(IEgressComp.class)) {
			if (comp instanceof EgressStair) {
				// stairs go on the floor of their bottom door
				double z1 = ((EgressStair) comp).getBottomDoor().getEdge().p1.z;
				getFloor(md, z1).add(comp);
			} else {
				// everything else goes on the floor at its lowest point
				double lowestZ = comp.getBounds().getMinZ();
				getFloor(md, lowestZ).add(comp);
			}
		}
		return md;
	}
}
