/*
 * Resolves a model object, a manager or a Class to the tree-view entry point that describes it.
 * The static initializer fills s_entries in a fixed order. find walks that list and returns the
 * first entry whose element or manager type is a supertype of the class asked about, so a kind
 * must be registered before any broader kind that also matches it. ep caches each answer per
 * class. getRootCategories walks the same list and turns the marked entries into the managers
 * shown at the top of the tree.
 */
package eltabex.treeview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.UIManager;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.bridge.IBridgeObj;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.controls.IControl;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.geom.IHole;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.domain.hvac.IHvacObject;
import eltabex.domain.output.AMsrStat;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.Slice;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.scenario.Scenario;
import eltabex.domain.scenario.ScenarioList;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewList;
import eltabex.domain.view.ViewMgr;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.PyroGuiUtil;

/**
 * Finds the {@link TVEntryPoint} of a model object, of its manager or of a
 * type. The kinds are registered here, most specific first; the kinds whose
 * managers show at the top of the model tree are marked so.
 */
public final class TVEntryPoints {

    /**
     * One registration. The root function is kept here as well as inside ep so that
     * getRootCategories can fetch the manager from a model without going through the entry point.
     */
    private static final class Entry {
        final Class<?> elemType;
        final Class<?> mgrType;
        final TVEntryPoint<?> ep;
        /**
         * Gets the manager of this kind from a model. It may return null, and getRootCategories
         * then skips the entry.
         */
        final Function<PyroMod, ?> root;
        /**
         * True only for kinds whose manager shows directly under the model. It has no effect on
         * find.
         */
        final boolean inTree;

        Entry(Class<?> elemType, Class<?> mgrType, TVEntryPoint<?> ep, Function<PyroMod, ?> root, boolean inTree) {
            this.elemType = elemType;
            this.mgrType = mgrType;
            this.ep = ep;
            this.root = root;
            this.inTree = inTree;
        }
    }

    /** The entry point of the geometry objects and their groups; each kind shows its own icon. */
    public static final class ModelObjEP extends TVEntryPoint<IPyroObject> {
        /**
         * Loaded once, when the class is initialized, and shared by every lookup.
         */
        public static final Icon ABLOCK_ICON = PyroGuiUtil.loadEltaBexIcon("block16_2.gif");
        public static final Icon AHOLE_ICON = PyroGuiUtil.loadEltaBexIcon("hole16.gif");
        public static final Icon VENT_ICON = PyroGuiUtil.loadEltaBexIcon("vent16.gif");
        public static final Icon INIT_REGION_ICON = PyroGuiUtil.loadEltaBexIcon("init16.png");
        public static final Icon PART_CLOUD_ICON = PyroGuiUtil.loadEltaBexIcon("partCloud16.gif");

        /**
         * Maps each kind icon to its pair {normal, disabled}. The pair is built on the first
         * request, and later calls return the same array.
         */
        private final Map<Icon, Icon[]> d_kindIcons = new ConcurrentHashMap<>();

        ModelObjEP() {
            // Objects of a kind without its own icon fall back to the base icons, built from
            // cube16.png.
            super(IPyroObject.class, Intl.intl("Model"), PyroMod::getObstructions, "cube16.png");
        }

        @Override
        public Icon[] getIcons(PyroMod domain, IPyroObject obj) {
            // The tests run in order, so an object that matches several kinds gets the first icon.
            // Any other IPyroObject, such as a group, gets null here.
            Icon icon = obj instanceof IObstruction ? ABLOCK_ICON
                    : obj instanceof IHole ? AHOLE_ICON
                    : obj instanceof Vent ? VENT_ICON
                    : obj instanceof InitRegion ? INIT_REGION_ICON
                    : obj instanceof PartCloud ? PART_CLOUD_ICON : null;
            if (icon == null)
                return super.getIcons(domain, obj);
            // The disabled form comes from the look and feel that is current when the pair is
            // first built, with no component given.
            return d_kindIcons.computeIfAbsent(icon,
                    i -> new Icon[] { i, UIManager.getLookAndFeel().getDisabledIcon(null, i) });
        }
    }

