package merlin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.material.Material;

import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

/**
 * Walks a MerlinData through the ReferencingType table, reporting each (source, target) pair whose
 * target class passes a class test and whose target object passes a value test.
 */
public class Dependencies {
    /**
     * Test class for reference testing.
     *
     */
    private static class ClassTest<T> implements Predicate<Class<? extends T>> {
        /**
         * The types accepted by this test.
         */
        private final Class<? extends T> types[];

        /**
         * ctor
         * @param types
         */
        @SafeVarargs
        public ClassTest(Class<? extends T>... types) {
            this.types = types;
        }

        @Override
        public boolean test(Class<? extends T> t) {
            // An empty types array makes every test fail, so no relationship is visited.
            for (Class<? extends T> type : types) {
                if (type.isAssignableFrom(t)) {
                    return true;
                } else if (t.isAssignableFrom(type)) {
                    return true;
                }
            }

            return false;
        }

    };

    /**
     * Get a list of object references in a MerlinData.
     * @param md
     * @param referencedTest
     * @param references the destination to receive the reference origin and target.
     */
    public static void getObjReferences(MerlinData md, Predicate<? super IMerlinObj> referencedTest, BiConsumer<? super IMerlinObj, ? super IMerlinObj> references) {
        // Every class passes the class test here, so only referencedTest narrows the reported
        // references.
        getObjReferences(md, Predicates.alwaysTrue(), referencedTest, references);
    }

    /**
     * Test for flags.
     * @param types
     * @param type
     * @return
     */
    private static boolean test(int types, int type) {
        // True only when every bit of type is set in types; with a type of 0 it is always true.
        return (types & type) == type;
    }

    /**
     * Test for flags
     * @param types
     * @param type
     * @return
     */
    private static boolean testAny(int types, int type) {
        // True when at least one bit is shared, unlike test which needs all of them.
        return (types & type) != 0;
    }

    /**
     * Get a list of object references of certain types in a MerlinData.
     * @param md
     * @param types the types of object that may return references
     * @param referencedTest a test which the objects in their references must match.
     * @param references the destination to receive the reference origin and target.
     */
    public static void getObjReferences(MerlinData md, int types, Predicate<? super IMerlinObj> referencedTest, BiConsumer<? super IMerlinObj, ? super IMerlinObj> references) {
        // construct our source checklist
        Pair<Predicate<Class<? extends IMerlinObj>>, Predicate<? super IMerlinObj>> predicates = finalizePredicates(types, referencedTest);

        getObjReferences(md, predicates.v1, predicates.v2, references);
    }

    /**
     * Turns a Type bit mask into a ClassTest over the matching mtype classes; for example
     * TYPE_ROOM | TYPE_DOOR, which is 2 | 128 = 130, selects IEgressOccupiable and
     * IEgressConnector.
     */
    private static Pair<Predicate<Class<? extends IMerlinObj>>, Predicate<? super IMerlinObj>> finalizePredicates(int types, Predicate<? super IMerlinObj> referencedTest) {
        // construct our source class checklist
        List<Class<? extends IMerlinObj>> clazzes = new ArrayList<>();
        // A mask of 0 yields an empty ClassTest that rejects every class.
        for (Type type : Type.values()) {
            if (test(types, type.flag)) {
                clazzes.add(type.mtype);
            }
        }

        // clazzes list -> array
        return new Pair<>(new ClassTest<>(theUtil.toArray(clazzes, Class.class)), referencedTest);
    }

    /**
     * Get a list of object references in a MerlinData of provided type.
     * @param <T>
     * @param md
     * @param type the type of object that must be referenced
     * @param referencedTest a test which the objects in their references must match.
     * @return a LinkedIdentityHashSet of the requested objects
     */
    public static <T extends IMerlinObj> LinkedIdentityHashSet<T> getObjReferences(MerlinData md, Class<T> type, Predicate<? super T> referencedTest) {
        // An identity set, so each target appears once even when several sources reference it, and
        // insertion order is kept.
        LinkedIdentityHashSet<T> result = new LinkedIdentityHashSet<>();

        // The cast is safe because referencedTest only runs on targets whose class already passed
        // the isAssignableFrom test.
        getObjReferences(md, t -> type.isAssignableFrom(t), o -> referencedTest.test(type.cast(o)), (src, target) -> {
            result.add(type.cast(target));
        });

        return result;
    }

