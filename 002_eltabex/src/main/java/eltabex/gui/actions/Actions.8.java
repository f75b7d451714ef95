package eltabex.gui.actions;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.GridUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.tasks.AddGridBoundaryVentsTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.view.SectionBox;
import eltabex.geom.Geometry;
import eltabex.gui.ExSpecManagerDlg;
import eltabex.gui.HvacManagerDlg;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.devices.SmokeLinkModelMgrDlg;
import eltabex.gui.output.BoundariesDlg;
import eltabex.gui.output.IsofDialog;
import eltabex.gui.output.Plot3dDlg;
import eltabex.gui.output.ProfListDlg;
import eltabex.gui.output.Slcf3dDialog;
import eltabex.gui.output.SlcfDialog;
import eltabex.gui.output.StatisticsDlg;
import eltabex.gui.particle.ParticleManagerDlg;
import eltabex.gui.view.SectionBoxDlg;
import eltabex.io.fds.EnabledFilter;
import eltabex.io.fds.FDSRenderer;

import melvotra.geometry.AABox;
import melvotra.gui.Application;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;
import melvotra.util.CompositeTask;
import melvotra.util.Pair;
import melvotra.util.Task;

public class Actions {
	
	private static class AddFloorFromGeomAction extends guiAction {
		private static final long serialVersionUID = 7757685971048096646L;
		
		private static final ImageIcon ICON = Actions.createIcon("eltabex/icons/managefloors16_2.gif");

