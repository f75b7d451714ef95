/*
 * Collects the settings for placing a door (one or two picked points, width and depth limits, edge
 * angle, forced-exit flag) and turns them into a door search result that is cached until a setting
 * changes. Each setter changes its field only if lock() succeeds, clears the cache, fires its
 * change event and then calls release(). getSearchResult() runs EgressDoor.findDoor under a read
 * lock. addDoor() queues an undoable operation that adds the cached door to the model under a
 * write lock, advances the door name and clears the cache.
 */
package merlin.builders;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.nmt.Model;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.stat.ICurve;

public class DoorBuilder extends MerlinProps
{
	public static final Object NAME_CHANGED = "DoorBuilder.NAME_CHANGED";
	public static final Object LOC_CHANGED = "DoorBuilder.CENTER_CHANGED";
	public static final Object WIDTH_CHANGED = "DoorBuilder.WIDTH_CHANGED";
	public static final Object DEPTH_CHANGED = "DoorBuilder.DEPTH_CHANGED";
	public static final Object FORCEEXIT_CHANGED = "DoorBuilder.FORCEEXIT_CHANGED";

	private final MerlinData d_data;

	private UnitPoint3D d_p1 = new UnitPoint3D(0, 0, 0, SI.METER);
	private UnitPoint3D d_p2 = null;
	/**
	 * The default is the largest value of the default occupant diameter curve, read in inches.
	 */
	private UnitDouble d_minWidth =
		new UnitDouble(
			((ICurve) OccProfile.PROP_DIAMETER.defVal)
				.getMax()
				.getValue(NonSI.INCH),
			NonSI.INCH);
	private UnitDouble d_maxWidth = new UnitDouble(32, NonSI.INCH);
	private UnitDouble d_maxDepth = new UnitDouble(10, NonSI.INCH);
	private UnitDouble d_maxEdgeAngle = EgressDoor.DEF_MAX_EDGE_ANGLE;

	private boolean d_forceAsExit = false;

	/**
	 * The dirty flag and the cached result change together: markSearchDirty() sets the flag and
	 * drops the result, and getSearchResult() clears the flag once it has computed a result.
	 */
	private boolean d_doorSearchDirty = true;
	private EgressDoor.SearchResult d_doorSearch = null;

	public DoorBuilder(MerlinData data)
	{
		d_data = data;
	}

	public UnitDouble getMinWidth()
	{
		return d_minWidth;
	}

	public void setMinWidth(UnitDouble minWidth)
	{
		// If lock() fails, the setter returns without changing the field, clearing the cache or
		// firing an event; the other setters in this file follow the same pattern.
		if (!lock())
		{
			return;
		}
		d_minWidth = minWidth;
		markSearchDirty();
		firePropChanged(WIDTH_CHANGED);
		release();
	}

	public UnitDouble getMaxWidth()
	{
		return d_maxWidth;
	}

	public void setMaxWidth(UnitDouble maxWidth)
	{
		if (!lock())
		{
			return;
		}
		d_maxWidth = maxWidth;
		markSearchDirty();
		firePropChanged(WIDTH_CHANGED);
		release();
	}

	public UnitDouble getMaxDepth()
	{
		return d_maxDepth;
	}

	public void setMaxDepth(UnitDouble maxDepth)
	{
		if (!lock())
		{
			return;
		}
		d_maxDepth = maxDepth;
		markSearchDirty();
		firePropChanged(DEPTH_CHANGED);
		release();
	}

	public boolean isForceAsExit()
	{
		return d_forceAsExit;
	}

	public void setForceAsExit(boolean forceAsExit)
	{
		if (!lock())
		{
			return;
		}
		d_forceAsExit = forceAsExit;
		markSearchDirty();
		firePropChanged(FORCEEXIT_CHANGED);
		release();
	}

	public UnitPoint3D getP1()
	{
		return d_p1;
	}

	public void setP1(UnitPoint3D p1)
	{
		if (!lock())
		{
			return;
		}
		d_p1 = p1;
		markSearchDirty();
		firePropChanged(LOC_CHANGED);
		release();
	}

	public UnitPoint3D getP2()
	{
		return d_p2;
	}

	public void setP2(UnitPoint3D p2)
	{
		if (!lock())
		{
			return;
		}
		d_p2 = p2;
		markSearchDirty();
		firePropChanged(LOC_CHANGED);
		release();
	}