    /** The entry point of the cameras stored with the views. */
    public static final class CameraStateEP extends TVEntryPoint<CameraState> {
        public static final Icon ICON = PyroGuiUtil.loadEltaBexIcon("fillview16.gif");

        CameraStateEP() {
            // Shares the views root with the View entry. It is registered with inTree false, so
            // the cameras add no node of their own at the top.
            super(CameraState.class, Intl.intl("Cameras"), PyroMod::getViews, "fillview16.gif");
        }
    }

    /**
     * The order of this list is the lookup priority. It is filled only by the static initializer,
     * before any lookup can run.
     */
    private static final List<Entry> s_entries = new ArrayList<>();
    /**
     * Keyed by concrete class or by the Class passed in. It holds DEFAULT too, so unregistered
     * types are also searched only once.
     */
    private static final Map<Class<?>, TVEntryPoint<?>> s_cache = new ConcurrentHashMap<>();

    /** the entry point of the model itself, the tree's root, and of types not registered */
    private static final TVEntryPoint<Object> DEFAULT = new TVEntryPoint<>(Object.class, Intl.intl("Model"), null, null);

    /**
     * Builds a plain entry point and gives the same root function to it and to the Entry.
     */
    private static <T> void reg(Class<T> elemType, Class<?> mgrType, String name, Function<PyroMod, ?> root,
            String icon, boolean inTree) {
        s_entries.add(new Entry(elemType, mgrType, new TVEntryPoint<T>(elemType, name, root, icon), root, inTree));
    }

    static {
        // Has no manager type, so only CameraState and its subtypes match this entry.
        s_entries.add(new Entry(CameraState.class, null, new CameraStateEP(), PyroMod::getViews, false));
        reg(View.class, ViewMgr.class, Intl.intl("Views"), PyroMod::getViews, "fillview16.gif", true);
        // Resolves to a second Views entry point. Because it is not marked inTree, the views
        // manager is listed once, through the View entry.
        reg(ViewList.class, null, Intl.intl("Views"), PyroMod::getViews, "fillview16.gif", false);
        reg(Grid.class, GridList.class, Intl.intl("Meshes"), PyroMod::getGridManager, "3dgrid_smooth16.gif", true);
        reg(Zone.class, ZoneMgr.class, Intl.intl("Zones"), PyroMod::getZoneMgr, "zones16.png", true);
        reg(Material.class, MaterialManager.class, Intl.intl("Materials"), PyroMod::getMaterialMgr, "molecule16.png", false);
        // Named in full because the imported Material is the one from boundcond.mat. Both kinds
        // are listed as Materials and Textures.
        reg(eltabex.domain.appearance.Material.class, MaterialDB.class, Intl.intl("Textures"), PyroMod::getAppearances, "textures.png", false);
        reg(Surface.class, SurfaceManager.class, Intl.intl("Surfaces"), PyroMod::getSurfaceMgr, "surf2.gif", false);
        reg(Reaction.class, ReactionList.class, Intl.intl("Reactions"), PyroMod::getReactions, "reaction16.gif", false);
        reg(ExSpec.class, ExSpecList.class, Intl.intl("Species"), PyroMod::getExSpecList, "molecule16.png", false);
        reg(Particle.class, ParticleList.class, Intl.intl("Particles"), PyroMod::getPartList, "particles16.gif", false);
        reg(SprayModel.class, SprayModelMgr.class, Intl.intl("Spray Models"), PyroMod::getSprayModels, "sprk3.gif", false);
        reg(HeatLinkModel.class, HeatLinkModelMgr.class, Intl.intl("Heat Detector Links"), PyroMod::getHeatLinkModels, "heat.png", false);
        reg(SmokeLinkModel.class, SmokeLinkModelMgr.class, Intl.intl("Smoke Detector Models"), PyroMod::getSmokeLinkModels, "smod.png", false);
        reg(SprinklerLinkModel.class, SprinklerLinkModelMgr.class, Intl.intl("Sprinkler Links"), PyroMod::getSprinklerLinkModels, "sprk2.png", false);
        reg(IDevice.class, DeviceManager.class, Intl.intl("Devices"), PyroMod::getDevices, "stat16.png", true);
        reg(IControl.class, ControlMgr.class, Intl.intl("Controls"), PyroMod::getControls, "or16.png", true);
        // HVAC ducts and nodes are model objects, kept with the obstructions; like the other HVAC parts, not in the tree
        s_entries.add(new Entry(IHvacGeomComp.class, null, new TVEntryPoint<IHvacGeomComp>(IHvacGeomComp.class, Intl.intl("HVAC"),
                PyroMod::getObstructions, "hvac_fan16.png") {
            // Hides these objects from the tree whatever the base class would decide, even though
            // their root is the obstructions.
            @Override
            public boolean showInTree(PyroMod domain, Object obj) { return false; }
        }, PyroMod::getObstructions, false));
        // Comes after the geometry entry, so an HVAC type that matches both resolves to the
        // obstruction-rooted entry above.
        reg(IHvacObject.class, HvacList.class, Intl.intl("HVAC"), PyroMod::getHvacList, "hvac_fan16.png", false);
        reg(Slice.class, SliceList.class, Intl.intl("2D Slices"), PyroMod::getSlcfList, "slices16.png", true);
        reg(Isosurface.class, IsosurfaceMgr.class, Intl.intl("Isosurfaces"), PyroMod::getIsofList, "results2D16.gif", false);
        reg(ProfRec.class, ProfList.class, Intl.intl("Profiles"), PyroMod::getProfList, "ruler16.png", false);
        reg(AMsrStat.class, StatisticMgr.class, Intl.intl("Statistics"), PyroMod::getMsrStatMgr, "stat16.png", true);
        reg(Floor.class, FloorManager.class, Intl.intl("Floors"), PyroMod::getFloorManager, "floor16.png", false);
        reg(IBridgeObj.class, BridgeList.class, Intl.intl("Connections"), PyroMod::getBridges, null, false);
        reg(Scenario.class, ScenarioList.class, Intl.intl("Scenarios"), PyroMod::getScenarios, null, false);
        // The broadest kind, registered last so that every more specific entry is tried first. Any
        // IModelObj or ModelComposite that nothing above matched ends here.
        s_entries.add(new Entry(IModelObj.class, ModelComposite.class, new ModelObjEP(), PyroMod::getObstructions, true));
    }

