/*
 * Swing actions for views: saving the scene camera into views, resetting the camera from a view,
 * adding, resetting and creating section boxes, duplicating views, setting the active view and
 * adding new views. Most actions take a context flag: the context-menu form acts on the selection,
 * while the other form acts on the active view and gets an accelerator. For each action,
 * updateEnabled derives its enabled state, and often its label and tooltip, from the selection and
 * change events. actionPerformed gathers the targets and hands a Task to the domain's task
 * manager. Static helpers at the end compute padded section-box bounds and build the shared view
 * and section-box tasks.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.swing.JOptionPane;

import eltabex.Accelerators;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.ChangeOrderTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.SetActiveViewTask;
import eltabex.domain.tasks.ViewPropTask;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.domain.view.ViewMgr;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.gui.guiAction;
import melvotra.scene3d.nativebuffered.BoundsCalculator;
import melvotra.scene3d.nativebuffered.Object3D;
import melvotra.util.AUndoableTask;
import melvotra.util.CompositeTask;
import melvotra.util.Events;
import melvotra.util.IFilteredCollection;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * Actions related to Views.
 */
public class ViewActions {

	/**
	 * Saves the current modelView view state to the selected view (or active
	 * view).
	 */
	public static class SaveViewpoint extends guiAction {
		/**
		 * True for the context-menu form, which saves into selected views or viewpoints; false for
		 * the form that always targets the active view.
		 */
		private final boolean d_context;

		public SaveViewpoint(boolean context) {
			super(Intl.intl("Save Viewpoint"));

			d_context = context;
			if (!d_context) {
				putValue(SHORT_DESCRIPTION, Intl.intl("Saves the current viewpoint to the active view."));
				putValue(ACCELERATOR_KEY, Accelerators.SAVE_VIEWPOINT);
			}
		}

		/**
		 * Only the context form changes its enabled state, label and tooltip here, and only when
		 * the selection changed; the other form keeps its constructor text.
		 */
		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			if (d_context) {
				if (selChanged) {
					Pair<String, String> enText = getEnabledText(domain);
					setEnabled(enText != null);
					if (enText != null) {
						setName(enText.v1);
						putValue(SHORT_DESCRIPTION, enText.v2);
					}
				}
			}
		}

		/**
		 * Returns the name and tooltip pair, or null to disable. A single exclusively selected
		 * View takes priority; otherwise any selected CameraState enables the action. Two selected
		 * views and no camera states fail the size check and find no cameras, so the result is
		 * null.
		 */
		private Pair<String, String> getEnabledText(PyroMod domain) {
			EltaBexSelectionModel sel = domain.getSelectionModel();
			IFilteredCollection<View> selViews = sel.getSelected(View.class);
			Pair<String, String> enabled;

			if (selViews.isExclusive() && selViews.size() == 1) {
				enabled = new Pair<>(Intl.intl("Save Viewpoint"),
						Intl.intl("Saves the current viewpoint to the selected view."));
			} else {
				IFilteredCollection<CameraState> selCams = sel.getSelected(CameraState.class);
				if (!selCams.isEmpty()) {
					enabled = new Pair<>(Intl.intl("Save Viewpoint"),
							Intl.intl("Saves the current viewpoint to the selected viewpoint(s)."));
				} else {
					enabled = null;
				}
			}
			return enabled;
		}

