/*
 * Models an elevator as a composite of ElevatorRoom levels and keeps per-level timing (LevelData),
 * a discharge room, a level priority order, door delays, nominal load, double-deck flag, call
 * distance and starting room. Floor-based accessors turn each room into its Floor through
 * ElevatorUtil.getFloor on the owning MerlinData domain, and back through getFloorLevelMap.
 * Property keys are dispatched to the typed getters and setters, and each setter calls changedEvt.
 * Shaft geometry is built by extruding the marked edges of each room up to the next room, or by a
 * floor height for the top room. Serialization writes default fields and then each deep IEgressObj
 * member's topology, and reads them back in the same order.
 */
package merlin.data.egress.elevators;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.IEgressObj;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.units.UnitDouble;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Sets;
import melvotra.util.theUtil;

public class Elevator extends GeomComposite<ElevatorRoom> implements IMerlinGeomSrc {
    static final long serialVersionUID = 2273482934324398172L;

    public static final Object PROP_DISCHARGE_ROOM = "Elevator.DISCHARGE_ROOM";
    public static final Object PROP_DISCHARGE_FLOOR = "Elevator.DISCHARGE_FLOOR";
    public static final Object PROP_OPEN_DELAY = "Elevator.OPEN_DELAY";
    public static final Object PROP_CLOSE_DELAY = "Elevator.CLOSE_DELAY";
    public static final Object PROP_SERVABLE_FLOORS = "Elevator.SERVABLE_FLOORS";
    public static final Object PROP_FLOOR_PRIORITY = "Elevator.FLOOR_PRIORITY";
    public static final Object PROP_LEVEL_DATA = "Elevator.LEVEL_DATA";
    public static final Object PROP_NOMINAL_LOAD = "Elevator.NOMINAL_LOAD";
    public static final Object PROP_DOUBLE_DECK = "Elevator.DOUBLE_DECK";
    public static final Object PROP_CALL_DISTANCE = "Elevator.CALL_DISTANCE";
    public static final Object PROP_INIT_FLOOR = "Elevator.INIT_FLOOR";

    /**
     * Property keys specific to elevators, appended to the composite's own property types;
     * getPropTypes returns this set when only local properties are asked for.
     */
    public static final Set<Object> LOCAL_PROPS = Sets.appendLHS(GeomComposite.PROP_TYPES,
            new Object[] {
                    PROP_DISCHARGE_ROOM, PROP_DISCHARGE_FLOOR, PROP_OPEN_DELAY, PROP_CLOSE_DELAY,
                    PROP_SERVABLE_FLOORS, PROP_LEVEL_DATA, PROP_FLOOR_PRIORITY, PROP_NOMINAL_LOAD,
                    PROP_DOUBLE_DECK, PROP_CALL_DISTANCE, PROP_INIT_FLOOR
            });
    /**
     * Local properties plus MerlinData.ENABLED, returned by getPropTypes when option 1 is not set.
     */
    private static final Set<Object> ALL_PROPS = Sets.appendLHS(
            LOCAL_PROPS
            ,
            new Object[] { MerlinData.ENABLED });

    /**
     * Per-level timing values held for each ElevatorRoom; instances are immutable, so a change
     * means storing a new LevelData through setLevelData.
     */
    public static class LevelData implements Serializable {
        static final long serialVersionUID = 525324190123487L;
        public final UnitDouble openTime;
        public final UnitDouble closeTime;
        public final UnitDouble pickupTime;
        public final UnitDouble dischargeTime;
        public final UnitDouble delay;

        public LevelData(UnitDouble openTime, UnitDouble closeTime, UnitDouble pickupTime,
                UnitDouble dischargeTime, UnitDouble delay) {
            this.openTime = openTime;
            this.closeTime = closeTime;
            this.pickupTime = pickupTime;
            this.dischargeTime = dischargeTime;
            this.delay = delay;
        }

