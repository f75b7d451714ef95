package merlin.util;

import java.awt.Point;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;

/**
 * A class that centralizes the logic for handling mouse selection in Merlin.
 *
 */
public class MerlinSelectionLogic {

	/**
	 * Handle an entity being "selected".
	 *
	 * @param app          the current application
	 * @param data         the current merlin data
	 * @param owner        the component the selection happened in
	 * @param ptScreen     the screen point of the selection
	 * @param addToSel     whether selection should be added to the existing
	 *                     selection set or replace it entirely
	 * @param selectParent whether the parent of a hit object should be selected
	 *                     instead of the object itself
	 * @param editObjs     whether the user wants to edit the objects
	 * @param showMeta     whether the context menu should be shown
	 * @param hitObjs      the objects hit at the location of the screen query;
	 *                     only the first one is used
	 */
	public void handleSelectionSingle(
		final MerlinApp app,
		final MerlinData data,
		final java.awt.Component owner,
		final java.awt.Point ptScreen,
		final boolean addToSel,
		final boolean selectParent,
		final boolean editObjs,
		final boolean showMeta,
		final Collection<? extends Object> hitObjs
	) {
		// Only the first hit object is used; with no hits the selection call receives a
		// one-element list holding null, which is skipped, so a replace-selection just clears.
		Object selObj = null;
		data.beginWrite();
		try {
			if(!hitObjs.isEmpty()) {
				selObj = hitObjs.iterator().next();
			}
			// With the context menu requested, an already selected hit keeps the current selection
			// so the menu acts on all of it; otherwise the click selects as usual.
			if(!showMeta || (showMeta && (selObj == null || !data.selection.isSelected(selObj)))) {
				handleSelection(
					addToSel,
					selectParent,
					Arrays.asList(selObj)
				);
			}
		} finally {
			data.endWrite();
		}
		// The menu is shown after the write lock is released, under a read lock, so it sees the
		// finished selection.
		if(showMeta) {
			data.beginRead();
			try {
				showContextMenu(
					app, data,
					owner,
					ptScreen
				);
			} finally {
				data.endRead();
			}
		}
	}

	public void handleSelectionMultiple(
		final MerlinApp app,
		final MerlinData data,
		final java.awt.Component owner,
		final java.awt.Point ptScreen,
		final boolean addToSel,
		final boolean selectParent,
		final boolean editObjs,
		final boolean showMeta,
		final Collection<?> hitObjs
	) {
		// Every hit object is passed on, unlike the single variant, and the selection is always
		// updated even when the menu is shown.
		data.beginWrite();
		try {
			handleSelection(
				addToSel,
				selectParent,
				hitObjs
			);
		} finally {
			data.endWrite();
		}
		if(showMeta) {
			data.beginRead();
			try {
				showContextMenu(
					app, data,
					owner,
					ptScreen
				);
			} finally {
				data.endRead();
			}
		}
	}

	private void showContextMenu(
		final MerlinApp app,
		final MerlinData md,
		final java.awt.Component owner,
		final java.awt.Point ptScreen
	) {
		// Show the context menu at the given screen point.
		final JPopupMenu menu = MerlinApp.getContextMenu();
		// With no context menu registered nothing is shown.
		if(menu != null) {
			md.ui(() -> {
			// Conversion to component coordinates changes the point in place, so a copy keeps the
			// caller's screen point unchanged.
			final Point pt = new Point(ptScreen.x, ptScreen.y); // copy pt (!)
			SwingUtilities.convertPointFromScreen(pt, owner);
			menu.show(owner, pt.x, pt.y);
			});
		}
	}

	/**
	 * Handle the actual process of selecting / deselecting objects.
	 *
	 * @param addToSel     whether selection should be added to the existing selection
	 *                     set or replace it entirely
	 * @param selectParent whether the parent of a given object should be selected
	 *                     instead of the object itself
	 * @param objs         the objects to account for
	 */
	private void handleSelection(final boolean addToSel, final boolean selectParent, final Collection<?extends Object> objs) {
		// The data comes from the application, not from the caller's argument, so both are
		// expected to be the same object.
		final MerlinData data = MerlinApp.getApp().getData();

		// Replacing the selection clears it first, so in this mode every non-null target ends up
		// selected.
		if(!addToSel) {
			data.selection.clear();
		}

		if(objs != null) {
			// queue up objects for selection / deselection
			// the hit objects, for identity lookups
			final Set<Object> hitObjs = new IdentityHashSet<Object>(objs);
			// make sure iteration preserves the same order
			// the objects are given to us in, in case that's important
			final Set<Object> objsToSelect = new LinkedIdentityHashSet<Object>();
			final Set<Object> objsToDeselect = new LinkedIdentityHashSet<Object>();

			for(Object target : objs) {
				if(target == null) {
					continue;
				}
				boolean select = true;
				// If selectParent is set, then only select the parent of the
				// current selection set, not the object itself.
				if(selectParent) {
					// Only the direct parent is taken; a top-level object without a parent is
					// selected itself.
					final Object parent = data.hierarchy.getParent(target); // should we follow the path instead?
					if(parent != null) {
						// Select the parent rather than the child.
						target = parent;
					}
				}
				if(addToSel) {
					// The last element of the path is the target itself, so it is cut to leave
					// only ancestors.
					Object[] pathFromRoot = data.hierarchy.getPath(target);
					pathFromRoot = Arrays.copyOf(pathFromRoot, pathFromRoot.length-1); // remove the last element
					boolean foundSelectedParent = false;
					// When selecting parents, ancestor splitting is skipped and the target simply
					// toggles.
					if(pathFromRoot != null && !selectParent) {
						for(int j=0; j<pathFromRoot.length; ++j) {
							// From the first selected ancestor on, deselect each ancestor
							// and select its children that are off the path to the target
							// (and, at the last level, not hit).
							if(foundSelectedParent || data.selection.isSelected(pathFromRoot[j]) ) {
								foundSelectedParent = true;
								objsToSelect.remove(pathFromRoot[j]);
								objsToDeselect.add(pathFromRoot[j]);
								for(final Object member : data.hierarchy.getChildren(pathFromRoot[j])) {
									// Above the last ancestor, siblings off the path are selected;
									// at the last level, children that were not hit are selected,
									// so the hit target drops out of the selected group.
									if( (j<pathFromRoot.length-1 && member != pathFromRoot[j+1])
										|| (j==pathFromRoot.length-1 && !hitObjs.contains(member)) ) {
										objsToDeselect.remove(member);
										objsToSelect.add(member);
									}
								}
							}
						}
						// The target stays unselected because its selected ancestor has been
						// broken into its other children.
						select = false; // never select the top-level component if parent is selected.
					}
					if(!foundSelectedParent) {
						// With no selected ancestor, adding to the selection toggles the target:
						// selected ones become deselected.
						select = !data.selection.isSelected(target);
					}
				}
				// select or deselect in the active queues
				if(select) {
					// ensure we don't both select and deselect
					objsToDeselect.remove(target);
					objsToSelect.add(target);
				} else {
					objsToSelect.remove(target);
					objsToDeselect.add(target);
				}
			}
			// Deselection runs before selection so an object queued in both can only end up
			// selected; the loops already keep the two queues disjoint.
			data.selection.deselectAll(objsToDeselect);
			data.selection.selectAll(objsToSelect);
		}
	}
}