	private void markSearchDirty()
	{
		d_doorSearchDirty = true;
		d_doorSearch = null;
	}

	/**
	 * Reads under the data's read lock and only searches again when a setting has changed since
	 * the last search, so repeated calls such as isValidDoor() followed by addDoor() reuse one
	 * result; a null result also counts as computed until the next change.
	 */
	public EgressDoor.SearchResult getSearchResult()
	{
		d_data.beginRead();
		try
		{
			if (d_doorSearchDirty)
			{
				// With only the first point set, the search works from that single point and is
				// bounded by the minimum and maximum widths and the maximum depth, all converted
				// to Geometry.LENGTH_UNIT.
				if (d_p2 == null)
				{
					d_doorSearch =
						EgressDoor.findDoor(
							d_data,
							d_p1.getPoint3dValue(Geometry.LENGTH_UNIT),
							d_data.doorNameGen.getCurrentName(),
							d_forceAsExit,
							d_minWidth.getValue(Geometry.LENGTH_UNIT),
							d_maxWidth.getValue(Geometry.LENGTH_UNIT),
							0,
							d_maxDepth.getValue(Geometry.LENGTH_UNIT),
							d_maxEdgeAngle.getValue(SI.RADIAN),
							0);
				}
				else
				{
					// With both points set, the width limits are not used and half the distance
					// between the points is passed instead: points 2.0 apart give 1.0.
					final Point3d p1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
					final Point3d p2 = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);
					d_doorSearch =
						EgressDoor.findDoor(
							d_data,
							p1,
							p2,
							d_data.doorNameGen.getCurrentName(),
							d_forceAsExit,
							d_maxEdgeAngle.getValue(SI.RADIAN),
							p1.distance(p2) * 0.5,
							0);
				}
				d_doorSearchDirty = false;
			}
			return d_doorSearch;
		}
		finally
		{
			d_data.endRead();
		}
	}

	/**
	 * A door is valid exactly when the search finds one.
	 */
	public boolean isValidDoor()
	{
		return getSearchResult() != null;
	}

	/**
	 * Does nothing when no door is found. The operation captures the search result as it is now,
	 * so a later setting change does not alter the door that gets added.
	 */
	public void addDoor(Component c)
	{
		final EgressDoor.SearchResult searchResult = getSearchResult();
		if (searchResult != null)
		{
			final AMerlinOp op = new AMerlinOp()
			{
				@Override
				public void run(MerlinApp app, MerlinData md)
				{
					md.beginWrite();
					try
					{
						Undo.begin(Intl.intl("New Door"));
						final List<EgressRoom> toClean = new ArrayList<EgressRoom>();
						addDoorToModel(md, searchResult, toClean::add);
						// The name is advanced before the cache is cleared, so the next search is
						// made with the new current name.
						d_data.doorNameGen.nextName();
						markSearchDirty();

						EgressRoom.cleanup(md, toClean);

						Undo.end(md);
					}
					finally
					{
						md.endWrite();
					}
				}
			};
			UIHook.run(c, "DoorBuilder.addDoor", op, 4);
		}
	}

	/**
	 * Wraps the door's geometry in a room with an empty name so it can be used as the shape to
	 * subtract.
	 */
	private static EgressRoom toRoom(EgressDoor door)
	{
		final Model model = door.getDoorGeom().asModel();
		return new EgressRoom("", model);
	}

	private static void addDoorToModel(
		MerlinData data,
		EgressDoor.SearchResult searchResult,
		Consumer<? super EgressRoom> toClean)
	{
		// A door that is not thin and has the same room on both sides is first cut out of the
		// model: its links are removed and its volume is subtracted, and any rooms handed to
		// toClean are cleaned up by the caller afterwards.
		if (!searchResult.door.isThin()
			&& (searchResult.door.getRoom1() == searchResult.door.getRoom2()))
		{
			// The loop walks a copy, so it is unaffected if disconnectFrom changes the door's own
			// connection list.
			for (IEgressObj link : new ArrayList<IEgressObj>(searchResult.door.getConnections()))
			{
				searchResult.door.disconnectFrom(link);
			}
			final EgressRoom subRoom = toRoom(searchResult.door);
			SubtractAction.subtract(MerlinApp.getApp(), data, 0, toClean, subRoom);
		}
		// The door is added in every case, after any subtraction.
		NewCompUtil.addEgressComp(data, searchResult.door);
	}

}