        /**
         * Older streams carry no openTime. In that case open and close are set to 3.5 s each, and
         * their 7 s sum is taken out of pickup and discharge, floored at zero. For example, pickup
         * 10 s becomes 3 s and pickup 5 s becomes 0 s. Failures are printed, not rethrown.
         */
        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            ois.defaultReadObject();
            if (openTime == null) {
                try {
                    theUtil.assignFinalField(this, LevelData.class, "openTime", new UnitDouble(
                            3.5, SI.SECOND));
                    theUtil.assignFinalField(this, LevelData.class, "closeTime", new UnitDouble(
                            3.5, SI.SECOND));
                    // Reads the open and close times assigned just above, so the reflective
                    // assignments must come first.
                    UnitDouble openClose = openTime.add(closeTime);
                    UnitDouble newPickup = openClose.compareTo(pickupTime) <= 0 ? pickupTime
                            .sub(openClose) : new UnitDouble(0, SI.SECOND);
                    UnitDouble newDischarge =
                            openClose.compareTo(dischargeTime) <= 0 ? dischargeTime
                                    .sub(openClose) : new UnitDouble(0, SI.SECOND);
                    theUtil.assignFinalField(this, LevelData.class, "pickupTime", newPickup);
                    theUtil.assignFinalField(this, LevelData.class, "dischargeTime", newDischarge);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        @Override
        public int hashCode() {
            // Sums the hashes of the same five fields that equals compares, so equal instances
            // hash alike; all five fields must be non-null.
            return -202497206 + openTime.hashCode() + closeTime.hashCode()
                    + pickupTime.hashCode() + dischargeTime.hashCode() + delay.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof LevelData)) {
                return false;
            }
            LevelData ld = (LevelData) obj;
            return openTime.equals(ld.openTime) && closeTime.equals(ld.closeTime)
                    && pickupTime.equals(ld.pickupTime) && dischargeTime.equals(ld.dischargeTime)
                    && delay.equals(ld.delay);
        }
    }

    /**
     * Keyed by room identity in insertion order; add gives each new member an entry, and remove
     * and clear drop entries.
     */
    private Map<ElevatorRoom, LevelData> d_roomLevelData =
            new LinkedIdentityHashMap<ElevatorRoom, Elevator.LevelData>();
    /**
     * Must be a current member or null; setDischargeRoom rejects other rooms, and remove picks a
     * replacement when this room leaves.
     */
    private ElevatorRoom d_dischargeRoom;
    /**
     * Never null: an empty priority is kept as the shared immutable empty list, so it is replaced
     * rather than mutated.
     */
    private List<ElevatorRoom> d_levelPriority;
    /**
     * Currently unused.
     */
    private UnitDouble d_occSeparation = new UnitDouble(1, NonSI.FOOT);
    /**
     * Default door delays of 5 s each, replaced together through setDoorDelays.
     */
    private UnitDouble d_openDelay = new UnitDouble(5, SI.SECOND);
    private UnitDouble d_closeDelay = new UnitDouble(5, SI.SECOND);
    private UnitDouble d_nominalLoad;
    private boolean d_doubleDeck;
    private UnitDouble d_callDistance;
    private ElevatorRoom d_initRoom;

    /**
     * Starts with no priority, no nominal load and single deck; the call distance and starting
     * room stay null until set.
     */
    public Elevator(String name) {
        super(name);
        d_levelPriority = Collections.EMPTY_LIST;
        d_nominalLoad = null;
        d_doubleDeck = false;
    }

    @Override
    public Predicate<ICompElement> getFilter() {
        return CompFilter.INSTANCE;
    }

    /**
     * Lets only ElevatorRoom objects join, and only when the domain hierarchy does not already
     * give the room a parent, so a room cannot belong to two elevators.
     */
    private static class CompFilter implements Predicate<ICompElement> {
        public static final CompFilter INSTANCE = new CompFilter();

