package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpecList;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.geom.AFDSObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.tasks.RasterizeTask;
import eltabex.domain.tasks.SelectByBIMTypeTask;
import eltabex.domain.tasks.SelectByColorTask;
import eltabex.domain.tasks.SelectReferencingObjTask;
import eltabex.domain.zones.Zone;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.appearance.MaterialDlg;
import eltabex.gui.boundcond.MaterialManagerDlg;
import eltabex.gui.boundcond.SurfaceManagerDlg;
import eltabex.gui.devices.HeatLinkModelManagerDlg;
import eltabex.gui.devices.SprayModelManagerDlg;
import eltabex.gui.devices.SprinklerLinkModelManagerDlg;
import eltabex.gui.geom.ModelObjectDialog;
import eltabex.gui.geom.RasterizationPropsDlg;
import eltabex.gui.grid.GridManagerDlg;
import eltabex.gui.reaction.ReactionManagerDlg;
import eltabex.gui.zones.ZoneDlg;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.Application;
import melvotra.gui.guiAction;
import melvotra.gui.guiSimpleError;
import melvotra.util.Events;
import melvotra.util.Task;
import melvotra.util.TypeFilter;

public class Actions {

    private abstract static class AModelObjAction extends guiAction {
        private static final long serialVersionUID = 4665029373358628882L;

        private TypeFilter<IModelObj> d_filter;

        /**
         * The filter types restrict which flattened selection entries getSelObjs returns; with no
         * types given the filter decides what passes.
         */
        public AModelObjAction(String name, String shortDesc, Class<? extends IModelObj> ... types) {
            super(name);
            this.putValue(Action.SHORT_DESCRIPTION, shortDesc);
            d_filter = new TypeFilter<>(types);
        }

        /**
         * @return A collection of the selected objects that this action should
         * work on. This does a flattening operation on the mediator's 
         * selection, and then selects any {@link IModelObj}s from the flattend
         * selection.
         */
        protected Collection<IModelObj> getSelObjs() {
            // Flattening expands groups in the selection, so members of a selected composite are
            // included as well as directly selected objects.
            return EltaBex.getApp().getMediator().getSelectionModel().
            		flatten(IModelObj.class, d_filter);
        }
    }

    private static class ZonesAction extends guiAction {
        private static final long serialVersionUID = 4370852229085106087L;

        public static final Icon ICON = PyroGuiUtil.loadEltaBexIcon("zones16.png");

        public ZonesAction() {super(Intl.intl("Edit Zones..."), ICON);}

        @Override 
        public void actionPerformed(ActionEvent e) {
            // Null means the zone dialog opens with no zone pre-selected.
            editZones(null);
        }
    }

    public static void editZones(Zone init) {
        PyroMod mediator = EltaBex.getApp().getMediator();
        ZoneDlg dlg = new ZoneDlg(EltaBex.getApp().getMainFrame(),mediator);
        dlg.init(mediator.getZoneMgr(), init);
        dlg.doModal();
    }

    public static class GridAction extends guiAction {
        private static final long serialVersionUID = -4771890178672966907L;
        private static final ImageIcon ICON = createIcon("eltabex/icons/3dgrid_smooth16.gif");

        public GridAction() {
            super(Intl.intl("Edit Meshes..."), ICON);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Null means no mesh is pre-selected in the grid manager.
            doEditGrids(null);
        }

    }

    /**
     * Displays the grid manager and selects the specified grid.
     * @param init If non-null the specified grid will be pre-selected.
     * @precondition None 
     */
    public static void doEditGrids(Grid init) {
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();
        GridList gList = pyMod.getGridManager();

        GridManagerDlg dlg = new GridManagerDlg(pySim.getMainFrame());
        dlg.init(gList,init);
        dlg.doModal();
    }

    private static class MaterialManagerAction extends guiAction {
        private static final long serialVersionUID = 1944586403465706691L;
        private static final ImageIcon ICON = 
            createIcon("eltabex/icons/surfacedb16.gif");

        public MaterialManagerAction() {
            super(Intl.intl("Edit Materials") + "...",ICON);
        }

