package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Predicates;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;

public class TransformAction extends AMerlinOp
{

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		/** should not be run; instead invoke transform directly */
	}

	/**
	 * Returns a filtered collection only of instances containing {@link IMerlinGeomSrc}.
	 * <p>
	 * Instances of {@link ICompElement} are replaced in the returned collection by
	 * their deep members that implement {@link IMerlinGeomSrc}.
	 */
	public static Collection<IMerlinGeomSrc> getGeom(Collection<? extends IMerlinObj> objs)
	{
		return MerlinUtil.flatten(objs, IMerlinGeomSrc.class);
	}

	/**
	 * Returns a filtered set of the selected objects that are {@link IMerlinGeomSrc}
	 * instances or {@link Composite} instances with deep {@link IMerlinGeomSrc} members.
	 * <p>
	 * Selected root groups (floors and direct {@link MerlinData} children) are
	 * replaced by their members.
	 * <p>
	 * {@link ElevatorDoor} and {@link ElevatorRoom} objects are removed if selected.
	 */
	public static Set<IMerlinObj> getValidObjs(MerlinData md)
	{
		Set<IMerlinObj> selObjs = md.selection.getSelected(IMerlinObj.class);
		flattenRoots(md, selObjs);
		modifySelElevatorComponents(md, selObjs);

		// Composites are kept only when some deep member has geometry to transform.
		return MerlinUtil.filter(selObjs, new Predicate<IMerlinObj>() {
			@Override
			public boolean test(IMerlinObj o)
			{
				if (o instanceof Composite)
					return !((Composite<?>) o).getDeepMembers(IMerlinGeomSrc.class).isEmpty();
				else
					return o instanceof IMerlinGeomSrc;
			}
		});
	}

	/**
	 * Repeats until a pass promotes nothing; a parent is skipped when it or an ancestor is already
	 * selected or promoted in that pass, so a promoted parent never sits under another promoted
	 * one.
	 */
	private static Collection<? extends IMerlinObj> promoteSelection(MerlinData md, Set<IMerlinObj> selection)
	{
		/**
		 * if all children of an {@link IMember} object are selected, remove all of
		 * the children instances and replace with the parent in the selection.
		 * Iterative ascent implementation - stop when no more promotion is possible
		 */

		Set<IMerlinObj> newSelObjs = new LinkedIdentityHashSet<>();
		List<Object> remSelObjs = new ArrayList<>();
		Set<IMerlinObj> testParents = new LinkedIdentityHashSet<>();

		while (true)
		{
			// collect the parents of all selected objects
			parents: for (IMerlinObj obj : selection)
			{
				if (newSelObjs.contains(obj))
					// was already promoted
					continue parents;
				Object parent = md.hierarchy.getParent(obj);
				if (parent instanceof IMerlinObj)
					testParents.add((IMerlinObj) parent);
			}

			// promote each parent whose children are all selected and which has no
			// selected or promoted ancestor
			parents: for (IMerlinObj parent : testParents)
			{
				if (containsAncestor(newSelObjs, selection, md, parent))
					// an ancestor was already promoted
					continue parents;

				// Promotion needs every child selected; an object with no children passes this
				// test trivially.
				if (selection.containsAll(md.hierarchy.getChildren(parent)))
				{
					// promote parent
					newSelObjs.add(parent);
					remSelObjs.addAll(md.hierarchy.getChildren(parent));
				}
			}

			// adjust selections
			if (newSelObjs.isEmpty() && remSelObjs.isEmpty())
				return selection;

			selection.removeAll(remSelObjs);
			selection.addAll(newSelObjs);

			// reset for next iteration
			newSelObjs.clear();
			remSelObjs.clear();
			testParents.clear();
		}

	}

	private static boolean containsAncestor(Set<IMerlinObj> set1,
											Set<IMerlinObj> set2,
											MerlinData md,
											Object obj)
	{
		// The walk includes obj itself and stops at the first parent that is not an IMerlinObj.
		for (; obj instanceof IMerlinObj; obj = md.hierarchy.getParent(obj))
			if (set1.contains(obj) || set2.contains(obj))
				return true;
		return false;
	}

	private static void flattenRoots(MerlinData md, Set<IMerlinObj> objs)
	{
		List<IMerlinObj> toAdd = new ArrayList<>();
		List<IMerlinObj> toRemove = new ArrayList<>();

		for (IMerlinObj obj : objs)
			flattenRoots(md, obj, toAdd, toRemove);

		objs.removeAll(toRemove);
		objs.addAll(toAdd);
	}

	/**
	 * Create a list of replacement members for groups which are floors or direct
	 * {@link MerlinData} children.
	 */
	private static boolean flattenRoots(MerlinData md,
										IMerlinObj obj,
										List<IMerlinObj> addObjs,
										List<IMerlinObj> removeObjs)
	{
		if (!(obj instanceof Composite))
			return false;

		@SuppressWarnings("unchecked")
		Composite<? extends ICompElement> group = (Composite<? extends ICompElement>) obj;

		// Floors and top-level groups are replaced by their members, and nested root groups are
		// expanded recursively, so the roots themselves are never transformed or copied.
		if (isDuplicateRoot(md, group))
		{
			removeObjs.add(group);
			for (IMerlinObj child : group.getMembers())
				if (!flattenRoots(md, child, addObjs, removeObjs))
					addObjs.add(child);
			return true;
		}

		return false;
	}

	/**
	 * Tests whether a {@link Composite} instance is a {@link Floor} or a direct child
	 * in the {@link MerlinData} hierarchy.
	 */
	private static boolean isDuplicateRoot(MerlinData md, Composite<?> group)
	{
		return (group instanceof Floor) || md.getChildren().contains(group);
	}

	/** remove selected elevator components */
	private static void modifySelElevatorComponents(MerlinData md, Set<IMerlinObj> objs)
	{
		List<IMerlinObj> toRemove = new ArrayList<>();
		toRemove.addAll(theUtil.filter(objs, ElevatorDoor.class));
		toRemove.addAll(theUtil.filter(objs, ElevatorRoom.class));
		objs.removeAll(toRemove);
	}

	/**
	 * Transforms the given objects in place if numCopies is 0; otherwise creates one
	 * transformed copy of the objects per xform.
	 * <p>
	 * All members of all returned lists are set in the {@link MerlinData} selection.
	 * <p>
	 * Clean function applies to new or modified {@link EgressRoom} instances.
	 *
	 * @return a list per copy of the copied objects managed by their appropriate
	 *         parents; empty when transforming in place.
	 */
	public static List<List<IMerlinObj>> transform(MerlinApp app,
													MerlinData md,
													Consumer<? super EgressRoom> toClean,
													Collection<? extends IMerlinObj> objs,
													int numCopies,
													TransformInfo... xforms)
	{
		return transformImpl(app, md, toClean, objs, numCopies, xforms);
	}

	/**
	 * Bit 1 is set only when none of the transforms contains a scaling step; an empty transform
	 * array also sets it.
	 */
	public static int getSubtractOptions(TransformInfo... xforms)
	{
		// option 1 is set when no transform scales
		int sopts = 0;
		boolean noScaling = Stream.of(xforms)
									.map(ti -> ti.xform)
									.allMatch(xform -> TransformUtil.findTransformLastToFirst(xform,
																								TransformUtil.SCALING_FILTER) == null);
		if (noScaling)
			sopts |= 1;
		return sopts;
	}

	/**
	 * Transforms the given objects in place if numCopies is 0; otherwise creates one
	 * transformed copy of the objects per xform.
	 * <p>
	 * All members of all returned lists are set in the {@link MerlinData} selection.
	 * <p>
	 * Clean function applies to new or modified {@link EgressRoom} instances.
	 *
	 * @return a list per copy of the copied objects managed by their appropriate
	 *         parents; empty when transforming in place.
	 */

	@SuppressWarnings("unchecked")
	private static List<List<IMerlinObj>> transformImpl(MerlinApp app,
														MerlinData md,
														Consumer<? super EgressRoom> toClean,
														Collection<? extends IMerlinObj> objs,
														int numCopies,
														TransformInfo... xforms)
	{

		// In-place mode takes exactly one transform; copy mode needs one transform per copy, so
		// three copies need three transforms.
		assert (numCopies == 0 && xforms.length == 1) || xforms.length == numCopies;

		int sopts = getSubtractOptions(xforms);

		if (numCopies == 0)
		{
			// Restore points are taken before any geometry changes so undo returns the
			// pre-transform state.
			Collection<IRestorable> rest = MerlinUtil.flatten(objs, IRestorable.class);
			Undo.insertUndoEntry_restore(md, rest);

			TransformInfo xform = xforms[0];

			List<EgressRoom> subtractors = new ArrayList<>();

			for (IMerlinGeomSrc obj : getGeom(objs))
			{
				obj.transform(xform);
				if (obj instanceof EgressRoom)
					subtractors.add((EgressRoom) obj);
			}

			// Moved rooms cut away overlapping geometry; with no scaling in the transforms option
			// bit 1 is passed.
			SubtractAction.subtract(app, md, sopts, toClean, subtractors);

			// remember all objects potentially affected movement-wise
			Collection<IEgressComp> sortable = FloorSortActions.getSortableObjs(md, objs);

			// modify all affected doors, agent paths within floors
			FloorSortActions.updateComponentFloors(md, sortable);

			// In-place transforms produce no new objects, so the returned list is empty and the
			// selection is left as it was.
			return Collections.EMPTY_LIST;
		}

		// Identity-based and insertion-ordered so copies are made in selection order and
		// equal-but-distinct objects are each copied; modifyCopyObjs mutates this set, not the
		// caller's collection.
		Set<IMerlinObj> srcObjs = new LinkedIdentityHashSet<>(objs);

		// Must run before copying: it swaps behavior members in srcObjs for the behaviors
		// themselves and yields the filter that keeps out-of-set geometry actions from being
		// transformed.
		Predicate<IMerlinObj> xformFilter = modifyCopyObjs(md, srcObjs);

		List<List<IMerlinObj>> newObjs = new ArrayList<>(numCopies);
		int copy = 0;
		for (TransformInfo ti : xforms)
		{
			Map<IMerlinObj, IMerlinObj> copyMap = new LinkedIdentityHashMap<>();
			List<IMerlinObj> copiedObjs = new ArrayList<>(objs.size());
			newObjs.add(copiedObjs);
			String copyDesc = String.format(Intl.intl("_%s"), ++copy);
			for (IMerlinObj obj : srcObjs)
			{
				IMerlinObj newObj = copy(md, copyMap, ti, xformFilter, obj);
				// An unchanged identity means nothing was cloned, so there is nothing to name, add
				// to a parent or record for undo.
				if (newObj == obj)
					continue;
				if (newObj instanceof INamed)
				{
					String newName = ((INamed) newObj).getName() + copyDesc;
					((INamed) newObj).setName(newName);
				}
				// The copy is added beside its source under the same parent; a source with no
				// Composite parent fails the cast here.
				Composite<?> parent = (Composite<?>) md.hierarchy.getParent(obj);

				// newObj is already cloned from obj, so operate directly
				Undo.insertUndoEntry_delete(md, parent, newObj);
				parent.add((ICompElement) newObj);

				copiedObjs.add(newObj);
			}
			// References are rewired only after the whole copy set exists, so links between
			// objects copied in the same pass resolve to each other's copies.
			fixRefs(srcObjs, copyMap);

			for (EgressRoom newRoom : MerlinUtil.flatten(copiedObjs, EgressRoom.class))
				newRoom.setColor(theUtil.newRandomColor());

		}

		// remember all objects potentially affected movement-wise
		List<IEgressComp> sortableComps = new ArrayList<>();
		for (List<IMerlinObj> xformedObjs : newObjs)
			sortableComps.addAll(FloorSortActions.getSortableObjs(md, xformedObjs));

		// modify all affected doors, agent paths within floors
		FloorSortActions.updateComponentFloors(md, sortableComps);

		// each transformation set is subtracted together with all later sets
		for (int m = 0; m < newObjs.size(); ++m)
		{
			List<IMerlinObj> xformedObjs = new ArrayList<>(newObjs.get(m));

			for (int n = m + 1; n < newObjs.size(); ++n)
				xformedObjs.addAll(newObjs.get(n));

			Collection<EgressRoom> newXformedRooms = MerlinUtil.flatten(xformedObjs, EgressRoom.class);
			newXformedRooms.forEach(toClean);

			SubtractAction.subtract(app, md, sopts, toClean, newXformedRooms);
		}

		// Only copies still attached to a parent are selected, because subtraction may have
		// detached some of them.
		md.selection.clear();

		for (List<IMerlinObj> xformedObjs : newObjs)
		{
			for (IMerlinObj obj : xformedObjs)
				if (md.hierarchy.getParent(obj) != null)
					md.selection.select(obj);
		}

		return newObjs;
	}

	/**
	 * Clone obj, recording in copyMap, and transform by ti where xformFilter accepts.
	 */
	@SuppressWarnings("unchecked")
	private static IMerlinObj copy(MerlinData md,
									Map<IMerlinObj, IMerlinObj> copyMap,
									TransformInfo ti,
									Predicate<IMerlinObj> xformFilter,
									IMerlinObj obj)
	{
		try
		{
			IMerlinObj copiedObj;

			// Elevators are copied by copyElevator so their rooms, doors, level data, discharge
			// room and priority list all point at the new rooms.
			if (obj instanceof Elevator)
				copiedObj = copyElevator((Elevator) obj, ti, copyMap);
			else if (obj instanceof Composite)
			{
				Composite<? extends ICompElement> group = (Composite<? extends ICompElement>) obj;
				// The clone is emptied and refilled with recursively copied members so children
				// are not shared between the source and the copy.
				Composite<? extends ICompElement> newGroup = (Composite<? extends ICompElement>) group.clone();
				newGroup.clear();

				for (ICompElement child : group.getMembers())
					newGroup.add((ICompElement) copy(md, copyMap, ti, xformFilter, child));

				copiedObj = newGroup;
			} else if (obj instanceof IMerlinGeomSrc)
			{
				IMerlinGeomSrc newObj = (IMerlinGeomSrc) obj.clone();

				// Geometry is always cloned but transformed only where the filter accepts, leaving
				// behavior actions outside the copy set in their original position.
				if (xformFilter.test(obj))
					newObj.transform(ti);

				copiedObj = (IMerlinObj) newObj;
			} else
				copiedObj = (IMerlinObj) obj.clone();

			// Every copied object, including nested members, is recorded so fixRefs can map old
			// references to new ones.
			copyMap.put(obj, copiedObj);

			return copiedObj;
		} catch (Throwable thrown)
		{
			// Rethrows checked exceptions from clone unchanged without declaring them.
			throw sneakyThrow(thrown);
		}
	}

	private static Elevator copyElevator(Elevator obj, TransformInfo ti, Map<IMerlinObj, IMerlinObj> copyMap)
	{
		// all ElevatorRoom objects included cause all to be copied

		Elevator newElevator = (Elevator) obj.clone();
		Map<ElevatorRoom, ElevatorRoom> roomClones = new LinkedIdentityHashMap<>();
		for (ElevatorRoom er : obj.getMembers(ElevatorRoom.class))
		{
			// Doors of elevator rooms are transformed separately from their room clone.
			ElevatorRoom clone = er.clone(true, true, copyMap);
			clone.transform(ti);
			for (ElevatorDoor door : MerlinUtil.filter(clone.getDoors(), ElevatorDoor.class))
				door.transform(ti);

			roomClones.put(er, clone);
			copyMap.put(er, clone);
			newElevator.add(clone);
			newElevator.setLevelData(clone, obj.getLevelData(er));
		}

		// A discharge room that is not among this elevator's rooms maps to null.
		newElevator.setDischargeRoom(roomClones.get(obj.getDischargeRoom()));

		// An empty priority list is left as cloned rather than replaced.
		if (!obj.getLevelPriority().isEmpty())
		{
			List<ElevatorRoom> oldPriority = obj.getLevelPriority();
			List<ElevatorRoom> newPriority = new ArrayList<>(oldPriority.size());

			for (ElevatorRoom er : oldPriority)
				newPriority.add(roomClones.get(er));

			newElevator.setLevelPriority(newPriority);
		}
		return newElevator;
	}

	/**
	 * Replaces the members of behaviors referencing the copy objects by the behaviors
	 * themselves, and returns a filter rejecting the geometry actions of those
	 * behaviors that lie outside the copy objects, so they are not transformed.
	 */
	private static Predicate<IMerlinObj> modifyCopyObjs(MerlinData md, Set<IMerlinObj> copyObjs)
	{
		Set<IMerlinObj> excludeObjs = new IdentityHashSet<>();
		Set<Behavior> behaviorsInUse = new LinkedIdentityHashSet<>();

		Dependencies.getObjReferences(copyObjs,
										Behavior.class,
										Predicates.alwaysTrue(),
										(src, target) -> behaviorsInUse.add(target));

		// behaviors referencing the copy objects are copied as a whole
		if (!behaviorsInUse.isEmpty())
		{
			Set<IMerlinObj> flattened = new LinkedIdentityHashSet<>(MerlinUtil.flatten(copyObjs, IMerlinObj.class));
			Set<Behavior> copyBehaviors = behaviorsInUse;

			// remove non copy behaviors
			for (Iterator<Behavior> bit = copyBehaviors.iterator(); bit.hasNext();)
			{
				Behavior behavior = bit.next();
				// Behaviors not referencing any copied object are dropped; kept ones have their
				// outside geometry actions added to the exclusion set.
				if (getCopyBehavior(behavior, flattened))
					getExcludeCopyObjs(behavior, flattened, excludeObjs);
				else
				bit.remove();
			}

			// A behavior's own members are removed from the copy set so that copying the whole
			// behavior does not also copy those members separately.
			for (Behavior behavior : copyBehaviors)
				copyObjs.removeAll(behavior.getDeepMembers(IMerlinObj.class));

			copyObjs.addAll(copyBehaviors);
		}

		return Filters.reject(excludeObjs);
	}

	/**
	 * Returns {@code true} if the behavior references any instances of
	 * flattenedCopyObjs.
	 */
	private static boolean getCopyBehavior(Behavior behavior, Set<? extends IMerlinObj> flattenedCopyObjs)
	{
		// A behavior inside the copy set counts as referenced even if none of its actions point at
		// copied objects.
		if (flattenedCopyObjs.contains(behavior))
			return true;
		for (IBehaviorAction action : behavior.getDeepMembers(IBehaviorAction.class))
		{
			if (action instanceof GotoElevators)
			{
				GotoElevators ge = (GotoElevators) action;
				for (Elevator el : ge.getElevators())
				{
					if (flattenedCopyObjs.contains(el))
						return true;
				}
			}
			else if (action instanceof GotoRooms)
			{
				GotoRooms gr = (GotoRooms) action;
				for (IEgressOccupiable room : gr.getRooms())
					if (flattenedCopyObjs.contains(room))
						return true;
			}
			else if (action instanceof GotoExits)
			{
				GotoExits ge = (GotoExits) action;
				for (EgressDoor exit : ge.get(GotoExits.PROP_EXITS))
				{
					if (flattenedCopyObjs.contains(exit))
						return true;
				}
			} else if (action instanceof IMerlinGeomSrc)
			{
				if (flattenedCopyObjs.contains(action))
					return true;
			}
		}
		return false;
	}

	/**
	 * Identifies geometry actions of the behavior which are not contained by
	 * flattenedCopyObjs and puts them in excludeCopyObjs.
	 */
	private static void getExcludeCopyObjs(	Behavior behavior,
											Set<? extends IMerlinObj> flattenedCopyObjs,
											Set<IMerlinObj> excludeCopyObjs)
	{
		for (IBehaviorAction action : behavior.getDeepMembers(IBehaviorAction.class))
		{
			if ((action instanceof IMerlinGeomSrc) && !flattenedCopyObjs.contains(action))
				excludeCopyObjs.add(action);
		}
	}

	/**
	 * Fixes the references of copied agents, behaviors and occupant sources to point
	 * at the copies.
	 */
	private static void fixRefs(Collection<? extends IMerlinObj> copyObjs, Map<IMerlinObj, IMerlinObj> copyMap)
	{
		// Iterates the source objects and looks up each copy, so only objects actually cloned in
		// this pass are rewired; sources that were not copied map to null and are skipped.
		for (IMerlinObj obj : MerlinUtil.flatten(copyObjs, IMerlinObj.class))
		{
			obj = copyMap.get(obj);
			if (obj == null)
				continue;
			if (obj instanceof EgressAgent)
				fixRefs(copyMap, (EgressAgent) obj);
			else if (obj instanceof Behavior)
				fixRefs(copyMap, (Behavior) obj);
			else if (obj instanceof OccSourceObj)
				fixRefs(copyMap, (OccSourceObj) obj);
		}
	}

	/**
	 * Copied behaviors are keyed by identity in the new distribution; the first replacement copies
	 * the whole map so untouched entries keep their weights, and the urn is rebuilt only when at
	 * least one behavior was replaced.
	 */
	private static void fixRefs(Map<IMerlinObj, IMerlinObj> copyMap, OccSourceObj os)
	{
		IEgressComp comp = os.getComponent();
		if (comp != null)
		{
			IMerlinObj copy = copyMap.get(comp);
			if (copy instanceof IEgressComp)
				os.set(OccSourceObj.PROP_COMPONENT, (IEgressComp) copy);
		}

		IUrn<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST);
		Map<Behavior, Double> dist = behaviors.getWeights();
		Map<Behavior, Double> newDist = null;

		for (Map.Entry<Behavior, Double> entry : dist.entrySet())
		{
			IMerlinObj copy = copyMap.get(entry.getKey());
			if (copy instanceof Behavior)
			{
				if (newDist == null)
					newDist = new LinkedIdentityHashMap<>(dist);
				newDist.remove(entry.getKey());
				newDist.put((Behavior) copy, entry.getValue());
			}
		}
		if (newDist != null)
			os.set(OccSourceObj.PROP_BEHAVIOR_DIST, UrnUtil.newUrn(newDist));
	}

	private static void fixRefs(Map<IMerlinObj, IMerlinObj> copyMap, EgressAgent agent)
	{
		IMerlinObj cbehavior = copyMap.get(agent.getBehavior());
		if (cbehavior instanceof Behavior)
			agent.setBehavior((Behavior) cbehavior);
	}

	private static void fixRefs(Map<IMerlinObj, IMerlinObj> copyMap, Behavior behavior)
	{
		for (IBehaviorAction action : behavior.getDeepMembers(IBehaviorAction.class))
		{
			if (action instanceof GotoExits)
			{
				GotoExits ge = (GotoExits) action;
				Set<EgressDoor> oldExits = ge.get(GotoExits.PROP_EXITS);
				Set<EgressDoor> newExits = fixSetRefs(copyMap, oldExits, EgressDoor.class);
				ge.set(GotoExits.PROP_EXITS, newExits);
			}
			if (action instanceof GotoElevators)
			{
				GotoElevators ge = (GotoElevators) action;
				Set<Elevator> oldElevators = ge.getElevators();
				Set<Elevator> newElevators = fixSetRefs(copyMap, oldElevators, Elevator.class);
				ge.setElevators(newElevators);
			} else if (action instanceof GotoRooms)
			{
				GotoRooms gr = (GotoRooms) action;
				Set<IEgressOccupiable> oldRooms = gr.getRooms();
				Set<IEgressOccupiable> newRooms = fixSetRefs(copyMap, oldRooms, IEgressOccupiable.class);
				gr.setRooms(newRooms);
			}
		}
	}

	private static <T> Set<T> fixSetRefs(Map<IMerlinObj, IMerlinObj> copyMap, Set<T> oldSet, Class<T> type)
	{
		// Returns the original set unchanged when none of its members were copied, so untouched
		// actions keep sharing their set; otherwise members without a copy of the requested type
		// are kept as they were.
		if (containsAny(copyMap.keySet(), oldSet))
		{
			Set<T> newSet = new LinkedIdentityHashSet<>(oldSet.size());
			for (T obj : oldSet)
			{
				IMerlinObj newObj = copyMap.get(obj);
				if (type.isInstance(newObj))
					obj = type.cast(newObj);
				newSet.add(obj);
			}
			return newSet;
		} else
			return oldSet;
	}

	private static <T> boolean containsAny(Set<T> coll, Collection<?> testObjs)
	{
		if (coll.isEmpty())
			return false;
		for (Object obj : testObjs)
			if (coll.contains(obj))
				return true;
		return false;
	}

	/** Rethrows any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