        @Override
        public boolean test(ICompElement obj) {
            if (obj instanceof ElevatorRoom) {
                ElevatorRoom er = (ElevatorRoom) obj;
                // if er is already in another Elevator, don't allow
                if (er.getDomain() != null
                        && ((MerlinData) er.getDomain()).hierarchy.getParent(er) != null) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    @Override
    public Object getRestoreObj() {
        // The restore snapshot copies the level data entries into its own map but shares the
        // priority list reference. This is safe because the list is replaced, never edited, by the
        // methods here.
        Elevator clone = (Elevator) super.getRestoreObj();
        clone.d_roomLevelData.putAll(d_roomLevelData);
        clone.d_levelPriority = d_levelPriority;
        clone.d_dischargeRoom = d_dischargeRoom;
        return clone;
    }

    @Override
    public Object clone() {
        // A clone has no rooms of its own, so room-keyed state (level data, priority, discharge
        // room) is reset. Only the nominal load is carried over, as a fresh UnitDouble.
        Elevator clone = (Elevator) super.clone();
        clone.d_roomLevelData = new LinkedIdentityHashMap<ElevatorRoom, Elevator.LevelData>();
        clone.d_levelPriority = Collections.EMPTY_LIST;
        clone.d_dischargeRoom = null;
        clone.setNominalLoad(d_nominalLoad);
        return clone;
    }

    @Override
    public void restoreFrom(Object obj) {
        if (!(obj instanceof Elevator)) {
            return;
        }
        Elevator elev = (Elevator) obj;
        // Each setter below fires changedEvt, so the whole restore sits between pauseUpdates and
        // resumeUpdates, with one explicit changedEvt at the end.
        pauseUpdates();
        // Members must be restored first: setDischargeRoom returns false for a room that is not
        // yet contained.
        super.restoreFrom(obj);
        setDischargeRoom(elev.d_dischargeRoom);
        setDoorDelays(elev.d_openDelay, elev.d_closeDelay);
        d_levelPriority = elev.d_levelPriority;
        d_roomLevelData.clear();
        d_roomLevelData.putAll(elev.d_roomLevelData);
        setNominalLoad(elev.d_nominalLoad);
        setDoubleDeck(elev.isDoubleDeck());
        setCallDistance(elev.getCallDistance());
        setInitRoom(elev.getInitRoom());
        changedEvt();
        resumeUpdates();
    }

    /**
     * The topology of the members is written after the default fields; readObject reads it back in
     * the same member order, so both loops must visit the same deep members.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        for (IEgressObj obj : getDeepMembers(IEgressObj.class)) {
            obj.writeTopology(out);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A stream may hold a map of another type; it is rewrapped so lookups stay identity-based
        // and ordered.
        if (!(d_roomLevelData instanceof LinkedIdentityHashMap<?, ?>)) {
            d_roomLevelData = new LinkedIdentityHashMap(d_roomLevelData);
        }
        for (IEgressObj obj : getDeepMembers(IEgressObj.class)) {
            obj.readTopology(in);
        }
        // compatibility with models that do not have a call distance
        if (d_callDistance == null) {
            d_callDistance = new UnitDouble(
                    DEFAULT_ELEVATOR_CALL_DIST.getRawValue(),
                    DEFAULT_ELEVATOR_CALL_DIST.getUnit()
                    );
        }
        // Models saved without a starting room begin at the discharge room; this goes through
        // setInitRoom and so also fires changedEvt during deserialization.
        if (d_initRoom == null) {
            setInitRoom(getDischargeRoom());
        }
    }

    @Override
    public void add(ICompElement obj) {
        if (!(obj instanceof ElevatorRoom)) {
            return;
        }
        ElevatorRoom room = (ElevatorRoom) obj;
        pauseUpdates();
        super.add(obj);
        // Existing level data for the room is kept, such as entries already restored, rather than
        // overwritten with defaults.
        if (!d_roomLevelData.containsKey(obj)) {
            setLevelData(room, getDefaultLevelData(room));
        }
        if (d_dischargeRoom == null) {
            setDischargeRoom((ElevatorRoom) obj);
        }
        resumeUpdates();
    }

    @Override
    public boolean remove(ICompElement obj) {
        pauseUpdates();
        boolean result = super.remove(obj);
        if (result) {
            if (obj == d_dischargeRoom) {
                if (!isEmpty()) {
                    setDischargeRoom(getMembers().iterator().next());
                } else {
                    d_dischargeRoom = null;
                }
            }
            d_roomLevelData.remove(obj);
            changedEvt();
            if (d_levelPriority.contains(obj)) {
                // The list is copied before removal so that a list shared with a restore snapshot
                // or a caller is not changed.
                d_levelPriority = new ArrayList<ElevatorRoom>(d_levelPriority);
                d_levelPriority.remove(obj);
            }
        }
        resumeUpdates();
        return result;
    }

    @Override
    public void clear() {
        // Room-keyed state is reset before the members are cleared, so nothing refers to a room
        // that is gone.
        d_roomLevelData.clear();
        d_dischargeRoom = null;
        d_levelPriority = Collections.EMPTY_LIST;
        super.clear();
    }

    public ElevatorRoom getDischargeRoom() {
        return d_dischargeRoom;
    }

    /**
     * Returns false and fires no event when the room is not a member.
     */
    public boolean setDischargeRoom(ElevatorRoom dischargeRoom) {
        if (!contains(dischargeRoom)) {
            return false;
        }
        d_dischargeRoom = dischargeRoom;
        changedEvt();
        return true;
    }

    /**
     * Fails (returns false) when no member room sits on the given floor.
     */
    public boolean setDischargeFloor(Floor floor) {
        ElevatorRoom room = getFloorLevelMap().get(floor);
        if (room == null) {
            return false;
        }
        return setDischargeRoom(room);
    }

    public Floor getDischargeFloor() {
        return getConnectedFloor(getDischargeRoom());
    }

    /**
     * Returns null when the elevator has no domain or no room is given; otherwise the floor comes
     * from ElevatorUtil.
     */
    public Floor getConnectedFloor(ElevatorRoom room) {
        if (getDomain() == null || room == null) {
            return null;
        }
        Floor floor =
                ElevatorUtil.getFloor((MerlinData) getDomain(),
                        room);
        return floor;
    }

    /**
     * A new map is built on every call. Rooms that ElevatorUtil places on no floor are skipped. If
     * two rooms share a floor, the one visited later wins.
     */
    public Map<Floor, ElevatorRoom> getFloorLevelMap() {
        Map<Floor, ElevatorRoom> map = new LinkedIdentityHashMap<Floor, ElevatorRoom>();
        for (ElevatorRoom er : getDeepMembers(ElevatorRoom.class)) {
            Floor floor =
                    ElevatorUtil.getFloor((MerlinData) getDomain(),
                            er);
            if (floor != null) {
                map.put(floor, er);
            }
        }
        return map;
    }

    /**
     * Keeps the order of the given floors and drops floors that have no room in this elevator. For
     * example, [F3, F9, F1] with no room on F9 stores [room3, room1].
     */
    public void setFloorPriority(List<Floor> floors) {
        Map<Floor, ElevatorRoom> map = getFloorLevelMap();
        ArrayList<ElevatorRoom> levelPriority = new ArrayList<ElevatorRoom>(floors.size());
        for (Floor floor : floors) {
            ElevatorRoom er = map.get(floor);
            if (er != null) {
                levelPriority.add(er);
            }
        }
        levelPriority.trimToSize();
        setLevelPriority(levelPriority);
    }

    /**
     * The reverse of setFloorPriority: priority rooms that map to no floor are left out.
     */
    public List<Floor> getFloorPriority() {
        List<Floor> floorPriority = new ArrayList<Floor>(d_levelPriority.size());
        for (ElevatorRoom er : d_levelPriority) {
            Floor floor =
                    ElevatorUtil.getFloor((MerlinData) getDomain(),
                            er);
            if (floor != null) {
                floorPriority.add(floor);
            }
        }
        return floorPriority;
    }

    public Collection<Floor> getServableFloors() {
        return getFloorLevelMap().keySet();
    }

    public List<ElevatorRoom> getLevelPriority() {
        // A read-only view; changes go through setLevelPriority.
        return Collections.unmodifiableList(d_levelPriority);
    }

    public void setLevelPriority(List<ElevatorRoom> priority) {
        // A non-empty list is stored as given, not copied, so later edits by the caller show
        // through.
        d_levelPriority = priority.isEmpty() ? Collections.EMPTY_LIST : priority;
        changedEvt();
    }

    public void setDoorDelays(UnitDouble open, UnitDouble close) {
        d_openDelay = open;
        d_closeDelay = close;
        changedEvt();
    }

    public UnitDouble getOpenDelay() {
        return d_openDelay;
    }

    public UnitDouble getCloseDelay() {
        return d_closeDelay;
    }

    /**
     * Density is 3.062 times szFactor to the power −1.21, floored at zero, and is multiplied by
     * the area in the unit SIUS.unit(4). For example, szFactor 1 gives density 3.062, so an area
     * of 2 yields 6.124. szFactor 2 gives about 1.324.
     */
    public static double getNominalLoad(UnitDouble areaUd, double szFactor) {
        // occupants per unit area, decreasing with the size factor
        double fillDens = Math.max(0, 3.062 * Math.pow(szFactor, -1.21));
        double area = areaUd.getValue(SIUS.unit(4));
        return Math.max(0, area * fillDens);
    }

    public static double getSizeFactorFromLoad(UnitDouble areaUd, double numOccs) {
        return 0;
    }

    public UnitDouble getNominalLoad() {
        return d_nominalLoad;
    }

    public void setNominalLoad(UnitDouble udNumOccs) {
        // Stores a fresh UnitDouble built from the raw value and unit; null clears the load.
        d_nominalLoad = udNumOccs == null ? null
                : new UnitDouble(udNumOccs.getValueNoUnit(), udNumOccs.getUnit());
        changedEvt();
    }

    public void setDoubleDeck(Boolean doubleDeck) {
        // Unboxes the argument, so a null Boolean throws NullPointerException.
        d_doubleDeck = doubleDeck.booleanValue();
        changedEvt();
    }

    public boolean isDoubleDeck() {
        return d_doubleDeck;
    }

    public ElevatorRoom getInitRoom() {
        return d_initRoom;
    }

    public void setInitRoom(ElevatorRoom initRoom) {
        d_initRoom = initRoom;
        changedEvt();
    }

    public Floor getInitFloor() {
        // Null when no starting room is set or the room maps to no floor.
        return getInitRoom() != null ? getConnectedFloor(getInitRoom()) : null;
    }

    public void setInitFloor(Floor initFloor) {
        // A floor with no member room sets the starting room to null.
        setInitRoom(getFloorLevelMap().get(initFloor));
    }

    public UnitDouble getCallDistance() {
        return d_callDistance;
    }

    public void setCallDistance(UnitDouble udCallDist) {
        // Stores a fresh copy of the value and unit; null clears it. readObject fills in
        // DEFAULT_ELEVATOR_CALL_DIST when an older stream has none.
        d_callDistance = udCallDist == null ? null
                : new UnitDouble(udCallDist.getValueNoUnit(), udCallDist.getUnit());
        changedEvt();
    }

    public int getNumberOfLevels() {
        // Counts level data entries whose room maps to a floor, which can be fewer than the member
        // rooms.
        return getLevelData().size();
    }

    /**
     * Initialize level data for a new level, based on its distance from the discharge level.
     * @param room - level
     * @return LevelData
     */
    public LevelData getDefaultLevelData(ElevatorRoom room) {
        // Before a discharge room exists, only the default model's open and close times are used,
        // and pickup, discharge and delay are zero.
        if (d_dischargeRoom == null) {
            return new LevelData(
                    new UnitDouble(ITimingModel.DEF_MODEL.getOpenCloseTimes()[0], SI.SECOND),
                    new UnitDouble(ITimingModel.DEF_MODEL.getOpenCloseTimes()[1], SI.SECOND),
                    new UnitDouble(0, SI.SECOND), new UnitDouble(0, SI.SECOND),
                    new UnitDouble(0, SI.SECOND));
        }
        // The distance is the vertical gap between the bottoms of the two rooms' bounds. For
        // example, min z 0 for discharge and 6 for the room gives dist 6, and DEF_MODEL.getTime(6)
        // is then used as both pickup and discharge time.
        double basez = d_dischargeRoom.getBounds().getMinZ();
        double roomz = room.getBounds().getMinZ();
        double dist = Math.abs(roomz - basez);

        UnitDouble time = new UnitDouble(ITimingModel.DEF_MODEL.getTime(dist), SI.SECOND);
        return new LevelData(
                new UnitDouble(ITimingModel.DEF_MODEL.getOpenCloseTimes()[0], SI.SECOND),
                new UnitDouble(ITimingModel.DEF_MODEL.getOpenCloseTimes()[1], SI.SECOND), time,
                time, new UnitDouble(0, SI.SECOND));
    }

    /**
     * Ignored for non-members; a null data value removes the room's entry.
     */
    public void setLevelData(ElevatorRoom room, LevelData data) {
        if (!contains(room)) {
            return;
        }
        if (data != null) {
            d_roomLevelData.put(room, data);
        } else {
            d_roomLevelData.remove(room);
        }
        changedEvt();
    }

    public LevelData getLevelData(ElevatorRoom room) {
        return d_roomLevelData.get(room);
    }

    /**
     * Keyed by floor; entries whose room maps to no floor are left out.
     */
    public Map<Floor, LevelData> getLevelData() {
        Map<Floor, LevelData> ld =
                new LinkedIdentityHashMap<Floor, Elevator.LevelData>(d_roomLevelData.size());
        for (Map.Entry<ElevatorRoom, LevelData> entry : d_roomLevelData.entrySet()) {
            Floor floor =
                    ElevatorUtil.getFloor((MerlinData) getDomain(),
                            entry.getKey());
            if (floor != null) {
                ld.put(floor, entry.getValue());
            }
        }
        return ld;
    }

    /**
     * Floors with no member room are skipped, and null values remove entries. Updates are paused
     * so the many changedEvt calls are batched.
     */
    public void setLevelData(Map<Floor, LevelData> levelData) {
        pauseUpdates();
        Map<Floor, ElevatorRoom> floorMap = getFloorLevelMap();
        for (Map.Entry<Floor, LevelData> entry : levelData.entrySet()) {
            ElevatorRoom er = floorMap.get(entry.getKey());
            if (er != null) {
                setLevelData(er, entry.getValue());
            }
        }
        resumeUpdates();
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        // When MerlinUtil.test passes for option 1, only the elevator's local keys are returned;
        // otherwise ENABLED is included.
        if (MerlinUtil.test(options, 1)) {
            return LOCAL_PROPS;
        }
        return ALL_PROPS;
    }

    @Override
    public Object getProperty(Object property) {
        // Keys are matched by identity, so callers must pass these constant objects, not equal
        // strings.
        if (property == PROP_DISCHARGE_ROOM) {
            return getDischargeRoom();
        } else if (property == PROP_DISCHARGE_FLOOR) {
            return getDischargeFloor();
        } else if (property == PROP_OPEN_DELAY) {
            return getOpenDelay();
        } else if (property == PROP_CLOSE_DELAY) {
            return getCloseDelay();
        } else if (property == PROP_SERVABLE_FLOORS) {
            return getServableFloors();
        } else if (property == PROP_FLOOR_PRIORITY) {
            return getFloorPriority();
        } else if (property == PROP_LEVEL_DATA) {
            return getLevelData();
        } else if (property == PROP_NOMINAL_LOAD) {
            return getNominalLoad();
        } else if (property == PROP_DOUBLE_DECK) {
            return isDoubleDeck();
        } else if (property == PROP_CALL_DISTANCE) {
            return getCallDistance();
        } else if (property == PROP_INIT_FLOOR) {
            return getInitFloor();
        }
        return super.getProperty(property);
    }

    @Override
    public <T> void setProperty(Object property, T value) {
        if (property == PROP_DISCHARGE_ROOM) {
            setDischargeRoom((ElevatorRoom) value);
        } else if (property == PROP_DISCHARGE_FLOOR) {
            setDischargeFloor((Floor) value);
        } else if (property == PROP_OPEN_DELAY) {
            // Setting one delay passes the current value of the other, so each key changes only
            // its own delay.
            setDoorDelays((UnitDouble) value, d_closeDelay);
        } else if (property == PROP_CLOSE_DELAY) {
            setDoorDelays(d_openDelay, (UnitDouble) value);
        } else if (property == PROP_FLOOR_PRIORITY) {
            setFloorPriority((List<Floor>) value);
        } else if (property == PROP_LEVEL_DATA) {
            setLevelData((Map<Floor, LevelData>) value);
        } else if (property == PROP_NOMINAL_LOAD) {
            setNominalLoad((UnitDouble) value);
        } else if (property == PROP_DOUBLE_DECK) {
            setDoubleDeck((Boolean) value);
        } else if (property == PROP_CALL_DISTANCE) {
            setCallDistance((UnitDouble) value);
        } else if (property == PROP_INIT_FLOOR) {
            setInitFloor((Floor) value);
        } else {
            // Keys with no branch here, including PROP_SERVABLE_FLOORS, go to the superclass.
            super.setProperty(property, value);
        }
    }

    @Override
    public IGeomNode getGeom() {
        List<IFace> faces = new ArrayList<IFace>();
        List<ElevatorRoom> rooms = new ArrayList<ElevatorRoom>(getMembers(ElevatorRoom.class));
        // Rooms are ordered bottom to top by the min z of their bounds, so each room is extruded
        // toward the next one above it.
        Collections.sort(rooms, new Comparator<ElevatorRoom>() {
            @Override
            public int compare(ElevatorRoom o1, ElevatorRoom o2) {
                return Double.compare(o1.getBounds().getMinZ(), o2.getBounds().getMinZ());
            }
        });

        // For each pair of neighbouring rooms, the lower room's walls are extruded by the vector
        // between the two bounds minima. With a single room this loop does not run.
        for (int m = 0; m < rooms.size() - 1; m++) {
            ElevatorRoom er1 = rooms.get(m);
            ElevatorRoom er2 = rooms.get(m + 1);
            Vector3d travelDir = Util3D.vector(er1.getBounds().getMin(), er2.getBounds().getMin());
            getWalls(er1, travelDir, faces);
        }

        // The top room is extruded by a floor height instead. That height is the working z of the
        // next floor in the domain's floor list minus that of its own floor, or
        // FloorSort.MIN_AUTO_FLOOR_DIST when it is on the last floor. For example, working z 3 m
        // and 6.5 m gives 3.5 m. Without a domain or floor the top room has no walls.
        if (getDomain() != null && !rooms.isEmpty()) {
            Floor lastFloor =
                    ElevatorUtil.getFloor((MerlinData) getDomain(), rooms
                            .get(rooms.size() - 1));
            if (lastFloor != null) {
                ElevatorRoom er = rooms.get(rooms.size() - 1);
                List<Floor> floors =
                        new ArrayList<Floor>(((MerlinData) getDomain()).floors
                                .getMembers(Floor.class));
                int fix = floors.indexOf(lastFloor);
                UnitDouble floorHeight;
                if (fix < floors.size() - 1) {
                    Floor nextFloor = floors.get(fix + 1);
                    floorHeight = nextFloor.getWorkingZ().sub(lastFloor.getWorkingZ());
                } else {
                    floorHeight =
                            ((MerlinData) getDomain()).floorSortOptions
                                    .get(FloorSort.MIN_AUTO_FLOOR_DIST);
                }
                Vector3d extrudeDir = new Vector3d(0, 0, floorHeight.getValue(Geometry.LENGTH_UNIT));
                getWalls(er, extrudeDir, faces);
            }
        }

        IGeom geom = new GeomGroup(faces);
        return GeomNodeUtil.newNode(geom);
    }

    /**
     * Only edges in group 1 make walls. Each uses the edge curve's first two points p1 and p2 and
     * forms the quad p1, p2, p2+v, p1+v.
     */
    private static void getWalls(ElevatorRoom room, Vector3d extrudeVec, List<IFace> walls) {
        for (Edge edge : room.getModel().getEdges()) {
            if (!edge.partOfGroup(1)) {
                continue;
            }
            Point3d p1 = edge.curve.get(0);
            Point3d p2 = edge.curve.get(1);
            Point3d p3 = Util3D.add(p2, extrudeVec);
            Point3d p4 = Util3D.add(p1, extrudeVec);

            walls.add(new Quad(p1, p2, p3, p4));
        }
    }

    @Override
    public void setGeom(IGeomNode geom) {
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        // The geometry is rebuilt on every call and drawn as faces in a reddish colour at alpha
        // 0.1.
        IGeomNode geom = getGeom();
        IPrimProps fprops = new IPrimProps.Face(new Color(0.7f, 0.5f, 0.5f, 0.1f), null, 0);
        return new DisplayGeom(geom, fprops);
    }

    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) {
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
            Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
    }

    /**
     * True when any deep ElevatorDoor member is enabled, and false when there are none.
     */
    public boolean isEnabled() {
        Collection<ElevatorDoor> elDoors = getDeepMembers(ElevatorDoor.class);
        return elDoors.stream().anyMatch(ElevatorDoor::isEnabled);
    }

    /**
     * 0.5 m, used by readObject for streams that have no call distance.
     */
    public static final UnitDouble DEFAULT_ELEVATOR_CALL_DIST =
            new UnitDouble(0.5, SI.METER);
}
