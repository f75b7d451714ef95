/*
 * Single entry point for all model-view display managers. The constructor creates one manager per
 * kind of displayable data, each tied to its scene, and every interface call is passed on to them
 * in creation order. Object-specific calls first narrow the given collection to each manager's
 * type and filter, so a mixed collection can be passed in and each manager sees only what it
 * handles. Whole-set calls such as update, updateAll, removeAll and setTransform reach every
 * manager unfiltered. Egress components are split between the egress and elevator scenes by a
 * custom scene finder.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.camera.ICameraObj;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.IElevatorComp;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.IEgressComp;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DefSceneFinder;
import merlin.mv.displays.scenefinders.ISceneFinder;

import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class GlobalDisplayMgr implements IMerlinDispMgr<Object>
{
    /**
     * Holds the managers in the order calls are passed on, each paired with the filter it returned
     * when it was added.
     */
    private final List<Pair<IMerlinDispMgr<?>, Predicate<?>>> d_managers = new ArrayList<>();

    public GlobalDisplayMgr(MerlinData md, ModelView mv, AgentRenderer agentRenderer,
            ModelScene importedGeomScene, ModelScene bgImageScene, ModelScene behaviorScene, ModelScene elevatorScene,
            ModelScene egressScene, ModelScene cameraScene)
    {
        // Imported geometry, measurement regions and occupant sources share importedGeomScene,
        // each handled by its own type-specific manager.
        add(d_managers, new GeomDispMgr<>(md, mv, ImportedGeom.class, new DefSceneFinder<>(importedGeomScene)));

        add(d_managers, new ImageDispMgr(md, mv, bgImageScene));

        // Two agent managers share the egress scene, one for each AgentDisplayType.
        add(d_managers, new AgentDispMgr(md, egressScene, agentRenderer, AgentDisplayType.HUMAN));
        add(d_managers, new AgentDispMgr(md, egressScene, agentRenderer, AgentDisplayType.VEHICLE));

        add(d_managers, new BehaviorActionDispMgr(md, mv, new DefSceneFinder<>(behaviorScene)));
        // The floor manager receives the imported-geometry, background-image and elevator scenes,
        // so floor clipping applies to all three.
        add(d_managers, new FloorDispMgr(md, importedGeomScene, bgImageScene, elevatorScene));

        add(d_managers, new GeomDispMgr<>(md, mv, EgressBlockage.class, new DefSceneFinder<>(egressScene)));
        // IEgressComp objects can go to either the egress or the elevator scene;
        // getEgressSceneFinder decides by whether they are elevator components.
        add(d_managers, new GeomDispMgr<>(md, mv, IEgressComp.class, getEgressSceneFinder(egressScene, elevatorScene)));
        add(d_managers, new GeomDispMgr<>(md, mv, Elevator.class, new DefSceneFinder<>(elevatorScene)));

        add(d_managers, new GeomDispMgr<>(md, mv, MeasurementRegionObj.class, new DefSceneFinder<>(importedGeomScene)));
        add(d_managers, new GeomDispMgr<>(md, mv, OccSourceObj.class, new DefSceneFinder<>(importedGeomScene)));
        add(d_managers, new GeomDispMgr(md, mv, ICameraObj.class, new DefSceneFinder(cameraScene)));
    }

    /**
     * Stores the manager together with the filter it returns at this moment.
     */
    private static void add(List<Pair<IMerlinDispMgr<?>, Predicate<?>>> list, IMerlinDispMgr<?> mgr)
    {
        list.add(new Pair<>(mgr, mgr.getFilter()));
    }

    /**
     * Offers both scenes as candidates and gives them complementary predicates. The egress scene
     * accepts components that are not IElevatorComp, and any other scene accepts only
     * IElevatorComp. For example, an IElevatorComp instance fails the egress test and passes the
     * elevator one, so it lands only in elevatorScene.
     */
    private static ISceneFinder<IEgressComp> getEgressSceneFinder(final ModelScene egressScene, final ModelScene elevatorScene)
    {
        return new ISceneFinder<IEgressComp>()
        {
            @Override
            public Predicate<IEgressComp> getFilter(ModelScene scene)
            {
                if (scene == egressScene)
                    return new Predicate<IEgressComp>()
                    {
                        @Override
                        public boolean test(IEgressComp o)
                        {
                            return !(o instanceof IElevatorComp);
                        }
                    };
                else
                    return new Predicate<IEgressComp>()
                    {
                        @Override
                        public boolean test(IEgressComp o)
                        {
                            return o instanceof IElevatorComp;
                        }
                    };
            }

            @Override
            public ModelScene[] getPossibleScenes()
            {
                return new ModelScene[] { egressScene, elevatorScene };
            }
        };
    }

    /**
     * Returns the managers alone, in the order calls are passed to them, without their stored
     * filters.
     */
    public Collection<IMerlinDispMgr<?>> getManagers()
    {
        return theUtil.map(d_managers, obj -> obj.v1);
    }

    @Override
    public Predicate<Object> getFilter()
    {
        return Filters.acceptAll();
    }

    /**
     * Reports Object with an accept-all filter, so code that narrows by getType and getFilter
     * passes every object on to this manager.
     */
    @Override
    public Class<Object> getType()
    {
        return Object.class;
    }

    // execute method on all contained managers, filtering groups of objects by type and perhaps more
    @Override
    public void removeAll()
    {
        for (final Pair<IMerlinDispMgr<?>, Predicate<?>> mgr : d_managers)
            mgr.v1.removeAll();
    }

    /**
     * Narrows objs to the manager's type and filter. These generic helpers capture the wildcard in
     * IMerlinDispMgr<?>, so the narrowed collection matches the manager's parameter type without
     * casts.
     */
    private static <T> Collection<T> filter(IMerlinDispMgr<T> mgr, Collection<?> objs)
    {
        return theUtil.filter(objs, mgr.getType(), mgr.getFilter());
    }

    private static <T> void filterAddDisplays(IMerlinDispMgr<T> mgr, Collection<?> objs)
    {
        mgr.addDisplays(filter(mgr, objs));
    }

    private static <T> void filterUpdateDisplays(IMerlinDispMgr<T> mgr, Collection<?> objs)
    {
        mgr.updateDisplays(filter(mgr, objs));
    }

    private static <T> void filterRemoveDisplays(IMerlinDispMgr<T> mgr, Collection<?> objs)
    {
        mgr.removeDisplays(filter(mgr, objs));
    }

    private static <T> void filterRemoveFromScene(IMerlinDispMgr<T> mgr, Collection<?> objs)
    {
        mgr.removeFromScene(filter(mgr, objs));
    }

    private static <T> void filterAddToScene(IMerlinDispMgr<T> mgr, Collection<?> objs)
    {
        mgr.addToScene(filter(mgr, objs));
    }

    // execute method on the right managers filtering objects by type and perhaps more
    @Override
    public void addDisplays(Collection<? extends Object> objs)
    {
        // Every manager is called, even one that none of objs matches.
        for (final Pair<IMerlinDispMgr<?>, Predicate<?>> mgr : d_managers)
            filterAddDisplays(mgr.v1, objs);
    }

    @Override
    public void updateDisplays(Collection<? extends Object> objs)
    {
        for (final Pair<IMerlinDispMgr<?>, Predicate<?>> mgr : d_managers)
            filterUpdateDisplays(mgr.v1, objs);
    }

    @Override
    public void removeDisplays(Collection<? extends Object> objs)
    {
        for (final Pair<IMerlinDispMgr<?>, Predicate<?>> mgr : d_managers)
            filterRemoveDisplays(mgr.v1, objs);
    }

    @Override
    public void removeFromScene(Collection<? extends Object> objs)
    {
        for (final Pair<IMerlinDispMgr<?>, Predicate<?>> mgr : d_managers)
            filterRemoveFromScene(mgr.v1, objs);
    }

    @Override
    public void addToScene(Collection<? extends Object> objs)
    {
        for (final Pair<IMerlinDispMgr<?>, Predicate<?>> mgr : d_managers)
            filterAddToScene(mgr.v1, objs);
    }

    // execute method on all contained managers, unaffected by (type of) filters
    @Override
    public void setTransform(Matrix4d xform)
    {
        for (final Pair<IMerlinDispMgr<?>, Predicate<?>> mgr : d_managers)
            mgr.v1.setTransform(xform);
    }

    /**
     * Each manager picks the events it cares about out of the Events object itself, so the whole
     * object goes to all of them in order.
     */
    @Override
    public void update(Events events)
    {
        for (final Pair<IMerlinDispMgr<?>, Predicate<?>> mgr : d_managers)
            mgr.v1.update(events);
    }

    @Override
    public void updateAll()
    {
        for (final Pair<IMerlinDispMgr<?>, Predicate<?>> mgr : d_managers)
            mgr.v1.updateAll();
    }
}