    /**
     * Only static members; no instances.
     */
    private TVEntryPoints() { }

    /**
     * @param obj  a model object, a manager, a type, or the model
     * @return its entry point; never null
     */
    @SuppressWarnings("unchecked")
    public static <T> TVEntryPoint<T> ep(T obj) {
        // A Class is used as it is and null becomes Object.class; anything else uses its runtime
        // class. For example, ep(View.class) and ep(aView) share one cache key.
        Class<?> type = obj instanceof Class ? (Class<?>) obj : obj == null ? Object.class : obj.getClass();
        // find runs at most once per key. The cast is unchecked, because for a manager or a Class
        // argument T is not the entry point's element type.
        return (TVEntryPoint<T>) s_cache.computeIfAbsent(type, TVEntryPoints::find);
    }

    private static TVEntryPoint<?> find(Class<?> type) {
        // isAssignableFrom matches interfaces and superclasses, so the first fit in registration
        // order wins.
        for (Entry e : s_entries)
            if (e.elemType.isAssignableFrom(type) || (e.mgrType != null && e.mgrType.isAssignableFrom(type)))
                return e.ep;
        // Reached for Object.class and for any type outside the registered kinds.
        return DEFAULT;
    }

    /** @return the managers shown under the model at the top of the tree */
    public static Collection<Object> getRootCategories(PyroMod domain) {
        // With every root present, the result is in registration order: views, meshes, zones,
        // devices, controls, slices, statistics, then the obstructions.
        List<Object> roots = new ArrayList<>();
        for (Entry e : s_entries) {
            if (!e.inTree)
                continue;
            // Applies the root function to this model, so the result depends on which managers the
            // given model has.
            Object root = e.root.apply(domain);
            // Skips a model that lacks a manager. The contains check, which uses equals, keeps a
            // manager shared by two marked entries from being listed twice.
            if (root != null && !roots.contains(root))
                roots.add(root);
        }
        return roots;
    }
}