		public AddFloorFromGeomAction() {
			super(Intl.intl("Add Floor to Fit Objects"), ICON);
			putValue(SHORT_DESCRIPTION, Intl.intl("Add Floor to Fit Objects"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
			
			//Collect selected geometry:
			Collection<IPyroGeomSrc> obsts = mediator.getSelectionModel().flatten(IPyroGeomSrc.class);
			// An empty selection returns before the bounds are computed, so no floor is made.
			if (obsts.isEmpty())
				return;
			
			//Floor spans the vertical extent of the selection:
			AABox bounds = eltabex.util.GeomUtil.getBounds(obsts);
			// Invalid or infinite bounds, for example from geometry with no finite extent, add no
			// floor.
			if (bounds.isValid() && !bounds.isInfinite()) {
				// The floor's bottom is the selection's lowest Z and its height is the selection's
				// height; for a selection from Z = 2 to Z = 5 the floor starts at 2 with height 3.
				// The middle value is fixed at 0 m.
				Floor newFloor = new Floor(mediator.getNames(Floor.class).generateName(),
						new UnitDouble(bounds.getMinZ(), Geometry.LU), new UnitDouble(0.0, SI.METER),
						new UnitDouble(bounds.getHeight(), Geometry.LU), null, Floor.DEFAULT_COLOR);
				// The add is wrapped in a composite task and run through the task manager, so it
				// is recorded as one named step, "New Floor".
				CompositeTask task = new CompositeTask<>(mediator);
				task.addTask(new AddTask<>(mediator.getFloorManager(), newFloor));
				mediator.getTaskManager().exec(task, Intl.intl("New Floor"));
			}
		}
	}
	
	private static class OpenGridsAction extends guiAction {
		private static final long serialVersionUID = 1449682465607102043L;
		
		private static final ImageIcon ICON = Actions.createIcon("eltabex/icons/boundary16.gif");

		public OpenGridsAction() {
			super(Intl.intl("Open Mesh Boundaries"), ICON);
			putValue(SHORT_DESCRIPTION, Intl.intl("Create open boundary vents for the selected, enabled meshes"));
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = EltaBex.getApp().getMediator();
			
			//Find enabled meshes in the selection set:
			Collection<? extends Grid> grids = mediator.getSelectionModel().flatten(Grid.class, new EnabledFilter());
			//Abort if no grid selected:
			if (grids.isEmpty())
				return;
			
			//Get open surface:
			Surface surf = mediator.getSurfaceMgr().get(PredefSurf.OPEN);
			// The assert only fires with assertions enabled; the null check below still returns
			// quietly when they are off.
			assert surf != null; //abort when no OPEN surface has been defined
			if (surf == null)
				return;
			
			//Find boundary info for all enabled meshes:
			Map<Grid, GridMergeUtil.BoundaryInfo> gridBoundaries = GridMergeUtil.mergeGrids(mediator.getGridManager().flatten(new EnabledFilter()), Collections.EMPTY_LIST).faces;
			
			//Construct vents:
			List<Pair<Grid, List<Vent>>> gridVents = GridUtil.constructVents(grids, gridBoundaries, surf, GridUtil.GridFace.values());
			
			// Nothing is executed when no vents result, so no empty task is recorded.
			if(gridVents.isEmpty())
				return;
			
			//Construct List of all new vents:
			List<Vent> newVents = new ArrayList<>();
			for(Pair<Grid, List<Vent>> pair : gridVents)
				newVents.addAll(pair.v2);
			
			//Execute task --> a select task so the final selection is the new vents:
			SelectTask st = new SelectTask(mediator, newVents);
			st.addTask(new AddGridBoundaryVentsTask(mediator, gridVents));
			
			mediator.getTaskManager().exec(st, Intl.intl("Add Vents"));
			
		}
		
	}
	
	private static class BoundaryQuantityAction extends guiAction {
		private static final long serialVersionUID = -2048961257887920858L;

		public BoundaryQuantityAction() {
			super(Intl.intl("Boundary Quantities") + "...");
		}

		public void actionPerformed(ActionEvent evt) {
			showBoundaryConditionsDialog();

		}
	}
	private static void showBoundaryConditionsDialog() {
		JFrame mainFrame = Application.getApp().getMainFrame();
		PyroMod model = EltaBex.getApp().getMediator();
		BoundariesDlg bndfDlg = new BoundariesDlg(mainFrame, model);
		// The edited values are saved as a task only when doModal returns 1; any other result
		// discards them.
		if (bndfDlg.doModal() == 1) {
			model.getTaskManager().exec(bndfDlg.taskSaveValues(),
					Intl.intl("Edit Boundary Quantities"));
		}
	}
	
	private static class Plot3DAction extends guiAction {
		private static final long serialVersionUID = 2213082634444477130L;

		public Plot3DAction() {
			super(Intl.intl("Plot3D Data") + "...");
		}

		public void actionPerformed(ActionEvent evt) {
			showPlot3DDialog();
		}
	}
	
	private static void showPlot3DDialog() {
		JFrame mainFrame = Application.getApp().getMainFrame();
		PyroMod model = EltaBex.getApp().getMediator();
		Plot3dDlg pl3DDialog = new Plot3dDlg(mainFrame, Intl
				.intl("Plot3D Data"), model.getPlot3d(),
				5, PyroPrefs.LastPl3dDlgSizeX,
				PyroPrefs.LastPl3dDlgSizeY);
		// Changes are applied through a task only when the dialog returns 1.
		if (pl3DDialog.doModal() == 1) {
			model.getTaskManager().exec(pl3DDialog.taskSaveValues(),
					Intl.intl("Edit Plot3D Output"));
		}
	}
	
	private static class IsosurfaceAction extends guiAction {
		private static final long serialVersionUID = -4828198042434923247L;

		public IsosurfaceAction() {
			super(Intl.intl("Isosurfaces") + "...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			IsofDialog isof = new IsofDialog(Application.getApp().getMainFrame());
			isof.doModal();

		}
	}
	
	private static class Slice3DAction extends guiAction {
		private static final long serialVersionUID = -3237070857767239656L;

		public Slice3DAction() {
			super(Intl.intl("3D Slices") + "...");
		}

		public void actionPerformed(ActionEvent e) {
			// The menu action passes an empty list, so the dialog opens with no initial selection.
			edit3DSlices(Collections.<VolumeSlice> emptyList());
		}
	}
	private static void edit3DSlices(Collection<? extends VolumeSlice> slices) {
		Slcf3dDialog dialog = new Slcf3dDialog(Application.getApp()
				.getMainFrame());
		dialog.setInitialSel(slices);
		dialog.doModal();
	}
	
	private static class SliceAction extends guiAction {
		private static final long serialVersionUID = -8590951427978755498L;

		public SliceAction() {
			super(Intl.intl("2D Slices") + "...");
		}

		public void actionPerformed(ActionEvent e) {
			// An empty list opens the slice dialog with nothing selected.
			editSlices(Collections.<PlanarSlice> emptyList());
		}
	}
	private static void editSlices(Collection<? extends PlanarSlice> slices) {
		SlcfDialog slcf = new SlcfDialog(Application.getApp().getMainFrame());
		slcf.setInitialSel(slices);
		slcf.doModal();
	}
	
	private static void editHvac(Collection<? extends IHvacObject> hvacs) {
		EltaBex pySim = (EltaBex) Application.getApp();
		PyroMod pyMod = pySim.getMediator();

		HvacManagerDlg dlg = new HvacManagerDlg(pySim.getMainFrame(), pyMod, pySim.getUnitSystem());
		// Only the first object of the collection is preselected; an empty collection opens with
		// no preselection.
		IHvacObject init = !hvacs.isEmpty() ? hvacs.iterator().next() : null;
		dlg.init(pyMod.getHvacList(), init);
		dlg.doModal();
	}

	private static void editSectionBoxes(Collection<? extends SectionBox> boxes) {
		EltaBex pySim = (EltaBex) Application.getApp();
		PyroMod pyMod = pySim.getMediator();

		SectionBoxDlg dlg = new SectionBoxDlg(pySim.getMainFrame(), boxes);
		// The save task is built from the same boxes passed to the dialog and runs only when the
		// dialog returns 1.
		if (dlg.doModal() == 1) {
			Task task = dlg.taskSave(boxes);
			pyMod.getTaskManager().exec(task, Intl.intl("Edit Section Boxes"));
		}
	}
	
	
	private static class ParticleAction extends guiAction {
		private static final long serialVersionUID = -3975184438299663937L;
		
		private static final ImageIcon ICON = Actions.createIcon("eltabex/icons/particles16.gif");

		public ParticleAction() {
			super(Intl.intl("Edit Particles") + "...", ICON);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A null default opens the manager with no particle preselected.
			Actions.editParticles(null);

		}
	}
	public static void editParticles(Particle defSel) {
		EltaBex pySim = EltaBex.getApp();
		PyroMod pyMod = pySim.getMediator();
		ParticleManagerDlg dlg = new ParticleManagerDlg(pySim.getMainFrame());
		// The dialog is given the model's particle list together with the optional selection.
		dlg.init(pyMod.getPartList(), defSel);
		dlg.doModal();
	}

	public static void editSmokeLinkModels(SmokeLinkModel defaultSel) {
		EltaBex pySim = (EltaBex) Application.getApp();
		JFrame frm = pySim.getMainFrame();
		PyroMod pyMod = pySim.getMediator();

		SmokeLinkModelMgrDlg dlg = new SmokeLinkModelMgrDlg(frm);
		dlg.init(pyMod.getSmokeLinkModels(), defaultSel);
		dlg.doModal();
	}
	
	private static class ExSpecListAction extends guiAction {
		private static final long serialVersionUID = 7833174983211536934L;
		
		private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("molecule16.png");

		public ExSpecListAction() {
			super(Intl.intl("Edit Species") + "...", ICON);
		}

		public void actionPerformed(ActionEvent evt) {
			// A null default opens the species manager with no preselection.
			Actions.editSpecies(null);

		}
	}
	public static void editSpecies(ExSpec defaultSel) {
		EltaBex pySim = (EltaBex) Application.getApp();
		JFrame frm = pySim.getMainFrame();
		PyroMod pyMod = pySim.getMediator();

		ExSpecList exSpecList = pyMod.getExSpecList();

		ExSpecManagerDlg dlg = new ExSpecManagerDlg(frm);
		dlg.init(exSpecList, defaultSel);
		dlg.doModal();
	}
	/**
	 * Null is never valid. A species also counts as valid when its name is only predefined and not
	 * in the model's list.
	 */
	public static boolean isValidSpecies(ExSpec spec) {
		if (spec == null)
			return false;

		ExSpecList specList = ((EltaBex) Application.getApp()).getMediator()
				.getExSpecList();
		// Matching is by name, so a distinct object with the same name as a listed species also
		// passes.
		if (specList.get(spec.getName()) != null)
			return true;
		if (ExSpecList.isPredefinedSpecies(spec.getName()))
			return true;
		return false;
	}
	
	private static class SmodLinkModelsAction extends guiAction {
		private static final long serialVersionUID = -8587146107133497882L;
		
		private static final ImageIcon ICON = Actions.createIcon("eltabex/icons/smod.png");

		public SmodLinkModelsAction() {
			// The ICON field is declared above but not passed here, so the action has only a name.
			super(Intl.intl("Edit Smoke Detector Models") + "...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A null default opens the smoke detector model manager with nothing preselected.
			Actions.editSmokeLinkModels(null);

		}
	}
	
	private static class ProfListAction extends guiAction {
		private static final long serialVersionUID = -7698826729950460193L;

		public ProfListAction() {
			super(Intl.intl("Edit Solid &Profiles..."));
		}

		public void actionPerformed(ActionEvent e) {
			EltaBex pySim = (EltaBex) Application.getApp();
			JFrame frm = pySim.getMainFrame();
			PyroMod pyMod = pySim.getMediator();

			ProfList profList = pyMod.getProfList();
			Unit uLen = pySim.getUnitSystem().getLengthUnit();

			ProfListDlg dlg = new ProfListDlg(frm, uLen);
			dlg.init(profList);
			// The profile list is changed only through the returned task, and only when the dialog
			// returns 1.
			if (dlg.doModal() == 1) {
				Task t = dlg.taskSaveTo(pyMod, profList);
				pyMod.getTaskManager().exec(t, Intl.intl("Edit Solid Profiles"));
			}
		}
	}
	
	public static class MsrStatsAction extends guiAction {
		private static final long serialVersionUID = 2526136464453806397L;

		public MsrStatsAction() {
			super(Intl.intl("Statistics..."));
		}

		public void actionPerformed(ActionEvent e) {
			editStats(Collections.<IMeasurementStat> emptyList());
		}
	}
	private static void editStats(Collection<? extends IMeasurementStat> stats) {
		EltaBex pySim = EltaBex.getApp();
		JFrame frm = pySim.getMainFrame();
		PyroMod pyMod = pySim.getMediator();
		StatisticsDlg dlg = new StatisticsDlg(frm);
		// An empty collection opens the dialog with nothing preselected; otherwise only the first
		// statistic is used.
		IMeasurementStat init = stats.isEmpty() ? null : stats.iterator().next();
		dlg.init(pyMod.getMsrStatMgr(), init);
		dlg.doModal();
	}
	
	private static class ResumeFDSAction extends RunFDSAction {
		private static final long serialVersionUID = -6901847619976469970L;

		/**
		 * A null icon is set explicitly so this action has no small icon.
		 */
		private static final ImageIcon ICON = null;

		public ResumeFDSAction() {
			putValue(NAME, Intl.intl("Resume FDS..."));
			putValue(SMALL_ICON, ICON);
		}

		public void run() {
			EltaBex app = (EltaBex) Application.getApp();
			PyroMod pyMod = app.getMediator();
			SimParams simParams = pyMod.getSimParams();
			SimParams.Misc misc = simParams.getMisc();
			// Sets the resume flag on the shared model parameters before the normal run, so the
			// run is written as a restart of the earlier one. The flag is not reset here, so it
			// stays set on the model after this call.
			misc.setResume(true);
			super.run();
		}

		@Override
		protected boolean showOverwriteWarn() {
			return false;
		}
	}
	
	private static class ResumeFDSmpiAction extends RunFDSmpiAction {
		private static final long serialVersionUID = 9184979190758384730L;

		/**
		 * Set to null like the serial resume action, so the menu entry has no small icon.
		 */
		private static final ImageIcon ICON = null;

		public ResumeFDSmpiAction() {
			putValue(NAME, Intl.intl("Resume FDS Parallel..."));
			putValue(SMALL_ICON, ICON);
		}

		public void run() {
			EltaBex app = (EltaBex) Application.getApp();
			PyroMod pyMod = app.getMediator();
			SimParams simParams = pyMod.getSimParams();
			SimParams.Misc misc = simParams.getMisc();
			// Same as the serial resume: the resume flag is set on the model before the parallel
			// run starts and is left set afterwards.
			misc.setResume(true);
			super.run();
		}

		@Override
		protected boolean showOverwriteWarn() {
			return false;
		}
	}
	
	private static class ResumeFDSClusterAction extends RunFDSClusterAction {
		private static final long serialVersionUID = 1834321905800219436L;

		/**
		 * The cluster resume entry also shows no small icon.
		 */
		private static final ImageIcon ICON = null;

		public ResumeFDSClusterAction() {
			putValue(NAME, Intl.intl("Resume FDS Cluster..."));
			putValue(SMALL_ICON, ICON);
		}

		public void run() {
			EltaBex app = (EltaBex) Application.getApp();
			PyroMod pyMod = app.getMediator();
			SimParams simParams = pyMod.getSimParams();
			SimParams.Misc misc = simParams.getMisc();
			// Same as the other resume actions, but for the cluster run; the flag persists on the
			// model after the call.
			misc.setResume(true);
			super.run();
		}

		@Override
		protected boolean showOverwriteWarn() {
			return false;
		}
	}
	
	
	
	//-----Validation----------------------------------------------------------

	public static boolean validateModel(
		EltaBex app,
		PyroMod pyMod,
		FDSRenderer.RENDER_ORIGIN callFrom) {
			
		//  Initialize the List of Validation Rules  //
		List<ARunFDSValidation> validationRules = new ArrayList<>();

		// Rules run in the order they are added here, and the user sees their prompts in that
		// order; reordering changes which warning appears first and which rules are skipped after
		// a refusal.
		validationRules.add(new ExposedOverlapValidation(app, pyMod));
		validationRules.add(new FlameConditionValidation(app, pyMod));
		validationRules.add(new VentCollapseValidation(app, pyMod));
		validationRules.add(new AspiratorSamplerValidation(app, pyMod));
		validationRules.add(new MPIProcessConflictValidation(app, pyMod, callFrom));

		//  Perform Validation checks //
		for (ARunFDSValidation v : validationRules) {
			//  Find objects this rule warns about (if any)  //
			Collection<IPyroObject> warnFor = v.validateModel();

			//  If issues found, ask the user whether to ignore them  //
			if(!warnFor.isEmpty()) {

				// The prompt gets only the count of flagged objects; the objects themselves go to
				// getResponse, which turns the dialog result into the ignore decision.
				guiDialog dlg = v.getPrompt(app.getMainFrame(), warnFor.size());
				int userSelection = dlg.doModal();
				// Each rule's dialog choice decides the run: the first warning the user does not
				// ignore stops validation and returns false, so later rules are never checked or
				// prompted.
				boolean ignoreWarning =
					(Boolean) v.getResponse(userSelection, warnFor).get();

				if( ignoreWarning ) {
					continue;
				} else {  // Otherwise return false
					return false;
				}
			}
		}

		// Reached only when every rule found nothing or the user chose to ignore each warning
		// shown.
		return true;
	}
	

}