        @Override 
        public void actionPerformed(ActionEvent evt) {
            // Null means no material is pre-selected.
            editMaterials(null);
        }
    }

    private static class SurfaceManagerAction extends guiAction {
        private static final long serialVersionUID = -5838150951911141872L;
        private static final ImageIcon ICON = 
            createIcon("eltabex/icons/surf2a.gif");

        public SurfaceManagerAction() {
            super(Intl.intl("Edit Surfaces") + "...",ICON);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {

            EltaBex pySim = (EltaBex)Application.getApp();
            PyroMod pyMod = pySim.getMediator();
            SurfaceManager surfs = pyMod.getSurfaceMgr();
            // The surface editor opens with the inert predefined surface pre-selected.
            editSurfaces(surfs.get(PredefSurf.INERT));
        }
    }

    private static class AppearanceManagerAction extends guiAction {
        private static final long serialVersionUID = 6756339722458509542L;

        private static final ImageIcon ICON = PyroGuiUtil.loadEltaBexIcon("textures.png");

        public AppearanceManagerAction() {
            super(Intl.intl("Edit Appearances..."),ICON);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            MaterialDB mats = pyMod.getAppearances();
            // The first appearance in flattened order is pre-selected, or none when the database
            // is empty.
            Collection<eltabex.domain.appearance.Material> matsColl = mats.flatten();
            eltabex.domain.appearance.Material initApp = matsColl.isEmpty() ? null : matsColl.iterator().next();

            editAppearance(initApp);
        }
    }

    /**
     * Opens up the material manager dialog with the specified material.
     * @param init The material to start with. May be null.
     * @precondition None 
     */
    private static void editMaterials(Material init) {
        EltaBex pySim = (EltaBex)Application.getApp();
        PyroMod pyMod = pySim.getMediator();
        MaterialManagerDlg mm = new MaterialManagerDlg(pySim.getMainFrame());
        mm.init(pyMod.getMaterialMgr(),init);
        mm.doModal();
    }

    /**
     * Opens up the surface manager with the supplied surface.
     * @param init The surface to start with. May be null.
     * @precondition None
     */
    public static void editSurfaces(Surface init) {
        EltaBex pySim = (EltaBex)Application.getApp();
        PyroMod pyMod = pySim.getMediator();
        SurfaceManagerDlg mm = new SurfaceManagerDlg(pySim.getMainFrame());
        mm.init(pyMod.getSurfaceMgr(),init);
        mm.doModal();
    }


    /**
     * Opens up the appearance editor.
     * @param init The appearance to start with. May be null.
     * @precondition None
     */
    public static void editAppearance(eltabex.domain.appearance.Material init) {
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();
        MaterialDlg dlg = new MaterialDlg(pySim.getMainFrame(),
            Intl.intl("Appearances"),pyMod.getAppearances(),init,false);

        dlg.doModal();
    }

    private static class ReactionManagerAction extends guiAction{
        private static final long serialVersionUID = -6547490850786824553L;
        private static final ImageIcon ICON = 
            createIcon("eltabex/icons/reaction16.gif");

        public ReactionManagerAction() {
            super(Intl.intl("Edit Reactions") + "...",ICON);
        }

        @Override 
        public void actionPerformed(ActionEvent evt) {
            // Null means no reaction is pre-selected.
            doEditReactions(null);
        }
    }

    /**
     * Pulls up the reaction editor for this project.
     * @param rInit Used to initially select a reaction in the reaction dlg. It
     * may be null.
     * @precondition None
     */
    public static void doEditReactions(Reaction rInit) {
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();
        ReactionList reactMan = pyMod.getReactions();
        ExSpecList specList = pyMod.getExSpecList();
        ReactionManagerDlg dlg = new ReactionManagerDlg(pySim.getMainFrame());
        // The species list is passed with the reaction list so the dialog can offer the model's
        // species.
        dlg.init(reactMan,rInit,specList);
        dlg.doModal();   
    }

    private static class SprayModelManagerAction extends guiAction {
        private static final long serialVersionUID = 33312413867539079L;

