package merlin.actions;

import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IOpacity;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.Pair;

/**
 * Select all objects with the same color as those selected.
 */
public class SelectByColor extends AMerlinOp implements IEventObserver {

	public final static UIHook UI_HOOK = new UIHook(
			new SelectByColor(),
			Intl.intl("Select All by Color")
			);

	public SelectByColor() {
		// recompute enabled when imported geometry is selected/deselected
		SelectionObserver.add(this, ImportedGeom.class);
		// Sets the initial enabled state before any selection event arrives.
		update(null);
	}
	
	protected Collection<ImportedGeom> getObjs(MerlinData md) {
		return md.selection.getDeepSelected(ImportedGeom.class);
	}
	
	@Override
	public void update(Events events) {
		setEnabled(!getObjs(MerlinApp.getApp().getData()).isEmpty());
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		// only add if the color and opacity match exactly

		Set<Pair<Color,Float>> selColors = new HashSet<>();
		// Insertion order keeps the new selection in scene traversal order.
		Set<ImportedGeom> selObjects = new LinkedHashSet<>();

		md.beginRead();
		// get all colors selected
		for (ImportedGeom ig : getObjs(md)) {
			// Colors are keyed on the pair of color and opacity value, so equal colors with
			// different opacity do not match.
			selColors.add(getColor(ig));
		}

		// for each imported geometry, check if its color is in the color set
		// if so, the object should be selected
		for (ImportedGeom ig : md.sceneGeom.getDeepMembers(ImportedGeom.class)) {

			Pair<Color,Float> objColor = getColor(ig);
			if (selColors.contains(objColor)) {
				selObjects.add(ig);
			}
		}

		// The read lock is released before the write lock is taken; this unlock is not in a
		// finally block, so an exception thrown while scanning leaves it held.
		md.endRead();
		
		// Every selected geometry matches its own color, so a non-empty selection always yields at
		// least one object.
		if (selObjects.isEmpty()) {
			// this shouldn't happen
			assert false;
			return;
		}
		
		md.beginWrite();
		try {
			Undo.begin(Intl.intl("Select All by Color"));
			md.selection.set(selObjects);
			Undo.end(md);
		} finally {
			md.endWrite();
		}
		
		
	}
	
	/**
	 * Assumes every imported geometry has a non-null opacity property; a null one throws here.
	 */
	private static Pair<Color,Float> getColor(ImportedGeom ig) {
		Color color = (Color)ig.getProperty(MerlinData.COLOR);
		IOpacity opacity = (IOpacity)ig.getProperty(MerlinData.OPACITY);
		return new Pair<>(color, opacity.getValue());
	}


}
