package merlin.actions;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.NewFloorDlg;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.ZPickListener;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.AbstractDlgListener;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class NewFloor extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new NewFloor(), Intl.intl("New Floor..."));

	private boolean d_resortComps = true;

	public NewFloor()
	{}

	@Override
	public void run(MerlinApp app, final MerlinData md)
	{
		final ModelView mv = app.getModelView();
		final NewFloorDlg dlg = new NewFloorDlg(app.getMainFrame());
		dlg.setAutoResort(d_resortComps);
		IPointPickListener pickListener = new ZPickListener()
		{
			final Set<UnitDouble> pickedHeights = new HashSet<>();

			@Override
			public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p)
			{
				// A picked point only fills in the height field. The floor itself is created on
				// OK.
				dlg.setFloorLoc(p.zu());
			}

			@Override
			public void stopPicking()
			{}
		};
		dlg.addDlgListener(new AbstractDlgListener()
		{
			@Override
			public void okPressed()
			{
				// The checkbox choice is kept on this instance, so the next dialog opens with the
				// same setting.
				d_resortComps = dlg.getAutoResort();
				createFloorOp(null, md, dlg.getFloorLoc(), dlg.setActive(), d_resortComps);
				mv.stopChoosingPoints();
			}

			@Override
			public void cancelPressed()
			{
				mv.stopChoosingPoints();
			}

			@Override
			public void closePressed()
			{
				mv.stopChoosingPoints();
			}
		});
		dlg.doModeless();
		// Point picking starts on the UI thread after the dialog is shown. Each dialog exit stops
		// it, so picking never outlives the dialog.
		md.ui(() -> { mv.startChoosingPoints(pickListener); });
	}

	private static void createFloorOp(Component c, MerlinData md, UnitDouble loc, boolean setActive, boolean resortComps)
	{
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData md)
			{
				md.beginWrite();
				try
				{
					// Undo.begin and Undo.end run inside the write lock, so the whole floor
					// creation is one undo step.
					Undo.begin(Intl.intl("New Floor"));
					createFloor(md, loc, setActive, resortComps);
					Undo.end(md);
				}
				finally
				{
					md.endWrite();
				}
			}
		};
		UIHook.run(c, "NewFloor.createFloorOp", op, 0);
	}

	/**
	 * Creates a floor under the write lock against <code>md</code> that is provided.
	 * 
	 * @param md
	 * @param loc
	 *            the height of the floor
	 * @param resortComponents
	 * @return (non-null) the newly added floor
	 */
	public static Floor createFloor(MerlinData md, UnitDouble loc, boolean setActive, boolean resortComponents)
	{
		Floor newFloor = new Floor(loc);
		// The undo entry captures the floor list before the add, so undo restores the original
		// membership.
		Undo.insertUndoEntry_restore(md, md.floors);
		md.floors.add(newFloor);

		// re-sort floor groups
		ReorderGroupOp reorderOp = new ReorderGroupOp(md.floors, new ArrayList<>(md.floors.getMembers(Floor.class)), sortFloors(md));
		// The new floor is appended at the end and then reordered into z order. The reorder's own
		// undo entry is recorded as well.
		Undo.insertEntry(md, reorderOp.perform(md.selection));

		// re-sort egress comps, if enabled
		if (resortComponents)
		{
			// Resorting has to happen after the reorder, so that the surrounding-floor lookup sees
			// the new floor in its place.
			resortEgressComponents(md, newFloor);
		}

		// set as active floor, if enabled
		if (setActive)
		{
			SetActiveFloor.setActiveFloor2(md, newFloor);
		}

		return newFloor;
	}

	/**
	 * Sorts (does not change) floor elements from lowest to highest.
	 * 
	 * @param md
	 * @return list of floors from lowest to highest
	 */
	private static List<Floor> sortFloors(MerlinData md)
	{
		List<Floor> sorted = new ArrayList<>(md.floors.getMembers(Floor.class));
		// This only sorts by working z. Floors at equal heights keep their current relative order,
		// because the sort is stable.
		Collections.sort(sorted, new Comparator<Floor>()
		{
			@Override
			public int compare(Floor o1, Floor o2)
			{
				return o1.getWorkingZ().compareTo(o2.getWorkingZ());
			}
		});
		return sorted;
	}

	/**
	 * Resorts egress components under the specified floor, anywhere else that is appropriate and makes sense
	 * (based on surrounding floor z locations).
	 * 
	 * @param md
	 * @param newFloor
	 */
	private static void resortEgressComponents(MerlinData md, Floor newFloor)
	{
		// Surrounding floors are looked up with zero tolerance. The first entry is expected to be
		// the new floor itself and the second the next floor up, or null when there is none.
		Floor[] surrFloors = md.floors.getSurroundingFloors(newFloor.getWorkingZ(), 0.0d);
		assert (surrFloors[0] == newFloor);
		Floor nextFloor = surrFloors[1];

		// The two planes face in opposite directions, so their intersection is the slab from just
		// below the new floor to just above the next floor.
		Plane3d plane1 = getWorkingPlane(newFloor, -1d);
		// With no floor above, the hull is bounded by one plane only, so it is open upward and
		// everything above the new floor qualifies.
		Plane3d plane2 = (nextFloor != null ? getWorkingPlane(nextFloor, 1d) : null);

		// define convex hull between the two floor planes
		ConvexHull ch = nextFloor != null? 
				new ConvexHull(new Plane3d[] {plane1, plane2}) : 
				new ConvexHull(new Plane3d[] {plane1});

		// find egress components between the two floor planes
		List<IEgressComp> components = new ArrayList<>();
		// The locator depth argument 3 is passed as given; only egress components whose bounds hit
		// the hull between the two planes are collected.
		md.geomLocation.getLocator().find((ITest) ch,	new CollResult(components, IEgressComp.class), 3);
		// Hits outside the floor hierarchy are dropped, so only components already owned by some
		// floor get moved under the new one.
		components = components.stream().filter(comp-> md.hierarchy.isDescendent(md.floors, comp)).collect(Collectors.toList());

		FloorSortActions.resortComponents(md, components, Arrays.asList(newFloor));
	}

	/**
	 * Creates a plane for the provided floor. If zHint is positive, the plane is one tiny bit
	 * higher than floor, if it is negative, the plance is a tiny bit lower than floor
	 * 
	 * @param floor (non-null)
	 * @param zHint
	 * @return (non-null, non-degenerate) a plane one "tiny" bit higher or lower than the provided floor.
	 */
	private static Plane3d getWorkingPlane(Floor floor, double zHint)
	{
		double offset = zHint * 1e-6;
		// The plane normal is (0, 0, zHint). Its offset puts the plane 1e-6 length units past the
		// floor. With z = 3.0 and zHint = -1, the plane is (0, 0, -1, 3.000001). With zHint = 1,
		// it is (0, 0, 1, -2.999999).
		return new Plane3d(0f, 0f, zHint, -zHint * floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT) + offset);
	}
}