        public SprayModelManagerAction() {
            super(Intl.intl("Edit Spray Models") + "...");
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            editSprayModel(null);
        }
    }

    /**runs the spray model editor.
     * @param init if not null, it is pre-selected.
     */
    public static void editSprayModel(SprayModel init) {
        EltaBex pySim = (EltaBex)Application.getApp();
        PyroMod pyMod = pySim.getMediator();
        SprayModelManagerDlg mm = new SprayModelManagerDlg(pySim.getMainFrame());
        mm.init(pyMod.getSprayModels(),init);
        mm.doModal();
    }

    private static class SprinklerLinkModelManagerAction extends guiAction {
        private static final long serialVersionUID = -6297257725709429957L;

        public SprinklerLinkModelManagerAction() {
            super(Intl.intl("Edit Sprinkler Link Models") + "...");
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            editSprinklerLinkModels(null);
        }
    }

    /**runs the sprinkler link model editor. 
     * @param init if not null, it is preselected.
     */
    public static void editSprinklerLinkModels(SprinklerLinkModel init) {
        EltaBex pySim = (EltaBex)Application.getApp();
        PyroMod pyMod = pySim.getMediator();
        SprinklerLinkModelManagerDlg mm = new SprinklerLinkModelManagerDlg
        		(pySim.getMainFrame());
        mm.init(pyMod.getSprinklerLinkModels(),init);
        mm.doModal();
    }

    private static class HeatLinkModelManagerAction extends guiAction {
        private static final long serialVersionUID = -4139995227218552645L;

        public HeatLinkModelManagerAction() {
            	  super(Intl.intl("Edit Heat Detector Models") + "...");
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            editHeatLinkModels(null);
        }
    }

    public static void editHeatLinkModels(HeatLinkModel init) {
        EltaBex pySim = (EltaBex)Application.getApp();
        PyroMod pyMod = pySim.getMediator();
        HeatLinkModelManagerDlg mm = new HeatLinkModelManagerDlg
        		(pySim.getMainFrame());
        mm.init(pyMod.getHeatLinkModels(),init);
        mm.doModal();
    }

    private static class SelectRefObjectsAction extends guiAction {
        private static final long serialVersionUID = 8621399013459559802L;

        public SelectRefObjectsAction() {
            super(Intl.intl("Select Referencing Objects"));
            this.putValue(Action.SHORT_DESCRIPTION, Intl.intl
                    ("Select all referencing objects"));
        }

        /**
         * The enabled state is recomputed only when the selection changed; other events leave it
         * as it was.
         */
        public void updateEnabled(PyroMod mediator, Events events, boolean selChanged) {
            if (selChanged) {
                // Enabled whenever the flattened selection holds at least one IPyroObject.
                setEnabled(!mediator.getSelectionModel().flatten(IPyroObject.class).isEmpty());
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod mediator = ((EltaBex)Application.getApp()).getMediator();
            // Only the directly selected objects are passed to the task, not the flattened
            // contents of selected groups.
            Collection<IPyroObject> selObjs = mediator.getSelectionModel().
            		getSelected(IPyroObject.class);
            Task tsk = new SelectReferencingObjTask(mediator,selObjs);
            // The task runs synchronously on the calling thread instead of through the task
            // manager used by the other selection actions.
            tsk.run();
       }
    }

    private static class SelectByBIMTypeAction extends AModelObjAction {
        private static final long serialVersionUID = 1L;

        public SelectByBIMTypeAction() {
            super(Intl.intl("Select By BIM Type"),Intl.intl("Select All Visible Objects With the Same BIM Type"));
        }

        @Override 
        public void updateEnabled() {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            // Enabled when the flattened selection holds at least one IModelObj.
            setEnabled(!pyMod.getSelectionModel().flatten(IModelObj.class).isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            // The selection is copied into a new list before the task is queued, so later
            // selection changes do not alter the objects the task works on.
            Collection<IPyroObject> selObjs = new ArrayList<>(
                    pyMod.getSelectionModel().getSelected(IPyroObject.class));
            Task task = new SelectByBIMTypeTask(pyMod,selObjs);
            // Executed through the task manager under the given title.
            pyMod.getTaskManager().exec(task,Intl.intl("Select by BIM Type"));
        }
    }

