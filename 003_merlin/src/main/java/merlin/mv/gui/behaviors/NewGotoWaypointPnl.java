/*
 * Builds the form for a go-to-waypoint action: behavior summary, waypoint location, arrival radius
 * and Create/Cancel. The outer panel keeps the radius field in step with the builder. The inner
 * location panel turns the entered point into a waypoint destination by casting a vertical segment
 * down from just above the point to below the model's lowest extent. GotoWaypoint.findRoom then
 * looks for a room hit along that segment.
 */
package merlin.mv.gui.behaviors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.mv.gui.LocationPanel;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class NewGotoWaypointPnl extends APropEditPanel<GotoActionBuilder>
{
	/**
	 * Radius field starts at 0 until the builder's arrival radius is loaded.
	 */
	private final MerlinUDF d_radiusFld = initValueField(new MerlinUDF(0));

	public NewGotoWaypointPnl()
	{
		super(GotoActionBuilder.ARRIVE_RADIUS_CHANGED);

		d_radiusFld.setColumns(8);

		// location
		guiPanel waypointLocPnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(waypointLocPnl);
		gb.addRow(new Object[] { Intl.intl("Location:"), new WaypointLocPanel() });

		// arrival radius
		guiPanel waypointArrivePnl = new guiPanel();
		gb = new GridBagHelper(waypointArrivePnl);
		gb.addRow(new Object[]{Intl.intl("Arrival Radius:"), d_radiusFld});

		addSection(new BehaviorPnl<GotoActionBuilder>());
		addSeparator();
		addSection(waypointLocPnl);
		addSeparator();
		addSection(waypointArrivePnl);
		addSeparator();
		addSection(new ActionCreatePnl<GotoActionBuilder>());
	}

	@Override protected void updateFromProps(GotoActionBuilder props)
	{
		d_radiusFld.setValue(props.getArriveRadius());
	}
	@Override protected void updateToProps(GotoActionBuilder props)
	{
		// The cast relies on the field holding a UnitDouble.
		props.setArriveRadius((UnitDouble)d_radiusFld.getValue());
	}

	private class WaypointLocPanel extends LocationPanel<GotoActionBuilder>
	{
		public WaypointLocPanel()
		{
			super(1, GotoActionBuilder.DEST_CHANGED);
		}
		@Override protected void updateToProps(GotoActionBuilder props)
		{
			MerlinData md = MerlinApp.getApp().getData();
			// The read lock covers the bounds lookup and the room search, and the finally block
			// releases it even if either throws.
			md.beginRead();
			try {
				UnitPoint3D specPoint = getValue(); // click location
				// Converted to plain coordinates in Geometry.LENGTH_UNIT so they can be compared
				// with the model bounds.
				Point3d p1 = specPoint.getPoint3dValue(Geometry.LENGTH_UNIT);
				p1.z += 1e-06;
				AABox modelBounds = MerlinApp.getApp().getData().geomLocation.getBounds();
				// The segment runs from 1e-06 above the point to 1e-06 below the model's minimum
				// z, so a surface lying exactly at either end is still inside it; e.g. point z=3
				// and min z=0 give a segment from 3.000001 down to -0.000001.
				Point3d p2 = new Point3d(p1.x, p1.y, modelBounds.getMinZ() - 1e-06);
				GotoWaypoint.FindResult findResult = GotoWaypoint.findRoom(MerlinApp.getApp().getData(), p1, p2, 1);

				// With no hit, the destination has no room, uses the +Z normal and keeps the point
				// as typed; with a hit, the room, face normal and point all come from the result.
				IEgressOccupiable room = ((findResult != null) ? findResult.room : null);
				Vector3d norm = ((findResult != null) ? findResult.faceNormal : GeomConstants.VEC3D_ZPOS);
				UnitPoint3D p = ((findResult != null) ? new UnitPoint3D(findResult.p, Geometry.LENGTH_UNIT) : specPoint);
				props.setWaypointDest(room, norm, p);
			}
			finally {
				md.endRead();
			}
		}
		@Override protected void updateFromProps(GotoActionBuilder props)
		{
			// Shows the builder's current destination location in the location fields.
			setValue(props.getDestLoc());
		}
	}
}