    /**
     * Get a list of object references in a MerlinData of provided type.
     * @param <T>
     * @param md
     * @param type the type of object that must be referenced
     * @param referencedTest a test which the objects in their references must match.
     * @param references the destination to receive the reference origin and target.
     */
    public static <T> void getObjReferences(MerlinData md, Class<T> type, Predicate<? super T> referencedTest, BiConsumer<? super IMerlinObj, ? super T> references) {
        getObjReferences(md, t -> type.isAssignableFrom(t), o -> referencedTest.test(type.cast(o)), (src, target) -> {
            references.accept(src, type.cast(target));
        });
    }

    /**
     * Get a list of object references in a MerlinData.
     * @param md
     * @param types the types of object that may be referenced
     * @param referencedTest
     * @param references the destination to receive the reference origin and target.
     */
    public static void getObjReferences(MerlinData md, Predicate<Class<? extends IMerlinObj>> types, Predicate<? super IMerlinObj> referencedTest, BiConsumer<? super IMerlinObj, ? super IMerlinObj> references) {
        // Gathers sources only for relationships whose target types pass the test; the overload it
        // calls checks the relationships again.
        for (ReferencingType depType : ReferencingType.values()) {
            if (testAny(types, depType.targetTypes)) {
                // Sources are still flattened by each relationship's srcType, so a broad
                // collection such as all behaviors is narrowed to the matching subclass.
                Collection<? extends ICompElement> srcObj = depType.getSources.apply(md);

                getObjReferences(srcObj, types, referencedTest, references);
            }
        }
    }

    /**
     * True if any listed class passes; an empty list gives false.
     */
    private static boolean testAny(Predicate<Class<? extends IMerlinObj>> test, Class<? extends IMerlinObj>... types) {
        for (Class<? extends IMerlinObj> type : types) {
            if (test.test(type)) {
                return true;
            }
        }

        return false;
    }

    private static boolean test(Predicate<Class<? extends IMerlinObj>> test, Class<? extends IMerlinObj> type) {
        return test.test(type);
    }

    public static <T extends IMerlinObj> void getObjReferences(Collection<? extends IMerlinObj> sourceObjs, Class<T> type, Predicate<? super T> referencedTest, BiConsumer<? super IMerlinObj, ? super T> references) {
        getObjReferences(sourceObjs, t -> type.isAssignableFrom(t), o -> referencedTest.test(type.cast(o)), (src, target) -> {
            references.accept(src, type.cast(target));
        });
    }

    /**
     * Core walk: each relationship whose target types pass the class test asks every source of its
     * srcType to report references through the callback.
     */
    public static void getObjReferences(Collection<? extends IMerlinObj> sourceObjs, Predicate<Class<? extends IMerlinObj>> types, Predicate<? super IMerlinObj> referencedTest, BiConsumer<? super IMerlinObj, ? super IMerlinObj> references) {

        IGetDepsCallback callback = new IGetDepsCallback() {
            @Override
            public boolean addRef(IMerlinObj src, IMerlinObj target) {
                // Null sources or targets, such as a profile with no parent, are skipped but do
                // not stop the walk.
                if (src == null || target == null) {
                    return true;
                }

                // The class test runs on the runtime class of the target, not on the type the
                // relationship declares.
                if (types.test(target.getClass())) {
                    if (referencedTest.test(target)) {
                        // With no consumer, the first match returns false, which makes addRefs and
                        // the imported-geometry loop stop early; plain addRef calls ignore the
                        // result.
                        if (references == null) {
                            return false;
                        }

                        references.accept(src, (IMerlinObj) target);
                    }
                }

                return true;
            }

            @SuppressWarnings("unchecked")
            @Override
            public <TargetT extends IMerlinObj> boolean addRefs(IMerlinObj src, Class<TargetT> targetType, Collection<? extends TargetT> targets) {
                // Filters on the declared element type before looking at any element, then falls
                // back to checking each element.
                if (types.test((Class<? extends IMerlinObj>) targetType)) {
                    return addRefs(src, targets);
                }

                return true;
            }
        };

        for (ReferencingType dep : ReferencingType.values()) {
            if (dep.testTypes(types)) {
                // flatten limits the sources to dep.srcType, so getDeps' cast to the source type
                // holds.
                for (IMerlinObj obj : MerlinUtil.flatten(sourceObjs, dep.srcType)) {
                    dep.getDeps.get(obj, callback);
                }
            }
        }

    }