    private static class SelectByColorAction extends AModelObjAction {
        private static final long serialVersionUID = 3466837901925077037L;

        public SelectByColorAction() {
            super(Intl.intl ("Select by Color"),
            		Intl.intl("Select All Visible Objects with the Same Color"),
            		AFDSObject.class);
        }

        @Override
        public void updateEnabled() {
        		PyroMod pyMod = EltaBex.getApp().getMediator();
        		// Enabled by FDSObject while the action works on AFDSObject selections; both
        		// checks are kept as written.
        		setEnabled(!pyMod.getSelectionModel().flatten(FDSObject.class).isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod mediator = EltaBex.getApp ().getMediator ();
            Collection<AFDSObject> selObjs = 
            		mediator.getSelectionModel().getSelected (AFDSObject.class);
            Task tsk = new SelectByColorTask(mediator,selObjs);
            mediator.getTaskManager().exec(tsk,Intl.intl("Select by Color"));
        }    
    }

    /**
     * Returns the location where a new model object should be inserted
     * (as a child) based on the current selection.
     * @return The common parent of the selection if it lies under the
     * obstructions, otherwise the obstructions root.
     * @precondition None
     */
    protected static ModelComposite getModelInsertLoc() {
        PyroMod mediator = EltaBex.getApp().getMediator();
        Collection<IPyroObject> sel = mediator.getSelectionModel().
        		getSelected(IPyroObject.class);

        // With an empty selection there is no common parent to test, so the obstructions root is
        // used directly.
        if (!sel.isEmpty()) {
            IPyroObject parent = Hierarchy.getCommonParent(sel);
            // The common parent is cast to ModelComposite only after it is proven to descend from
            // the obstructions; a parent outside that tree, such as one under another manager,
            // falls back to the root.
            if (Hierarchy.isDescendent(mediator.getObstructions(),parent)) {
                return (ModelComposite)parent;
            }
        }

        return mediator.getObstructions();
    }

    private static class AddWallAction extends AddModelObjAction<Obstruction> {

        private static final long serialVersionUID = -4722144147954253932L;

        public AddWallAction(){
            super(Intl.intl("New Obstruction") + "...",
            	Intl.intl("New Obstruction"), 
            	PyroGuiUtil.loadEltaBexIcon("newblock16_2.gif"),
            	mediator -> {
            		// The default obstruction is a unit box from the origin to (1,1,1).
            		AABoxGeom defGeom = new AABoxGeom(
            				new Point3d(0,0,0), new Point3d(1,1,1),0);

            		// The new obstruction gets a single-element surface array holding the model's
            		// default surface.
            		return new Obstruction(Intl.intl("Obstruction"),
            			GeomNodeUtil.newNode(defGeom),
            			new Surface[] {mediator.getDefaultSurface()});
            		}
            );
        }

    }

    private static class AddSlabAction extends AddModelObjAction<Obstruction> {

        private static final long serialVersionUID = 647205419302082191L;

        public AddSlabAction(){
            super(Intl.intl("New Slab") + "...",
            	Intl.intl("New Slab"), 
            	PyroGuiUtil.loadEltaBexIcon("new_triangle.png"),
            	mediator -> {
            		// The default slab is a 1 by 1 square at z = 0, extruded 0.2 downward, so it
            		// spans z from -0.2 to 0.
            		IGeom defGeom = new ExtrudedPoly
            			(new Quad(new Point3d(0,0,0), new Point3d(1,0,0),
            					new Point3d(1,1,0), new Point3d(0,1,0)),
            					new Vector3d(0,0,-.2));

            		return new Obstruction(Intl.intl("Slab"),
            			GeomNodeUtil.newNode(defGeom),
            			new Surface[] {mediator.getDefaultSurface()});
            		}
            );
        }
    }

    private static class AddVentAction extends AddModelObjAction<Vent> {

        private static final long serialVersionUID = 2560652193221572890L;

