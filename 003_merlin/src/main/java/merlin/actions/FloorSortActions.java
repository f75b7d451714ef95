/*
 * Moves egress components between floors according to the lowest Z of their bounds, and picks or
 * creates the floor a component belongs on. chooseFloor snaps a height onto the floor spacing grid
 * and, depending on the floor-sort options, reuses a surrounding floor, creates a new one, or
 * re-levels the active floor of an otherwise empty model. resortComponents then relocates each
 * component whose target floor differs from its current one. It rebuilds the component's chain of
 * groups under the new floor and deletes old groups left empty.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.units.UnitDouble;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class FloorSortActions
{
	/**
	 * Keeps only the IEgressComp objects among objs, flattened through MerlinUtil.flatten, that
	 * sit somewhere under md.floors.
	 */
	public static Collection<IEgressComp> getSortableObjs(final MerlinData md,
		Collection<? extends IMerlinObj> objs)
	{
		return MerlinUtil.flatten(objs, IEgressComp.class, new Predicate<IEgressComp>()
		{
			@Override
			public boolean test(IEgressComp o)
			{
				return md.hierarchy.isDescendent(md.floors, o);
			}
		});
	}

	/**
	 * Does nothing unless automatic floor selection is on. chooseFloor runs for every component
	 * first, so any floor it creates or re-levels already exists when resortComponents looks up
	 * targets among all current floors.
	 */
	public static void updateComponentFloors(final MerlinData md, Collection<? extends IEgressComp> comps)
	{
		if (!md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR))
			return;

		for (IEgressComp comp : comps)
			chooseFloor(md, comp);

		resortComponents(md, comps, md.floors.getMembers(Floor.class));
	}

	public static void resortComponents(MerlinData md, Collection<? extends IEgressComp> components, Collection<? extends Floor> allowedFloors)
	{
		if (components.isEmpty() || allowedFloors.isEmpty())
			return;
		Set<? extends Floor> floors = (allowedFloors instanceof Set<?>) ? (Set<? extends Floor>) allowedFloors
			: new IdentityHashSet<Floor>(allowedFloors);
		// Iteration runs over a copy taken before any component is moved.
		components = new ArrayList<IEgressComp>(components);

		// Keyed by the pair of target floor and old group; its keys are checked afterwards so that
		// old groups emptied by the moves can be deleted.
		Map<Pair<Floor, Composite<?>>, Composite<?>> groupMap = new LinkedIdentityHashMap<Pair<Floor, Composite<?>>, Composite<?>>();
		for (IEgressComp comp : components)
		{
			// findFloor only looks up existing floors. A target outside allowedFloors, or equal to
			// the current floor, leaves the component where it is.
			Floor desiredFloor = findFloor(md, comp);
			if (floors.contains(desiredFloor) && getParentFloor(md, comp) != desiredFloor)
			{
				@SuppressWarnings("unchecked")
				Composite<ICompElement> moveToGroup = (Composite<ICompElement>) getMoveToGroup(md, desiredFloor, comp, groupMap);
				// Passing the child count as the index appends the component after the group's
				// existing children.
				ChangeGroupAction.move(md, Arrays.asList(comp), moveToGroup, moveToGroup.getChildren().size());
			}
		}

		Set<Composite<?>> delGroups = new LinkedIdentityHashSet<Composite<?>>();
		// Only groups that were the source of a recorded move are candidates, and any that still
		// hold something survive.
		for (Pair<Floor, Composite<?>> oldGroup : groupMap.keySet())
			if (oldGroup.v2.isEmpty())
				delGroups.add(oldGroup.v2);
		Delete.deleteAll(md, delGroups);
	}

	/**
	 * Walks up the hierarchy to the nearest Floor ancestor and returns null when the component is
	 * under no floor.
	 */
	private static Floor getParentFloor(MerlinData md, Object component)
	{
		Object parent = md.hierarchy.getParent(component);
		while (parent != null && !(parent instanceof Floor))
			parent = md.hierarchy.getParent(parent);
		return (Floor) parent;
	}

	/**
	 * Mirrors the object's groups below its old floor onto newFloor and returns the innermost one.
	 * Path entries up to and including the old Floor are skipped, and the last entry is never
	 * visited. For a path ending Floor A, G1, G2, obj, the result is G2 inside G1 inside newFloor,
	 * each found or created by getNewGroup; with no Floor in the path it is newFloor itself.
	 */
	private static Composite<?> getMoveToGroup(MerlinData md, Floor newFloor, IMerlinObj obj,
		Map<Pair<Floor, Composite<?>>, Composite<?>> groupMap)
	{
		final Object[] path = md.hierarchy.getPath(obj);
		int m = 0;
		Composite<?> currGroup = newFloor;

		boolean replicatingGroups = false; // floor could be in groups
		for (; m < path.length - 1; ++m)
		{
			Object oldParent = path[m];
			if (!replicatingGroups)
			{
				replicatingGroups |= (oldParent instanceof Floor);
				continue;
			}
			Composite<?> oldGroup = (Composite<?>) oldParent;
			Composite<?> newGroup = getNewGroup(md, newFloor, currGroup, oldGroup, groupMap);
			assert newGroup != null;
			currGroup = newGroup;
		}

		return currGroup;
	}

	/**
	 * Resolves the counterpart of oldGroup under parent: first from groupMap, then from a direct
	 * child with the same name, otherwise by creating a GeomComposite. A delete undo entry is
	 * registered for a created group before it is added.
	 */
	private static Composite<?> getNewGroup(MerlinData md, Floor newFloor, Composite<?> parent, Composite<?> oldGroup,
		Map<Pair<Floor, Composite<?>>, Composite<?>> groupMap)
	{
		Composite<?> newGroup = groupMap.get(new Pair<Floor, Composite<?>>(newFloor, oldGroup));
		if (newGroup == null)
		{
			newGroup = findGroup(parent, oldGroup.getName());
			if (newGroup == null)
			{
				// group had vanished, create it
				newGroup = new GeomComposite<ICompElement>(oldGroup.getName());
				Undo.insertUndoEntry_delete(md, parent, newGroup);
				parent.add(newGroup);
			}
			groupMap.put(new Pair<Floor, Composite<?>>(newFloor, oldGroup), newGroup);
		}
		return newGroup;
	}

	/**
	 * Returns the first direct Composite member whose name equals name, or null when none does.
	 */
	private static Composite<?> findGroup(Composite<?> parent, String name)
	{
		Collection<Composite> members = parent.getMembers(Composite.class);
		for (Composite<?> member : members)
			if (member.getName().equals(name))
				return member;
		return null;
	}

	/**
	 * Keeps the component's current parent when the chosen floor is the one it already sits on;
	 * otherwise it targets that floor's working geometry group. chooseFloor may create or re-level
	 * a floor as a side effect.
	 */
	public static Composite<?> chooseGroup(MerlinData md, IEgressComp comp)
	{
		Floor floor = chooseFloor(md, comp);
		if (floor == getParentFloor(md, comp))
			return (Composite<?>) md.hierarchy.getParent(comp);
		return floor.getWorkingGeomGroup();
	}

	/**
	 * Uses the bottom of the bounds when auto-selection is on and the bounds are valid. Otherwise
	 * it keeps the component's current floor, and falls back to the active floor when there is
	 * none.
	 */
	public static Floor chooseFloor(MerlinData md, IEgressComp comp)
	{
		if (md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR))
		{
			AABox bounds = comp.getBounds();
			if (bounds.isValid())
			{
				UnitDouble z = new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT);
				return chooseFloor(md, z);
			}
		}
		Floor existing = getParentFloor(md, comp);
		if (existing != null)
			return existing;
		return md.activeFloor(); // fall back
	}

	public static Floor chooseFloor(MerlinData md, UnitDouble z)
	{
		if (!md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR))
			return md.activeFloor();

		Floor[] surrFloors = md.floors.getSurroundingFloors(z);
		// z is snapped before the empty-model and creation checks, so a re-levelled or new floor
		// lands on the spacing grid.
		z = calcFloorLoc(md, surrFloors, z);

		// When the floors hold a single object and the active floor sits at 0 m, that floor is
		// moved to z instead of adding a floor.
		if (isEmptyModel(md))
		{
			Undo.insertUndoEntry_propRestore(md, Arrays.asList(md.floors.getActive()), Floor.WORKING_Z);
			md.floors.getActive().setWorkingZ(z);
			return md.floors.getActive();
		}

		if (shouldCreateNewFloor(md, z, surrFloors))
			return NewFloor.createFloor(md, z, false, false);

		return findFloor(surrFloors);
	}

	private static boolean isEmptyModel(MerlinData md)
	{
		// only one object below the floors, and the active floor is at z = 0
		return md.floors.getDeepMembers(IMerlinObj.class).size() == 1
			&& md.floors.getActive().getWorkingZ().equals(new UnitDouble(0, SI.METER));
	}

	/**
	 * Creation requires AUTO_CREATE_FLOOR. It is forced when there is no first surrounding floor
	 * and blocked when any surrounding floor lies less than MIN_AUTO_FLOOR_DIST away, as measured
	 * by diff with a 1e-6 tolerance. Otherwise it is allowed.
	 */
	private static boolean shouldCreateNewFloor(MerlinData md, UnitDouble z, Floor[] surrFloors)
	{
		if (md.floorSortOptions.get(FloorSort.AUTO_CREATE_FLOOR))
		{
			if (surrFloors[0] == null)
				return true;

			double minDist = md.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
			for (Floor floor : surrFloors)
			{
				if (floor == null)
					continue;

				double dist = floor.getWorkingZ().diff(z).getValue(Geometry.LENGTH_UNIT);
				if (theUtil.lt(dist, minDist, 1e-6))
					return false;
			}
			return true; // no matching floors
		}
		return false;
	}

	/**
	 * Snaps z onto a grid of MIN_AUTO_FLOOR_DIST steps anchored at the base floor's working Z. It
	 * rounds down unless z is within 1e-6 of the next grid line up. With baseZ 0 and spacing 3, z
	 * 7 gives div 2.33 and v2 9, so 6 is returned; z 8.9999999 matches v2 and yields 9, where
	 * flooring alone would give 6.
	 */
	private static UnitDouble calcFloorLoc(MerlinData md, Floor[] surrFloors, UnitDouble zud)
	{
		Floor baseFloor = findFloor(surrFloors);
		double z = zud.getValue(Geometry.LENGTH_UNIT);
		double baseZ = baseFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
		double dist = z - baseZ;
		double minDist = md.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
		double div = dist / minDist;
		double v2 = baseZ + minDist * Math.ceil(div);

		if (theUtil.eq(z, v2, 1e-6))
			return new UnitDouble(v2, Geometry.LENGTH_UNIT);

		double v1 = baseZ + minDist * Math.floor(div);
		return new UnitDouble(v1, Geometry.LENGTH_UNIT);
	}

	/**
	 * Looks up an existing floor only; unlike chooseFloor it never creates or moves a floor.
	 */
	public static Floor findFloor(MerlinData md, UnitDouble z)
	{
		return findFloor(md.floors.getSurroundingFloors(z));
	}

	/**
	 * @return the first surrounding floor, or the second if the first is missing
	 */
	private static Floor findFloor(Floor[] surrFloors)
	{
		return surrFloors[0] != null ? surrFloors[0] : surrFloors[1];
	}

	/**
	 * A component without valid bounds maps to the active floor.
	 */
	public static Floor findFloor(MerlinData md, IEgressComp comp)
	{
		AABox bounds = comp.getBounds();
		if (!bounds.isValid())
			return md.activeFloor();
		return findFloor(md, new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT));
	}
}