    private static interface GetDeps<SrcType extends IMerlinObj> {
        public void get(SrcType source, IGetDepsCallback callback);
    }

    /**
     * Callers check the boolean result; false means the walk should stop for that source.
     */
    private interface IGetDepsCallback {
        public boolean addRef(IMerlinObj src, IMerlinObj target);

        /**
         * Stops at the first rejected target and passes false on.
         */
        public default boolean addRefs(IMerlinObj src, Collection<? extends IMerlinObj> targets) {
            for (IMerlinObj target : targets) {
                if (!addRef(src, target)) {
                    return false;
                }
            }

            return true;
        }

        public <TargetT extends IMerlinObj> boolean addRefs(IMerlinObj src, Class<TargetT> targetType, Collection<? extends TargetT> targets);
    }

    /**
     * Bit flags used by the int overload; each flag is 1 << ordinal, so reordering or inserting
     * constants changes existing masks, and the int only holds 32 constants.
     */
    public static enum Type {
        TYPE_ELEVATOR(Elevator.class),
        TYPE_ROOM(IEgressOccupiable.class),
        TYPE_PROFILE(OccProfile.class),
        TYPE_BEHAVIOR(Behavior.class),
        TYPE_MATERIAL(Material.class),
        TYPE_VEHICLE_SHAPE(VehicleShape.class),
        TYPE_AE_TEAM(AssistedEvacTeam.class),
        TYPE_DOOR(IEgressConnector.class),
        TYPE_AGENTS(EgressAgent.class),
        ;

        public final int flag;

        public final Class<? extends IMerlinObj> mtype;

        private Type(Class<? extends IMerlinObj> mtype) {
            // ordinal() is already set while the constructor runs, giving TYPE_ELEVATOR 1,
            // TYPE_ROOM 2, TYPE_PROFILE 4 and so on.
            this.flag = 1 << ordinal();
            this.mtype = mtype;
        }
    }

    /**
     * Types of object referencing.
     *
     */
    private static enum ReferencingType {
        // egress environment
        AGENTS(EgressAgent.class, md -> md.agents.getMembers(), (agent, callback) -> {
            callback.addRef(agent, agent.getBehavior());
            callback.addRef(agent, agent.getProfile().getProfParent());


            // add the vehicle shape defined locally in the agent's profile
            if (agent.getProfile().isDefinedLocally(OccProfile.PROP_SHAPE)) {
                // Only a shape set on the agent's own profile is reported; an inherited shape is
                // reached through the parent profile reference above.
                callback.addRef(agent, agent.getProfile().getProperty(OccProfile.PROP_SHAPE).vehicleShape);
            }
        },
                Behavior.class, OccProfile.class, VehicleShape.class),
        OCC_SOURCES(OccSourceObj.class, md -> md.occSources.getMembers(), (occSource, callback) -> {

                // collect the unique profiles for this source
                Set<OccProfile> profs = occSource.get(OccSourceObj.PROP_PROFILE_DIST).getUnique(LinkedIdentityHashSet.class);

                // identify group templates in use
                List<OccGroupTypeObj> groupTemplates = occSource.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).getUnique(ArrayList.class);

                // if a group is specifying profiles too, add them
                for (OccGroupTypeObj groupType : groupTemplates) {
                    if (groupType.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
                        Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> profData = groupType.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);

                        profs.addAll(profData.keySet());
                    }
                }

                List<Behavior> behaviors = occSource.get(OccSourceObj.PROP_BEHAVIOR_DIST).getUnique(ArrayList.class);