        public AddVentAction() {
            super(Intl.intl("New Vent") + "...",
            	Intl.intl("New Vent"),
            	PyroGuiUtil.loadEltaBexIcon("newvent16.gif"),
            	mediator -> new Vent (mediator.getNames(Vent.class).
            			generateName(),mediator.getDefaultSurface(),new AARectangle()));
        }
    }

    private static class AddHoleAction extends AddModelObjAction<Hole> {
        private static final long serialVersionUID = -4133691410946173213L;

        public AddHoleAction() {
            super(Intl.intl("New Hole") + "...",Intl.intl("New Hole"),
            	PyroGuiUtil.loadEltaBexIcon("newhole16.gif"),
            	mod -> {
            		// The default hole is the same unit box as the default obstruction.
            		AABoxGeom geom = new AABoxGeom(new Point3d(0,0,0),
            				new Point3d(1,1,1),0);

            		return new Hole(Intl.intl("Hole"),GeomNodeUtil.newNode(geom));
            	});
        }
    }

    private static class AAddPartCloudAction extends AddModelObjAction<PartCloud> {
        private static final long serialVersionUID = 1125160956409643531L;

        public AAddPartCloudAction(String title, Icon icon, Supplier <IGeom> geomSupplier) {
            // The title is used bare as the short description and with a trailing ellipsis as the
            // menu text, matching the other add actions.
            super(title + "...",title,icon,mod -> {

                // The supplier is called once per new cloud, so each cloud gets its own geometry
                // instance.
                IGeom defGeom = geomSupplier.get();
                return new PartCloud(Intl.intl("Particle Cloud"),
                	getDefaultParticle(mod),defGeom);
            });
        }

        /**
         * Returns the default particle in a part list for a particle cloud.
         * @param mod The model whose particle list is searched.
         * @return The water particle if present, otherwise the first particle,
         * or null if there are none.
         * @precondition None
         */
        private static Particle getDefaultParticle(PyroMod mod) {
            ParticleList parts = mod.getPartList();
            Particle defPart = parts.get(ParticleList.WATER);
            // Fallback order is the water particle, then the first particle in flattened order,
            // then null when the list is empty; callers must accept a null particle.
            if (defPart == null && !parts.flatten().isEmpty()) {
                defPart = parts.flatten().iterator().next();
            }
            return defPart;
        }
    }

    private static class AddPartCloudAction extends AAddPartCloudAction {
        private static final long serialVersionUID = 6485134319840189877L;

        public AddPartCloudAction() {
            super(Intl.intl("New Particle Cloud"),
            	PyroGuiUtil.loadEltaBexIcon("newpartCloud16.gif"),
            	() -> new AABoxGeom(new Point3d(0,0,0),
            		new Point3d(1,1,1),0));
        }
    }

    private static class AddPartLocationAction extends AAddPartCloudAction {
        private static final long serialVersionUID = -3300751757155564813L;

        public AddPartLocationAction() {
            super(Intl.intl("New Particle Location"),
            	PyroGuiUtil.createNewObjIcon("single_part16.gif"),
            	() -> new Point(new Point3d(0,0,0)));
        }
    }

    private static class AddInitRegionAction extends AddModelObjAction<InitRegion> {
        private static final long serialVersionUID = -8850048267472473386L;

        public AddInitRegionAction() {
            super(Intl.intl("New Init Region") + "...",Intl.intl("New Init Region"),
            	PyroGuiUtil.createNewObjIcon("init16.png"),
            	mod -> {
            		// The default init region is a unit box, passed as bare geometry instead of
            		// being wrapped in a geometry node.
            		AABoxGeom defGeom = new AABoxGeom(new Point3d(0,0,0),
            				new Point3d(1,1,1),0);

            		return new InitRegion(Intl.intl("Init Region"),defGeom);
            	});
        }
    }

    private static class AddHvacNodeAction extends AddModelObjAction<HvacNode> {
        private static final long serialVersionUID = -4893294826997045376L;

