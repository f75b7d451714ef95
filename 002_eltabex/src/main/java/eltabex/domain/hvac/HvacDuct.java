package eltabex.domain.hvac;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.geom.Geometry;
import eltabex.unitsystem.SIUS;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * A duct of an HVAC system (HVAC TYPE_ID='DUCT') between two nodes (NODE_ID), with its flow
 * (VOLUME_FLOW and its ramp-up) and the options the duct editor keeps: its shape, how its friction
 * is given, and the flow device in it.
 */
public class HvacDuct extends HvacComponent implements IHvacGeomComp, ISignalSink {
	static final long serialVersionUID = 1L;

	/** The cross-section. */
	public enum Shape { CIRCULAR, NON_CIRCULAR }

	/** How the friction of the duct is given. */
	public enum FrictionType {
		EXPLICIT(Intl.intl("Roughness")),
		DEFAULT(Intl.intl("Default"));

		public final String displayName;

		FrictionType(String displayName) {
			this.displayName = displayName;
		}
	}

	/** The flow device in the duct. */
	public enum AirflowObj { NONE, DAMPER, FAN, AIRCOIL, VOLFLOW }

	private static final IPrimProps s_props = new IPrimProps.Edge(new Color(0x33, 0x66, 0xCC), 2.0, 0, 0);

	private TimeBasedValue<UnitDouble> d_volflow =
		new TimeBasedValue<>(new UnitDouble(0.0, SI.METER.pow(3).divide(SI.SECOND)), TimeFunction.newDefault());
	private boolean d_visible = true;
	/** The control that opens and closes the duct's damper or switches its fan. */
	private OneLogicInPin d_inPin = new OneLogicInPin(this);

	public HvacDuct(String name) {
		super(name);
		// The opt_ keys hold the duct editor's choices.
		setProp("opt_shape", Shape.CIRCULAR);
		setProp("opt_friction_type", FrictionType.EXPLICIT);
		setProp("opt_none_damper_fan", AirflowObj.NONE);
		// no nodes yet, and no forward or reverse loss (FDS LOSS), as the duct editor reads them
		setNodes(null, null);
		// The forward then the reverse loss, both zero.
		setProp("LOSS", new ArrayList<>(Arrays.asList(SIUS.newud(0.0, 28), SIUS.newud(0.0, 28))));
	}

	@Override
	public String getTypeId() {
		return "DUCT";
	}

	@Override
	public Object clone() {
		HvacDuct clone = (HvacDuct)super.clone();
		// Gives the copy its own pin so the two ducts do not share a control input.
		clone.d_inPin = (OneLogicInPin)d_inPin.clone(clone);
		return clone;
	}

	@Override
	public OneLogicInPin getInputPin() {
		return d_inPin;
	}

	/** The two nodes (either may be null, also where an imported duct keeps a node name as text). */
	public List<HvacNode> getNodes() {
		Object nodes = getProp("NODE_ID");
		// Without a node list, two nulls in a fixed-size list.
		if (!(nodes instanceof List)) return Arrays.asList(null, null);
		List<HvacNode> result = new ArrayList<>();
		for (Object node : (List<?>)nodes)
			result.add(node instanceof HvacNode ? (HvacNode)node : null);
		return result;
	}

	public void setNodes(HvacNode node1, HvacNode node2) {
		setProp("NODE_ID", new ArrayList<>(Arrays.asList(node1, node2)));
	}

	/** The flow (positive from the first to the second node) and its ramp-up. */
	public TimeBasedValue<UnitDouble> getVolflow() {
		return d_volflow;
	}

	public void setVolflow(TimeBasedValue<UnitDouble> volflow) {
		d_volflow = volflow;
		changedEvt();
	}

	/** The straight distance between the nodes. */
	public static UnitDouble getDistance(HvacNode n1, HvacNode n2) {
		// Both nodes must be non-null and have a location; the result is in the model's length
		// unit.
		return new UnitDouble(n1.getLocation().getPoint3dValue(Geometry.LU).distance(n2.getLocation().getPoint3dValue(Geometry.LU)),
			Geometry.LU);
	}

	/** The line between the nodes. */
	@Override
	public IGeomNode getGeom() {
		List<HvacNode> nodes = getNodes();
		// A missing node gives a zero-length line at the origin.
		if (nodes.get(0) == null || nodes.get(1) == null)
			return GeomNodeUtil.newNode(new LineSeg(new javax.vecmath.Point3d(), new javax.vecmath.Point3d()));
		return GeomNodeUtil.newNode(new LineSeg(nodes.get(0).getLocation().getPoint3dValue(Geometry.LU),
			nodes.get(1).getLocation().getPoint3dValue(Geometry.LU)));
	}

	/** Moving a duct moves its nodes. */
	@Override
	public void setGeom(IGeomNode geom) {
		IGeom local = geom.flatten().getLocalGeom();
		List<HvacNode> nodes = getNodes();
		// Ignored unless the geometry is a line and both nodes exist; p1 goes to the first node.
		if (!(local instanceof LineSeg) || nodes.get(0) == null || nodes.get(1) == null) return;
		// Each node fires its own change event before the duct fires one.
		nodes.get(0).setProp("XYZ", new UnitPoint3D(((LineSeg)local).p1, Geometry.LU));
		nodes.get(1).setProp("XYZ", new UnitPoint3D(((LineSeg)local).p2, Geometry.LU));
		changedEvt();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), s_props);
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible) {
		// No event when unchanged; a visibility change fires its own event type.
		if (d_visible == visible) return;
		d_visible = visible;
		changedEvt(eltabex.PyroMod.EVT_VISIBILITY_CHANGED);
	}
}