                callback.addRefs(occSource, profs);
                callback.addRefs(occSource, behaviors);
                // The source's component is reported as a door or room target, which is why those
                // types are listed for this relationship.
                callback.addRef(occSource, occSource.getComponent());
            }, Behavior.class, OccProfile.class, IEgressConnector.class, IEgressOccupiable.class),

        // profiles reference their vehicle shape
        OCC_PROFILES(OccProfile.class, md -> md.profiles.getMembers(), (prof, callback) -> {
                callback.addRef(prof, prof.getProperty(OccProfile.PROP_SHAPE).vehicleShape);
            }, VehicleShape.class),

        // behavior references
        GOTO_EXITS(GotoExits.class, md -> md.behaviors.flatten(GotoExits.class), (ge, callback) -> {
            callback.addRefs(ge, ge.get(GotoExits.PROP_EXITS));
        }, EgressDoor.class),
        GOTO_ELEVATORS(GotoElevators.class, md -> md.behaviors.flatten(GotoElevators.class), (ge, callback) -> {
            callback.addRefs(ge, ge.getElevators());
        }, Elevator.class),
        GOTO_ROOMS(GotoRooms.class, md -> md.behaviors.flatten(GotoRooms.class), (gr, callback) -> {
            callback.addRefs(gr, gr.getRooms());
        }, IEgressOccupiable.class),
        WAIT_FOR_ASSISTANCE(WaitForAssistance.class, md -> md.behaviors.flatten(WaitForAssistance.class), (wfa, callback) -> {
            callback.addRefs(wfa, wfa.get(WaitForAssistance.TEAMS));
         }, AssistedEvacTeam.class),
        ASSIST_OCCUPANTS(AssistOccupants.class, md -> md.behaviors.flatten(AssistOccupants.class), (ao, callback) -> {
            callback.addRef(ao, ao.get(AssistOccupants.TEAM));
        }, AssistedEvacTeam.class),
        JOIN_OCCUPANT_GROUP(JoinOccGroup.class, md -> md.behaviors.flatten(JoinOccGroup.class), (og, callback) -> {
            callback.addRef(og, og.getGroup());
        }, OccGroupObj.class),

        // geometry definitions
        IMPORTED_GEOM(ImportedGeom.class, md-> md.sceneGeom.getMembers(), (ig, callback) -> {
            final int numPrims = ig.getGeom().getNumPrims(7);
            final IPropsSrc props = ig.getDisplayProps();

            // Steps by runs of primitives that share display props, so each run's material is
            // reported once rather than once per primitive.
            for (int offset = 0; offset < numPrims; offset += props.getUniformCount(offset, numPrims - offset)) {
                IPrimProps pprops = props.get(offset);

                // add material
                if (!callback.addRef(ig, (Material) pprops.getMaterial())) {
                    // Stops scanning this geometry once the callback says to stop.
                    break;
                }
            }
        }, Material.class),

        // assisted evacuation
        AE_TEAMS(AssistedEvacTeam.class, md -> md.assistedEvacTeams.getMembers(), (team, callback) -> {
            callback.addRefs(team, team.getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER));
        }, EgressAgent.class),

        // occgroups
        OCC_GROUP_TYPES(OccGroupTypeObj.class, md -> md.occGroupTypes.getMembers(), (group, callback) -> {
            // Profiles are reported only when the group type specifies them.
            if (group.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
                for (OccProfile prof : group.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA).keySet()) {
                    callback.addRef(group, prof);
                }
            }

        }, OccProfile.class),

        // proxies
        PROXIES(Proxy.class, md -> md.proxies.getAllProxies(), (proxy, callback) -> {
            callback.addRef(proxy, proxy.getObj());
        }, ICompElement.class),

        ;

        /**
         * The source type of this relationship, which will be asked for its dependencies.
         */
        public final Class<? extends IMerlinObj> srcType;

        /**
         * The proc to retrieve dependencies from a source.
         */
        public final GetDeps<IMerlinObj> getDeps;

        /**
         * The target types (that this relationship enumerates dependencies for).
         */
        public final Class<? extends IMerlinObj> targetTypes[];

        public final Function<MerlinData, Collection<? extends ICompElement>> getSources;

        /**
         *
         * @param <SrcType>
         * @param srcType
         * @param getSources
         * @param getDeps
         * @param targetTypes the types of the referenced objects.
         */
        @SafeVarargs
        <SrcType extends IMerlinObj> ReferencingType(Class<SrcType> srcType, Function<MerlinData, Collection<? extends ICompElement>> getSources, GetDeps<SrcType> getDeps, Class<? extends IMerlinObj>... targetTypes) {
            this.srcType = srcType;
            // Wraps the typed GetDeps so it can take any IMerlinObj; the cast holds because
            // sources are flattened by srcType first.
            this.getDeps = (source, callback) -> getDeps.get(srcType.cast(source), callback);
            this.getSources = getSources;
            this.targetTypes = targetTypes;
        }

        public boolean testTypes(Predicate<Class<? extends IMerlinObj>> test) {
            return testAny(test, targetTypes);
        }

    }
}