        public AddHvacNodeAction() {
            super(Intl.intl("New HVAC Node...") ,
            	Intl.intl("New HVAC Node"), "hvac_node16.png",
            	mod -> new HvacNode(mod.getNames(HvacNode.class).generateName()));
        }
    }

    private static class AddHvacDuctAction extends AddModelObjAction<HvacDuct> {
        private static final long serialVersionUID = 3024479750424912479L;

        public AddHvacDuctAction() {
            super(Intl.intl("New HVAC Duct..."),
            	Intl.intl("New HVAC Duct"), "hvac_duct16.png",
            	mod -> new HvacDuct(mod.getNames(HvacDuct.class).generateName()));
        }
    }

    /**
     * <p>This class provides the functionality necessary for adding a new object
     * to the model and is a base class for the actions that add model objects.</p>
     * <p>It is basically a wrapper for the {@link ModelObjectDialog} that is 
     * prepopulated with a single instance of the supplied model object type.
     * </p>
     *
     */
    private static class AddModelObjAction<T extends IModelObj> extends guiAction {

    	private static final long serialVersionUID = -620358460530122662L;

    	private final Function <PyroMod, T> d_factory;

    	/**
    	 * This overload builds a new-object icon from a EltaBex icon file name; the other overload
    	 * takes a ready icon.
    	 */
    	public AddModelObjAction(String title, String desc, String pyroIcon, Function <PyroMod, T> factory) {
    		this(title,desc, PyroGuiUtil.createNewObjIcon(pyroIcon), factory);
    	}

    	public AddModelObjAction(String title, String desc, Icon icon, Function <PyroMod, T> factory) {
    		super(title,icon);

    		this.putValue(Action.SHORT_DESCRIPTION, desc);
    		d_factory = factory;
    	}

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex app = EltaBex.getApp();
            // The factory is applied once per invocation, so each use of the action builds a fresh
            // object and never reuses an earlier one.
            Collection<T> objs = 
            		Collections.singleton(d_factory.apply(app.getMediator()));

            // The insert location is taken from the selection at the moment the action runs, so
            // the new object lands under the selection's common parent when that lies in the
            // obstructions tree.
            ModelObjectDialog dlg = new ModelObjectDialog(app.getActiveFrame(),
            	app.getMediator(),objs,Actions.getModelInsertLoc(),0);

            // 1 means the dialog was confirmed
            if (dlg.doModal() == 1) {
                dlg.saveValues(objs);
            }
        }
    }

    private static class RasterizeObjectsAction extends guiAction {
        private static final long serialVersionUID = 8380453107532657945L;
        /**
         * The icon is null, so this action shows only its text.
         */
        private static final ImageIcon ICON = null;

        public RasterizeObjectsAction() {
            super(Intl.intl("Convert to Blocks") + "...",ICON);
        }

        @Override
        public void updateEnabled() {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            setEnabled(!pyMod.getSelectionModel().flatten(FDSObject.class).isEmpty());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = ((EltaBex)Application.getApp()).getMediator();
            // Rasterizing needs at least one mesh to snap against, so with an empty grid list the
            // user gets an error and no dialog or task is started.
            if (pyMod.getGridManager().flatten().isEmpty()) {
                EltaBex.getApp().error(new guiSimpleError(Intl.intl("There are currently no grids to rasterize the selected objects against.")));
                return; 
            }

            RasterizationPropsDlg dlg = new RasterizationPropsDlg();
            dlg.load(pyMod.getRasterizations().getRastOptions());
            // The dialog result is compared with 1, the same confirmed value AddModelObjAction
            // checks; any other result leaves the stored rasterization options and the selection
            // untouched.
            if (dlg.doModal() != 1) {
                return;
            }
            else {
                RasterizationOptions props = dlg.save();
                // The selection is flattened, so objects nested inside selected groups are
                // converted too, not just the top-level selected items.
                Collection<FDSObject> objs = pyMod.getSelectionModel().flatten(FDSObject.class);
                Task tsk = new RasterizeTask(pyMod,objs,props);
                pyMod.getTaskManager().exec(tsk,Intl.intl("Convert to Blocks"));    
            }
        }        
    }

}
