/*
 * Helpers shared by paste handlers: mapping a root class name to its model composite, choosing
 * where to insert, inserting through undo, and renaming. getBestPasteTarget takes the default root
 * plus the selected composites and leaves, keeps those whose hierarchy path runs through the
 * default root, finds on each path the deepest composite that compositeCanContain accepts, and
 * returns the deepest of those. renamePasteObj picks a name not used by the future siblings.
 */
package merlin.actions.copypaste;

import inferno.data2.ElevatorLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;

import melvotra.gui.IDomainObject;

public class PasteHandlerUtil {

	public static boolean isGeomRoot(String mdRootClassName) {
		return GeomComposite.class.getName().equals(mdRootClassName) ||
				FloorComposite.class.getName().equals(mdRootClassName) ||
				ElevatorRoot.class.getName().equals(mdRootClassName);		
	}
	
	@SuppressWarnings("unchecked")
	public static Composite<ICompElement> getGeomRoot(MerlinData md, String mdRootClassName) {
		Composite<? extends ICompElement> root;
		if (GeomComposite.class.getName().equals(mdRootClassName)) {
			root = md.sceneGeom;
		} else if (FloorComposite.class.getName().equals(mdRootClassName)) {
			root = md.floors;
		} else if (ElevatorRoot.class.getName().equals(mdRootClassName)) {
			root = md.elevators;
		} else {			
			// getDefaultRoot checks isGeomRoot first, so it never reaches this throw.
			throw new IllegalArgumentException("No root for " + mdRootClassName);
		}
				
		return (Composite<ICompElement>) root;
	}

	public static Composite<ICompElement> getDefaultRoot(MerlinData md, Map.Entry<IDomainObject, String> pasteEntry) {
		IDomainObject pasteObj = pasteEntry.getKey();
		String mdRootClassName = pasteEntry.getValue();
		if (isGeomRoot(mdRootClassName)) {
			return getGeomRoot(md, mdRootClassName);
		} else {
			// Non-geometry roots are resolved through the entry point registered for the object.
			EntryPoint ep = EntryPointFactory.get(pasteObj);
			return ep.getRootComposite(md, pasteEntry.getKey());
		}		
	}
	
	public static void pasteInto(MerlinData md, Composite dest, Map.Entry<IDomainObject,String> pasteEntry) {
		// The AddOp is performed at once and its result recorded as an undo entry, so the
		// insertion reverts with the enclosing undo block.
		Undo.UndoOp op = new Undo.AddOp(dest, Arrays.asList(pasteEntry.getKey()));
		Undo.insertEntry(md, op.perform(md.selection));		
	}
	

	
	
	/**
	 * Rules are checked in order and the first failing one returns false; an object passing all of
	 * them is accepted.
	 */
	public static boolean compositeCanContain(Composite comp, IDomainObject obj) {
		
		// cannot nest OCC Group
		if (OccGroupObj.class.isAssignableFrom(comp.getClass())) {
			return false;
		}
		
		// elevator groups are exclusively under elevator root		
		if (ElevatorGroup.class.isAssignableFrom(obj.getClass()) && !ElevatorRoot.class.isAssignableFrom(comp.getClass())) {
			return false;
		}
		// elevator groups hold only elevators
		if (ElevatorGroup.class.isAssignableFrom(comp.getClass()) && !Elevator.class.isAssignableFrom(obj.getClass())) {
			return false;
		}

		// certain behaviors / elevator comps allow only a type
		Map<Class,Class> exclusiveParentChildMap = new HashMap<>();
		exclusiveParentChildMap.put(Behavior.class,   IBehaviorAction.class);
		exclusiveParentChildMap.put(Elevator.class,   ElevatorLevel.class);
			
		for (Map.Entry<Class, Class> entry : exclusiveParentChildMap.entrySet()) {			
			Class<Composite> parentClass = entry.getKey();
			Class<IDomainObject> childClass = entry.getValue();

			if (parentClass.isAssignableFrom(comp.getClass()) && !childClass.isAssignableFrom(obj.getClass())) {
				return false;
			} else if (childClass.isAssignableFrom(obj.getClass()) && !parentClass.isAssignableFrom(comp.getClass())) {
				return false;
			}
		}
		
		
		

		return true;
		
		
	}
	
	/**
	 * Returns null when no composite on the path accepts the object.
	 */
	private static Composite getDeepestComposite(IDomainObject pasteObj, Object[] path) {
		Composite deepest = null;
		for (Object obj : path) {
			if (!(obj instanceof Composite)) { continue; }
			
			// path runs from the root down, so the last composite that can take the object is the deepest
			if (compositeCanContain((Composite) obj, pasteObj)) {
				deepest = (Composite) obj;
			}
		}
		return deepest;
	}
	
	public static Composite getBestPasteTarget(
			MerlinData md, IDomainObject pasteObj, Composite defaultRoot, 
			Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves
	) {		
		// A set, so a default root that is also selected counts once.
		Set<Object> potentialTargets = new HashSet<>();
		potentialTargets.add(defaultRoot);
		potentialTargets.addAll(selectedComposites);
		potentialTargets.addAll(selectedLeaves);

		Map<Composite,Object[]> compatTargets = new HashMap<>();
		
		for (Object obj : potentialTargets) {
			Object[] path = md.hierarchy.getPath(obj);
			// path[0] is the hierarchy top, so requiring path[1] to be the default root keeps only
			// that root and its descendants; a selection under another root is skipped.
			if (path == null || path.length <= 1 || path[1] != defaultRoot) { continue; } // not a valid child
			
			Composite deepestComp = getDeepestComposite(pasteObj, path);
			
			if (deepestComp != null) {
				// The composite's own path is used, so its length measures how deep the composite
				// sits.
				Object[] deepestPath = md.hierarchy.getPath(deepestComp);
				compatTargets.put(deepestComp, deepestPath);
			}
		}
		
		List<Composite> sortedTargets = new ArrayList<>(compatTargets.keySet());
		// Longest path first, so the deepest compatible composite wins; ties keep the hash map's
		// key order.
		Collections.sort(sortedTargets, (a,b) -> {
			Object[] pathToA = compatTargets.get(a);
			Object[] pathToB = compatTargets.get(b);
			return Integer.compare(pathToB.length, pathToA.length);
		});
		
		// Null when no candidate lies under the default root.
		return compatTargets.isEmpty() ? null : sortedTargets.get(0);
	}
	
	
		

	
	
	/**
	 * Non-INamed objects are left as they are. Example: "Room" with siblings "Room" and "Room -
	 * Copy" becomes "Room - Copy (2)".
	 */
	public static void renamePasteObj(Collection<INamed> siblingsToBe, IDomainObject pasteObj) {
		if (pasteObj instanceof INamed) {			
			Collection<String> inUseNames = new HashSet<>();
			for (INamed siblingToBe : siblingsToBe) {
				inUseNames.add(siblingToBe.getName());				
			}
			
			final String srcName = ((INamed) pasteObj).getName();
			String dstName = srcName;
			if (inUseNames.contains(dstName)) {
				dstName = String.format("%s - Copy", srcName);
			}
			
			// Numbering starts at 2 because the unnumbered "- Copy" name is tried first.
			int n = 2;
			while (inUseNames.contains(dstName)) {
				dstName = String.format("%s - Copy (%d)", srcName, n);
				n++;
			}	
			
			((INamed) pasteObj).setName(dstName);				
		}
	}

}