		private static final long serialVersionUID = 2377655270982195770L;

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod domain = EltaBex.getApp().getMediator();
			List<View> views;
			if (d_context) {
				// The LinkedHashSet merges selected views with the parents of selected camera
				// states. A view reached both ways is saved once, in selection order. The cast
				// expects every selected camera state to hang under a View.
				Set<View> viewSet = new LinkedHashSet<>(domain.getSelectionModel().flatten(View.class));
				for (CameraState cstate : domain.getSelectionModel().flatten(CameraState.class)) {
					viewSet.add((View) cstate.getParent());
				}
				views = new ArrayList<>(viewSet);
			} else {
				// The non-context form always saves into the active view alone.
				views = Arrays.asList(domain.getViews().getActiveView());
			}
			run(domain, views);
		}

		private void run(PyroMod domain, List<View> views) {
			// The model view builds the save task, and running it through the task manager records
			// it under the "Save Viewpoint" name.
			final Task t = EltaBex.getApp().getModelView().taskSaveViewState(domain, views);
			domain.getTaskManager().exec(t, Intl.intl("Save Viewpoint"));
		}
	}

	/**
	 * Sets the Scene Viewer camera to the state of the active view or selected
	 * viewpoint.
	 */
	public static class ShowViewpoint extends guiAction {
		private final boolean d_context;

		public ShowViewpoint(boolean context) {
			super(context ? Intl.intl("Reset to Selected Viewpoint") : Intl.intl("Reset to Viewpoint"));

			d_context = context;
			final String tt = d_context ? Intl.intl("Resets the scene camera to the selected viewpoint.")
					: Intl.intl("Resets the scene camera to the viewpoint of the active view.");
			putValue(SHORT_DESCRIPTION, tt);
			if (!d_context) {
				putValue(ACCELERATOR_KEY, Accelerators.SHOW_VIEWPOINT);
			}
		}

		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			setEnabled(getEnabled(domain));
		}

		/**
		 * In context mode the action is enabled for one exclusively selected view that has a
		 * stored camera, or for one exclusively selected camera state. A lone view without a
		 * camera falls through to the camera-state check.
		 */
		private boolean getEnabled(PyroMod domain) {
			if (d_context) {
				IFilteredCollection<View> views = domain.getSelectionModel().getSelected(View.class);
				if (views.size() == 1 && views.isExclusive() && views.iterator().next().get(View.PROP_CAMERA) != null) {
					return true;
				}
				IFilteredCollection<CameraState> cams = domain.getSelectionModel().getSelected(CameraState.class);
				if (cams.size() == 1 && cams.isExclusive()) {
					return true;
				}

				return false;
			} else {
				return domain.getViews().getActiveView().get(View.PROP_CAMERA) != null;
			}
		}

		private static final long serialVersionUID = -8747821806111685304L;

		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex app = EltaBex.getApp();
			PyroMod domain = app.getMediator();

			View view;
			if (d_context) {
				// The first selected view is preferred; only when no view is selected is the first
				// selected camera state used instead.
				IFilteredCollection<View> views = domain.getSelectionModel().getSelected(View.class);
				if (!views.isEmpty()) {
					view = views.iterator().next();
				} else {
					CameraState cstate = domain.getSelectionModel().getSelected(CameraState.class).iterator().next();
					// A camera state whose parent is not a View has no view to reset to, so the
					// action ends with no change.
					if (!(cstate.getParent() instanceof View)) {
						return;
					}

					view = (View) cstate.getParent();
				}
			} else {
				view = domain.getViews().getActiveView();
			}

			run(app, view);
		}

		/**
		 * Both the stored camera state and the view's navigation tool are passed on, so resetting
		 * restores the navigation mode as well as the camera.
		 */
		private void run(EltaBex app, View view) {
			CameraState cstate = view.get(View.PROP_CAMERA);
			View.NavTool ntool = view.get(View.PROP_NAV_TOOL);
			app.setView(cstate, ntool);
		}

	}

	public static class AddSectionBox extends guiAction {
		private final boolean d_context;

		public AddSectionBox(boolean context) {
			super(Intl.intl("Add Section Box"));

			d_context = context;
			if (!d_context) {
				putValue(ACCELERATOR_KEY, Accelerators.NEW_SECTION_BOX);
			}
		}

		/**
		 * Accepts only views that have no section box yet, so adding never replaces an existing
		 * box; enablement and target collection both use this filter.
		 */
		private static Predicate<View> getViewFilter() {
			return v -> v.get(View.PROP_SECTION_BOX) == null;

		}

		/**
		 * Recomputes only when the selection, a view's section box or the active view changed,
		 * since those are the only inputs to getEnabledText.
		 */
		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			if (selChanged || events.getEvents(View.class).containsChange(View.PROP_SECTION_BOX)
					|| events.getEvents(ViewMgr.class).containsChange(ViewMgr.EVT_ACTIVE_VIEW)) {
				String text = getEnabledText(domain);
				if (text != null) {
					putValue(SHORT_DESCRIPTION, text);
				}
				setEnabled(text != null);
			}
		}

		/**
		 * Returns the tooltip, or null to disable. The context form needs the selection to pass
		 * the exclusivity check over pyro objects, views and view lists, and at least one
		 * flattened view without a box. One such view gets the singular wording; more get the
		 * plural.
		 */
		private String getEnabledText(PyroMod domain) {
			String text = null;
			if (d_context) {
				if (domain.getSelectionModel()
						.getSelected(IPyroObject.class, View.class, ViewList.class).isExclusive()) {
					Collection<View> views = domain.getSelectionModel().flatten(View.class, getViewFilter());
					if (!views.isEmpty()) {
						if (views.size() == 1) {
							text = Intl.intl("Add a section box to the selected view.");
						} else {
							text = Intl.intl("Add a section box to the selected views.");
						}
					}
				}
			} else {
				if (getViewFilter().test(domain.getViews().getActiveView())) {
					text = Intl.intl("Add a section box to the active view.");
				}
			}
			return text;
		}

		private static final long serialVersionUID = 735067923511468190L;

		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex app = EltaBex.getApp();
			PyroMod domain = app.getMediator();
			List<View> views;
			if (d_context) {
				// Only selected views without a box are targeted, matching the enablement filter.
				views = new ArrayList<>(domain.getSelectionModel().flatten(View.class, getViewFilter()));
			} else {
				views = Arrays.asList(domain.getViews().getActiveView());
			}
			run(app, domain, views);
		}

		private void run(EltaBex app, PyroMod domain, List<View> selViews) {
			// Passing true makes the newly added boxes the selection after the task runs.
			final Task t = taskAddSectionBox(app, domain, selViews, true);
			int options = 0;
			// The extra task option bit is set only when the sole target is the active view.
			if (selViews.size() == 1 && selViews.contains(domain.getViews().getActiveView())) {
				options |= 0x20;
			}

			domain.getTaskManager().exec(t, Intl.intl("Add Section Box"), options);
		}
	}

	public static class ResetSectionBox extends guiAction {
		private final boolean d_context;

		public ResetSectionBox(boolean context) {
			super(Intl.intl("Reset Section Box"));

			d_context = context;
			if (!d_context) {
				putValue(ACCELERATOR_KEY, Accelerators.RESET_SECTION_BOX);
			}
		}

		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			// Also reacts to section boxes being added or removed, because the context form's
			// enablement depends on the flattened SectionBox selection.
			if (selChanged || events.getEvents(View.class).containsChange(View.PROP_SECTION_BOX)
					|| events.getEvents(ViewMgr.class).containsChange(ViewMgr.EVT_ACTIVE_VIEW)
					|| events.getEvents(SectionBox.class).hasAddedObjs()
					|| events.getEvents(SectionBox.class).hasRemovedObjs()) {
				String enText = getEnabledText(domain);

				putValue(SHORT_DESCRIPTION, enText);
				setEnabled(enText != null);
			}

		}

		private String getEnabledText(PyroMod domain) {
			String enabled = null;

			if (d_context) {
				if (!domain.getSelectionModel().flatten(SectionBox.class).isEmpty()) {
					enabled = Intl.intl("Resets the selected section box(es) to the visible objects.");
				}
			} else {
				if (domain.getViews().getActiveView().get(View.PROP_SECTION_BOX) != null) {
					enabled = Intl.intl("Reset the active view's section box to the visible objects.");
				}
			}

			return enabled;
		}

		private static final long serialVersionUID = 4332802972926192290L;

		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex app = EltaBex.getApp();
			PyroMod domain = app.getMediator();
			List<SectionBox> boxes;
			if (d_context) {
				boxes = new ArrayList<>(domain.getSelectionModel().flatten(SectionBox.class));
			} else {
				// The non-context form resets the active view's own box, which enablement requires
				// to be present.
				boxes = Arrays.asList(domain.getViews().getActiveView().get(View.PROP_SECTION_BOX));
			}

			run(app, domain, boxes);
		}

		private void run(EltaBex app, PyroMod domain, List<SectionBox> boxes) {
			// One bounds box is computed from the unclipped scene and shared as the same geometry
			// object for every box. newGeoms is filled to match boxes in length, because
			// SetSectionBoxGeomTask pairs them by index.
			AABox bounds = getSectionBoxBounds(app);
			IGeom geom = new AABoxGeom(bounds);
			List<IGeom> newGeoms = new ArrayList<>(boxes.size());
			for (int m = 0; m < boxes.size(); m++) {
				newGeoms.add(geom);
			}
			final Task task = new SetSectionBoxGeomTask(boxes, newGeoms);
			domain.getTaskManager().exec(task, Intl.intl("Reset Section Box"));
		}

	}

	public static class CreationSection extends guiAction {
		public CreationSection() {
			super("");
		}

		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			if (selChanged || events.getEvents(View.class).containsChange(View.PROP_SECTION_BOX)
					|| events.getEvents(SectionBox.class).hasAddedObjs()
					|| events.getEvents(SectionBox.class).hasRemovedObjs()) {
				Pair<String, String> enText = getEnabledText(domain);

				if (enText != null) {
					setName(enText.v1);
					putValue(SHORT_DESCRIPTION, enText.v2);
				}
				setEnabled(enText != null);
			}
		}

		/**
		 * Enabled whenever the selection flattens to at least one geometry source. The name gets
		 * an ellipsis when the active view already has a box, because actionPerformed then asks
		 * the user how to proceed.
		 */
		private Pair<String, String> getEnabledText(PyroMod domain) {
			Pair<String, String> enabled = null;

			if (!domain.getSelectionModel().flatten(IPyroGeomSrc.class).isEmpty()) {
				String name = domain.getViews().getActiveView().get(View.PROP_SECTION_BOX) != null
						? Intl.intl("Create Section...")
						: Intl.intl("Create Section");

				String desc = Intl.intl("Creates a section box surrounding the selected objects.");
				enabled = new Pair<String, String>(name, desc);
			}

			return enabled;
		}

		private static final long serialVersionUID = 64806327984810562L;

		/**
		 * Remembers the last dialog choice so it is preselected next time; while null, the dialog
		 * defaults to modifying the existing box.
		 */
		private Object d_prevSel = null;

		@Override
		public void actionPerformed(ActionEvent e) {
			EltaBex app = EltaBex.getApp();
			PyroMod domain = app.getMediator();

			// Option 0 means the active view has no box and one is added; 1 puts the box in a new
			// view; 2 replaces the geometry of the existing box. Cancelling the dialog returns
			// before any task is built.
			int option = 0;

			View aview = domain.getViews().getActiveView();
			if (aview.get(View.PROP_SECTION_BOX) != null) {
				final String msg = Intl
						.intl("The active view already has a section box. How would\nyou like to proceed?");
				final String newView = Intl.intl("Create a new view with the section box.");
				final String resetBox = Intl.intl("Modify the section box in the active view.");

				final Object sel = JOptionPane.showInputDialog(app.getActiveFrame(), msg,
						Intl.intl("Section Box Exists"), JOptionPane.QUESTION_MESSAGE, null,
						new Object[] { resetBox, newView }, (d_prevSel != null) ? d_prevSel : resetBox);
				if (sel == null) {
					return;
				}
				d_prevSel = sel;

				if (newView.equals(sel)) {
					option = 1;
				} else {
					// resetBox selected
					option = 2;
				}
			}

			Collection<IPyroGeomSrc> selObjs = domain.getSelectionModel().flatten(IPyroGeomSrc.class);
			// The bounds cover only the display objects of the selected geometry sources, padded
			// by finalizeSectionBounds.
			AABox bounds = getSectionBoxBounds(app, selObjs);
			IGeom geom = new AABoxGeom(bounds);
			final Task task;
			switch (option) {
			case 0:
				// The new box is added to the active view without being selected.
				task = taskAddSectionBox(app, domain, Arrays.asList(aview), Arrays.asList(new SectionBox(geom)), false);
				break;
			case 1:
				// The cast expects the active view's parent to be a ViewList. The new view goes
				// into that list and becomes active, but is not selected.
				ViewList parent = (ViewList) domain.getViews().getActiveView().getParent();
				task = taskNewView(app, parent, new SectionBox(geom), false, true);
				break;
			default:
				// Replacing the geometry through SetSectionBoxGeomTask keeps the change undoable.
				task = new SetSectionBoxGeomTask(Arrays.asList(aview.get(View.PROP_SECTION_BOX)), Arrays.asList(geom));
				break;
			}

			domain.getTaskManager().exec(task, Intl.intl("Create Section"));
		}
	}

	public static class DuplicateView extends guiAction {

		public DuplicateView() {
			super("");
		}

		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			if (selChanged) {
				Pair<String, String> text = getEnabledText(domain);
				if (text != null) {
					setName(text.v1);
					putValue(SHORT_DESCRIPTION, text.v2);
				}
				setEnabled(text != null);
			}
		}

		/**
		 * Enabled when the flattened selection contains any view; the label and tooltip switch
		 * between singular and plural on the view count.
		 */
		private Pair<String, String> getEnabledText(PyroMod domain) {
			Pair<String, String> enabled;
			Collection<View> selViews = domain.getSelectionModel().flatten(View.class);
			if (!selViews.isEmpty()) {
				if (selViews.size() == 1) {
					enabled = new Pair<String, String>(Intl.intl("Duplicate View"),
							Intl.intl("Duplicates the selected view."));
				} else {
					enabled = new Pair<String, String>(Intl.intl("Duplicate Views"),
							Intl.intl("Duplicates the selected views."));
				}
			} else {
				enabled = null;
			}
			return enabled;
		}

		private static final long serialVersionUID = 4400422772447713039L;

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mod = EltaBex.getApp().getMediator();

			// Identity sets keep each view and each parent ViewList once, in selection order, so a
			// view selected twice is cloned only once.
			Set<View> views = new LinkedIdentityHashSet<>(mod.getSelectionModel().flatten(View.class));
			Set<ViewList> affectedParents = new LinkedIdentityHashSet<>();
			for (View view : views) {
				affectedParents.add((ViewList) view.getParent());
			}

			List<View> allNewViews = new ArrayList<>(views.size());
			CompositeTask<PyroMod> task = new CompositeTask<>(mod);
			for (ViewList parent : affectedParents) {
				List<View> newViews = new ArrayList<>();
				// Each parent's member order is rebuilt with every clone placed right after its
				// original, while other members keep their places. Members A, B, C with B selected
				// become A, B, B', C.
				List<IPyroObject> newOrder = new ArrayList<>(parent.getChildren().size());
				for (IPyroObject child : parent.getMembers()) {
					if (!views.contains(child)) {
						newOrder.add(child);
						continue;
					}

					if (child instanceof View) {
						View view = (View) child;
						View newView = (View) view.clone();
						newViews.add(newView);
						newOrder.add(child);
						newOrder.add(newView);
						allNewViews.add(newView);
					}
				}

				// For each parent, the clones' add task is queued before the reorder that uses
				// newOrder. The selection of all clones is queued last, after every parent's
				// steps.
				task.addTask(new AddAutoRenameTask<>(parent, newViews));
				task.addTask(new ChangeOrderTask(parent, children -> newOrder));
			}
			task.addTask(new SelectTask(mod, allNewViews));
			mod.getTaskManager().exec(task, Intl.intl("Duplicate View"));
		}
	}

	/**
	 * Undo works by swapping: setGeom installs d_geom into the boxes and keeps the geometries it
	 * replaced, so run and undo are the same operation. A box holding G0 and a task built with
	 * [G1]: run gives the box G1 and d_geom [G0]; undo gives the box G0 and d_geom [G1].
	 */
	private static class SetSectionBoxGeomTask extends AUndoableTask {
		private final List<SectionBox> d_boxes;
		private List<IGeom> d_geom;

		public SetSectionBoxGeomTask(List<SectionBox> boxes, List<IGeom> newGeom) {
			d_boxes = boxes;
			d_geom = newGeom;

		}

		@Override
		public void run() {
			setGeom();
		}

		@Override
		public void undo() {
			setGeom();
		}

		private void setGeom() {
			// Updates are paused around the loop so all boxes change in one batch. The domain is
			// read from the first box, so the list must hold at least one box.
			d_boxes.get(0).getDomain().pauseUpdates();

			List<IGeom> oldGeom = new ArrayList<>(d_boxes.size());
			for (int m = 0; m < d_boxes.size(); m++) {
				final SectionBox box = d_boxes.get(m);
				oldGeom.add(box.get());
				// Relies on d_geom being at least as long as d_boxes, with entries matched by
				// index.
				box.set(d_geom.get(m));
			}

			d_geom = oldGeom;

			d_boxes.get(0).getDomain().resumeUpdates();
		}
	}

	/**
	 * Sets the active view from the selected view.
	 */
	static class SetActiveViewAction extends guiAction {
		public SetActiveViewAction() {
			super(Intl.intl("Set Active"));
			putValue(SHORT_DESCRIPTION, Intl.intl("Sets as the active view"));
		}

		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			if (selChanged || events.getEvents(ViewMgr.class).containsChange(ViewMgr.EVT_ACTIVE_VIEW)) {
				setEnabled(getEnabled(domain));
			}

		}

		/**
		 * Enabled for one exclusively selected view that is not already active, or one exclusively
		 * selected camera state whose parent is not the active view.
		 */
		private boolean getEnabled(PyroMod domain) {
			IFilteredCollection<View> selViews = domain.getSelectionModel().getSelected(View.class);
			if (selViews.isExclusive() && selViews.size() == 1
					&& selViews.iterator().next() != domain.getViews().getActiveView()) {
				return true;
			}

			IFilteredCollection<CameraState> selCameras = domain.getSelectionModel().getSelected(CameraState.class);
			if (selCameras.isExclusive() && selCameras.size() == 1
					&& selCameras.iterator().next().getParent() != domain.getViews().getActiveView()) {
				return true;
			}

			return false;
		}

		private static final long serialVersionUID = -2715114454323192460L;

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod domain = EltaBex.getApp().getMediator();
			// Typed as Object because a camera state's parent may not be a View; the instanceof
			// check below exits in that case.
			Object selView = null;
			Collection<View> selViews = domain.getSelectionModel().getSelected(View.class);
			if (!selViews.isEmpty()) {
				selView = selViews.iterator().next();
			} else {
				Collection<CameraState> selCameras = domain.getSelectionModel().getSelected(CameraState.class);
				if (!selCameras.isEmpty()) {
					selView = selCameras.iterator().next().getParent();
				}
			}

			if (!(selView instanceof View)) {
				return;
			}

			View newView = (View) selView;
			Task task = setActiveView(domain, newView);
			int options = 16;
			domain.getTaskManager().exec(task, Intl.intl("Set Active View"), options);
		}

		/**
		 * The SetActiveViewTask is wrapped in a composite; taskNewView calls this through the
		 * shared action instance to nest activation in its own task.
		 */
		public Task setActiveView(PyroMod domain, View newView) {
			CompositeTask<PyroMod> task = new CompositeTask<>(domain);
			task.addTask(new SetActiveViewTask(domain, newView));
			return task;
		}

	}

	/**
	 * Adds a View to the domain.
	 */
	public static class AddViewAction extends guiAction {
		private final boolean d_contextMenu;

		/**
		 * Add view action. If sent by the context menu, adds view to only the
		 * selected view list; else adds to the top level view list.
		 */
		public AddViewAction(boolean contextMenu) {
			super(Intl.intl("New View"));
			putValue(SHORT_DESCRIPTION, Intl.intl("Adds a new view to the model."));
			d_contextMenu = contextMenu;
			if (!d_contextMenu) {
				putValue(ACCELERATOR_KEY, Accelerators.NEW_VIEW);
			}
		}

		/**
		 * Only the context form changes its enabled state: it needs at least one selected ViewList
		 * and an exclusive selection. The other form is never disabled here.
		 */
		public void updateEnabled(PyroMod domain, Events events, boolean selChanged) {
			if (d_contextMenu) {
				if (selChanged) {
					EltaBexSelectionModel sel = domain.getSelectionModel();

					IFilteredCollection<ViewList> views = sel.getSelected(ViewList.class);
					setEnabled((!views.isEmpty()) && views.isExclusive());
				}
			}
		}

		private static final long serialVersionUID = 5701921527395540689L;

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod domain = EltaBex.getApp().getMediator();
			ViewList parent;
			if (!d_contextMenu) {
				parent = domain.getViews();
			} else {
				// The context form adds into the first selected view list.
				parent = domain.getSelectionModel().getSelected(ViewList.class).iterator().next();
			}

			// The new view gets a copy of the active view's section box, if the active view has
			// one.
			SectionBox sbox = domain.getViews().getActiveView().get(View.PROP_SECTION_BOX);
			Task task = taskNewView(EltaBex.getApp(), parent, sbox, true, true);
			domain.getTaskManager().exec(task, Intl.intl("New View"));
		}

	}

	/**
	 * A new view is named by the domain's name generator, and the save-state task runs at once to
	 * capture the current camera into it. A present section box is cloned so the two views do not
	 * share one box object. The result is a SelectTask when the view should be selected, otherwise
	 * a plain composite. It holds the add, plus activation when requested.
	 */
	private static Task taskNewView(EltaBex app, ViewList parent, SectionBox sbox, boolean select,
			boolean setActive) {
		PyroMod domain = app.getMediator();

		View view = new View(domain.getNames(View.class).generateName());
		EltaBex.getApp().getModelView().taskSaveViewState(domain, Arrays.asList(view)).run();

		if (sbox != null) {
			view.set(View.PROP_SECTION_BOX, (SectionBox) sbox.clone());
		}

		CompositeTask task = select ? new SelectTask(domain, view) : new CompositeTask<>(domain);
		task.addTask(new AddTask<>(parent, view));

		if (setActive) {
			task.addTask(Actions.SET_ACTIVE_VIEW_ACTION.setActiveView(domain, view));
		}

		return task;
	}

	/**
	 * Pads the bounds of everything unclipped in the scene.
	 */
	private static AABox getSectionBoxBounds(EltaBex app) {
		return finalizeSectionBounds(app.getModelView().getClipManager().getUnclippedBounds());
	}

	@SuppressWarnings("unused")
	private static AABox getSelectionSectionBoxBounds(EltaBex app) {
		Collection<? extends IPyroGeomSrc> objs = app.getMediator().getSelectionModel()
				.flatten(IPyroGeomSrc.class);
		return getSectionBoxBounds(app, objs);
	}

	/**
	 * Maps the geometry sources to their display objects and keeps only the Object3D ones. It then
	 * merges their bounds and pads the result.
	 */
	private static AABox getSectionBoxBounds(EltaBex app, Collection<? extends IPyroGeomSrc> objs) {
		List<Object3D> displays = new ArrayList<>(objs.size());
		displays.addAll(theUtil.filter(app.getModelView().getDisplayManager().getDisplayObjs(objs), Object3D.class));

		BoundsCalculator boundsCalc = new BoundsCalculator();
		boundsCalc.add(theUtil.toArray(displays, Object3D.class));
		return finalizeSectionBounds(boundsCalc.getBounds());
	}

	private static AABox finalizeSectionBounds(AABox bounds) {
		// make the box at least 1m and increase size 10%
		bounds = bounds.ensureValidSize(1.0, 1.0);
		// The minimum size is applied before scaling, so even a degenerate box ends up enlarged by
		// the 10% scale.
		bounds = bounds.scale(1.1);
		return bounds;
	}

	/**
	 * Builds one new SectionBox per target view, all sharing the geometry of the current unclipped
	 * bounds.
	 */
	private static Task taskAddSectionBox(EltaBex app, PyroMod domain, List<View> selViews, boolean selNewBoxes) {
		AABox bounds = getSectionBoxBounds(app);
		IGeom geom = new AABoxGeom(bounds);
		List<SectionBox> newBoxes = new ArrayList<>(selViews.size());
		for (int m = 0; m < selViews.size(); m++) {
			newBoxes.add(new SectionBox(geom));
		}
		return taskAddSectionBox(app, domain, selViews, newBoxes, selNewBoxes);
	}

	private static Task taskAddSectionBox(EltaBex app, PyroMod domain, List<View> selViews, List<SectionBox> newBoxes,
			boolean selNewBoxes) {
		// The producer ignores the view and picks the box by index, so newBoxes must match
		// selViews in order and length.
		BiFunction<View, Integer, SectionBox> boxProducer = (v, i) -> newBoxes.get(i);
		ViewPropTask<SectionBox> task = ViewPropTask.set(selViews, View.PROP_SECTION_BOX, boxProducer);

		// When the new boxes should be selected, the property task is nested inside a SelectTask
		// for those boxes; otherwise it is returned alone.
		if (selNewBoxes) {
			SelectTask selTask = new SelectTask(domain, newBoxes);
			selTask.addTask(task);
			return selTask;
		} else {
			return task;
		}
	}
}
