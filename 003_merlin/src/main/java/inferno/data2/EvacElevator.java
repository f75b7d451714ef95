/*
 * Simulates an evacuation elevator car as a state machine that carries occupants from pickup
 * floors to one discharge node, optionally as a double-deck car whose upper deck mirrors the lower
 * one. A scheduler calls beginPickup from READY. The car then counts down travel to the pickup
 * floor (MOVING_TO_FLOOR) and holds its doors open there while people keep entering (AT_FLOOR). It
 * next counts down the discharge trip and moves its riders onto the discharge node before
 * returning to READY. Each update first brings levels into service whose availability time has
 * passed, then advances the countdown by the elapsed simulation time. The car's position is shown
 * by animating the discharge node with an interpolated offset, and door-reopen estimates are
 * pushed onto nodes; levels must be added before init, and endInit builds the double-deck pairs
 * that upper-deck methods need.
 */
package inferno.data2;

import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;
import inferno.sim.steering.PathFollow;
import inferno.util.ElevatorUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

public class EvacElevator implements IElevator, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Refreshed by every getCurrentLevel call and read nowhere else.
     */
    private ElevatorLevel d_currentLevel;
    protected ElevatorState d_state;
    private final String d_name;
    protected final ANode d_initNode;

    protected final Map<Integer, ElevatorLevel> d_outOfServiceLevels;
    protected final Map<Integer, ElevatorLevel> d_inServiceLevels;

    /**
     * Stands for the car itself: its animation transform shows where the car is, and riders are
     * moved onto it when they are discharged.
     */
    private ANode d_dischargeNode;

    private ElevatorLevel d_dischargeLevel; // if not null, this is the only level that the elevator can discharge on
    /**
     * Lower level of the current trip (upper twins are mapped down by getTargetLevel(level)); null
     * while the car is READY.
     */
    private ElevatorLevel d_activeLevel;

    private boolean d_dischargeActive;
    private boolean d_pickupActive;
    /**
     * Seconds left until the doors open at the pickup floor; updateState counts it down and it may
     * go below zero.
     */
    private double d_tRemPickup;
    /**
     * Seconds left on the trip back to the discharge node, counted down the same way.
     */
    private double d_tRemDischarge;
    private double d_tPickupClose; // when to end the pickup sequence

    private boolean d_isDoubleDeck;
    /**
     * Built only by endInit on double-deck cars and null otherwise, so every upper-level accessor
     * assumes a double-deck car.
     */
    protected ElevatorLevelPairs d_levelPairs;

    protected double d_openTime;  // seconds
    protected double d_closeDelay; // seconds
    /**
     * NaN until the first update, which then sets it so that the first elapsed time is zero.
     */
    protected double d_tLastUpdate;
    protected double d_rFactor;
    protected double d_maxDensity;
    /**
     * Vector from the discharge node to the init node; endInit applies it as the car's offset, and
     * it is added to interpolated offsets while the car still starts from the init node.
     */
    protected Vector3d d_initOffset;
    private final double d_callDistance;
    /**
     * Distance within which the front occupant of a door queue keeps the pickup doors from
     * closing.
     */
    private double d_detectEnteringOccDist;

    /**
     * Starts with an empty priority list, so levels sort purely by height until
     * setTopPriorityFloors is called.
     */
    private Comparator<ElevatorLevel> d_prioritySorter;

    /**
     * Vector from the active pickup node to the discharge node; set when a discharge trip starts
     * and used to place riders during it.
     */
    private Vector3d d_currentDischargeVector;

    /**
     * While true, travel offsets are measured from the init node and trip times are scaled by
     * distance; cleared at the first pickup arrival.
     */
    private boolean d_startingAtInit;

    public EvacElevator(String name, ANode dischargeNode, double openTime,
            double closeDelay, double rFactor, double maxDensity, ANode initNode,
            double callDistance, boolean isDoubleDeck) {
        d_name = name;
        d_dischargeNode = dischargeNode;
        d_openTime = openTime;
        d_closeDelay = closeDelay;
        d_rFactor = rFactor;
        d_maxDensity = maxDensity;
        d_initNode = initNode;
        // Only a distinct init node object makes the car start away from the discharge node.
        d_startingAtInit = initNode != dischargeNode;
        d_isDoubleDeck = isDoubleDeck;
        d_initOffset = ElevatorUtil.getTeleportVector(d_dischargeNode, d_initNode);

        d_callDistance = callDistance;
        d_prioritySorter = new PrioritySorter(Collections.emptyList());

        d_detectEnteringOccDist = 7.;

        d_outOfServiceLevels = new LinkedHashMap<Integer, ElevatorLevel>();
        d_inServiceLevels = new LinkedHashMap<Integer, ElevatorLevel>();
        d_activeLevel = null;

        d_state = ElevatorState.READY;
        d_dischargeActive = false;
        d_pickupActive = false;
        d_tLastUpdate = Double.NaN;

        d_currentDischargeVector = null;
    }

    @Override
    public void init() {
        // The discharge node gets no open estimate, the same value set when the doors open on
        // arrival at discharge; every pickup node instead gets its default estimate toward the
        // target level.
        configureElevatorNode(d_dischargeNode, null, d_rFactor, d_maxDensity);

        for (ElevatorLevel elevLvl : d_inServiceLevels.values()) {
            ITimeEstimate openAtFloor = ElevatorUtil.getDefaultTimeEstimate(elevLvl, getTargetLevel());
            configureElevatorNode(elevLvl.pickupNode, openAtFloor, d_rFactor, d_maxDensity);
        }
        for (ElevatorLevel elevLvl : d_outOfServiceLevels.values()) {
            ITimeEstimate openAtFloor = ElevatorUtil.getDefaultTimeEstimate(elevLvl, getTargetLevel());
            configureElevatorNode(elevLvl.pickupNode, openAtFloor, d_rFactor, d_maxDensity);
        }
    }

    @Override
    public void endInit() {
        // We sort the levels in order of z coordinate because they are required in assigning 
        // level pairs for the double decker elevators. We check twin levels in the discharge
        // and pickup logic (i.e. twins must be on the same level vertically).
        if (isDoubleDeck()) {
            updateLevelPairs();
        }

        // Pairs must exist before this call, because on double-deck cars updateElevatorPos also
        // moves the upper target node, which is looked up through the pairs.
        updateElevatorPos(d_initOffset);
    }

    @Override
    public void update(KB kb) {
        double t = kb.getCurrentSimTime();

        // On the first call the last-update time becomes the current time, so updateState sees an
        // elapsed time of zero.
        if (Double.isNaN(d_tLastUpdate)) {
            d_tLastUpdate = t;
        }

        assert d_tLastUpdate <= t;

        // Levels are brought into service before the state advances, so a level that becomes
        // available this tick can be chosen at once.
        updateLevelsInService(kb);

        updateState(kb);
    }

    @Override
    public void addLevel(ElevatorLevel elevLvl) {
        // A level available at time zero or earlier serves from the start; any later level waits
        // in the out-of-service map until updateLevelsInService moves it.
        if (elevLvl.tFirstAvailable <= 0.0) {
            d_inServiceLevels.put(elevLvl.levelId, elevLvl);
        } else {
            d_outOfServiceLevels.put(elevLvl.levelId, elevLvl);
        }

        // Identity comparison: the level whose pickup node is the car node becomes the fixed
        // discharge level and is flagged as such.
        if (elevLvl.pickupNode == d_dischargeNode) {
            d_dischargeLevel = elevLvl;
            d_dischargeLevel.isDischargeLevel = true;
        }
    }

    @Override
    public ElevatorLevel getCurrentLevel() {
        updateCurrentLevel();
        return d_currentLevel;
    }

    @Override
    public String getName() {
        return d_name;
    }

    @Override
    public ElevatorState getState() {
        return d_state;
    }

    /**
     * In-service levels are checked first; null when neither map holds the id.
     */
    @Override
    public ElevatorLevel getLevel(int id) {
        Integer iid = Integer.valueOf(id);
        ElevatorLevel level = d_inServiceLevels.get(iid);
        if (level != null) {
            return level;
        }
        return d_outOfServiceLevels.get(iid);
    }

    @Override
    public List<ElevatorLevel> getLevels() {
        // New list with in-service levels first, each group in insertion order; changing it does
        // not change the maps.
        List<ElevatorLevel> levels = new ArrayList<ElevatorLevel>(d_inServiceLevels.size() + d_outOfServiceLevels.size());
        for (ElevatorLevel el : d_inServiceLevels.values()) {
            levels.add(el);
        }
        for (ElevatorLevel el : d_outOfServiceLevels.values()) {
            levels.add(el);
        }
        return levels;
    }

    private void configureElevatorNode(ANode node, ITimeEstimate nextOpenEst, Double szFactor, double dMax) {
        node.setDoorsClosed(nextOpenEst);
        node.setRadiusModifier(szFactor);
        // Capacity comes from area times maximum density but is never below one, so even a tiny
        // node can hold someone.
        int n = Math.max(1, KnownFuncs.maxPersons(node.getArea(), dMax));
        node.setMaxOccupants(n, false);
    }

    public boolean getDischargeActive() {
        return d_dischargeActive;
    }

    public boolean getPickupActive() {
        return d_pickupActive;
    }

    @Override
    public double getOpenTime() {
        return d_openTime;
    }

    @Override
    public double getCloseDelay() {
        return d_closeDelay;
    }

    @Override
    public double getSizeFactor() {
        return d_rFactor;
    }

    @Override
    public double getMaxDensity() {
        return d_maxDensity;
    }

    @Override
    public double getCallDistance() {
        return d_callDistance;
    }

    @Override
    public ANode getInitNode() {
        return d_initNode;
    }

    @Override
    public int getNominalLoad() {
        // Unlike configureElevatorNode, this value is not raised to one, so a very small car can
        // report zero.
        return KnownFuncs.maxPersons(d_dischargeNode.getArea(), d_maxDensity);
    }

    @Override
    public boolean isDoubleDeck() {
        return d_isDoubleDeck;
    }

    public ElevatorLevel getTargetLevel(ElevatorLevel level) {
        // On double-deck cars an upper level maps to its lower twin; lower or unpaired levels come
        // back unchanged because of getOrDefault.
        return !isDoubleDeck() ? level : d_levelPairs.getLowerLevel(level);
    }

    public ElevatorLevel getActiveLevel() {
        return d_activeLevel;
    }

    @Override
    public ANode getTargetNode() {
        return d_dischargeNode;
    }

    @Override
    public ElevatorLevel getTargetLevel() {
        // Null when there is no discharge level and the car is READY, since the active level is
        // cleared then.
        return d_dischargeLevel != null ? d_dischargeLevel : d_activeLevel;
    }

    @Override
    public ElevatorLevel getUpperTargetLevel() {
        return d_levelPairs.getUpperLevel(getTargetLevel());
    }

    @Override
    public ANode getUpperTargetNode() {
        return getUpperTargetLevel().pickupNode;
    }

    @Override
    public ANode getTargetNodeFor(ElevatorLevel level) {
        if (!isDoubleDeck()) {
            return getTargetNode();
        } else {
            // Only levels registered as the lower half of a pair use the main car node; upper and
            // unpaired levels get the upper deck node.
            return getDoubleDeckLevelPairs().isLowerLevel(level) ? getTargetNode() : getUpperTargetNode();
        }
    }

    public ElevatorLevelPairs getDoubleDeckLevelPairs() {
        return d_levelPairs;
    }

    /**
     * Adds the vector from the active pickup node to its upper twin, so the upper deck follows the
     * same offset one floor step apart.
     */
    private Vector3d getUpperLevelOffset(Vector3d elevatorOffset) {
        Vector3d diff = ElevatorUtil.getTeleportVector(
                d_activeLevel.pickupNode,
                d_levelPairs.getUpperLevel(d_activeLevel).pickupNode);
        Vector3d upperLevelOffset = new Vector3d(elevatorOffset);
        upperLevelOffset.add(diff);
        return upperLevelOffset;
    }

    @Override
    public void beginState(KB kb, ElevatorState state) {
        d_state = state;
        switch (d_state) {
        case READY:
            ITimeEstimate timeEst = new ITimeEstimate.FutureFixed(null, 1.0); // one second from now, occupants will start trying to board this elevator again
            d_dischargeNode.setDoorsClosed(timeEst);
            if (isDoubleDeck()) {
                getUpperTargetNode().setDoorsClosed(timeEst);
            }
            // Clearing the active level also makes getTargetLevel fall back to null unless a
            // discharge level exists.
            d_activeLevel = null;

            d_pickupActive = false;
            d_dischargeActive = false;
            break;
        case MOVING_TO_FLOOR:
            if (d_pickupActive) {
                // The pickup countdown starts at the full travel time from the car's start point,
                // including door closing and opening.
                setTimesForBeginPickup(kb.getCurrentSimTime(), getMovingToPickupTime(true));
            } else if (d_dischargeActive) {
                // Discharge doors are expected to reopen once the full discharge time has passed.
                double tDischargeOpenAgain = kb.getCurrentSimTime() + d_activeLevel.getDischargeTimeTot(getTargetLevel());
                d_dischargeNode.setDoorsClosed(new ITimeEstimate.Specific(tDischargeOpenAgain));
                double tBeforeAvail = tDischargeOpenAgain + d_openTime;
                ITimeEstimate beforeAvail = new ITimeEstimate.Specific(tBeforeAvail);
                // The pickup floor is predicted free again one open period after the discharge
                // doors reopen plus a full pickup trip; e.g. now 100, discharge total 30, open 5,
                // pickup total 25 gives 160.
                ITimeEstimate openAtFloor = new ITimeEstimate.FutureFixed(beforeAvail, d_activeLevel.getPickupTimeTot(getTargetLevel()));
                d_activeLevel.pickupNode.setDoorsClosed(openAtFloor);
                if (isDoubleDeck()) {
                    ElevatorLevel upperLevel = d_levelPairs.getUpperLevel(d_activeLevel);
                    assert d_activeLevel != upperLevel : "Error: Upper level in a double-deck elevator must not be the active level";
                    upperLevel.pickupNode.setDoorsClosed(openAtFloor);
                }

                d_tRemDischarge = d_activeLevel.getDischargeTimeTot(getTargetLevel());
                // Captured once per discharge trip; updateOccupantLoc adds the shrinking car
                // offset to it every tick.
                d_currentDischargeVector = ElevatorUtil.getTeleportVector(d_activeLevel.pickupNode, d_dischargeNode);
            }
            break;
        case AT_FLOOR:
            if (d_pickupActive) {
                // Riders may board for at least one open period, so discharge reopening is
                // predicted after that plus the full discharge trip.
                double tDischargeOpenAgain = kb.getCurrentSimTime() + d_openTime + d_activeLevel.getDischargeTimeTot(getTargetLevel());
                ITimeEstimate dischargeOpenAgain = new ITimeEstimate.Specific(tDischargeOpenAgain);
                d_dischargeNode.setDoorsClosed(dischargeOpenAgain);
                if (isDoubleDeck()) {
                    getUpperTargetNode().setDoorsClosed(dischargeOpenAgain);
                }

                // Earliest closing time; updateState pushes it later while occupants keep entering
                // or approaching.
                d_tPickupClose = kb.getCurrentSimTime() + d_openTime;
                Vector3d offset = getElevatorOffset();

                // At AT_FLOOR during pickup the offset snaps to the full travel vector, placing
                // the car exactly at the pickup floor.
                updateElevatorPos(offset);

                // From now on offsets and trip times are measured from the discharge node.
                d_startingAtInit = false; // note: for now this change is permanent, but conceivably the elevator could load up at the init node and then return there.

            } else if (d_dischargeActive) {
                // Opens the discharge doors so riders can step out once performDischarge moves
                // them onto the node.
                d_dischargeNode.setDoorsClosed(null);
                if (isDoubleDeck()) {
                    getUpperTargetNode().setDoorsClosed(null);
                }

                Vector3d offset = getElevatorOffset();
                updateElevatorPos(offset);

                // Riders get their final transform before performDischarge bakes it into their
                // locations.
                updateOccupantLoc(offset);

                performDischarge(kb);
            }
            break;
        }
    }

    @Override
    public void updateState(KB kb) {
        double t = kb.getCurrentSimTime();
        // Elapsed time since the last call; the NaN branch only applies if updateState runs before
        // update has set the time.
        double dt = Double.isNaN(d_tLastUpdate) ? t : t - d_tLastUpdate;
        d_tLastUpdate = t;

        switch (d_state) {
        case MOVING_TO_FLOOR:
            if (d_pickupActive) {
                d_tRemPickup -= dt;
                // Arrival is reached when the countdown hits zero or overshoots within a tick.
                if (d_tRemPickup <= 0.0) {
                    beginState(kb, IElevator.ElevatorState.AT_FLOOR);
                } else {
                    Vector3d offset = getElevatorOffset();
                    updateElevatorPos(offset);
                }
            } else if (d_dischargeActive) {
                d_tRemDischarge -= dt;
                if (d_tRemDischarge <= 0.0) {
                    beginState(kb, ElevatorState.AT_FLOOR);
                } else {
                    Vector3d offset = getElevatorOffset();
                    updateElevatorPos(offset);
                    // Riders are transformed along with the car on the discharge trip only; during
                    // pickup the car is empty.
                    updateOccupantLoc(offset);
                }
            }
            break;
        case AT_FLOOR:
            if (d_pickupActive) {
                double tEntered = detectOccEntered();
                // The doors stay open at least the close delay after the last entry; e.g. opened
                // at 100 with open time 5 gives 105, and an entry at 104 with delay 3 moves it to
                // 107.
                d_tPickupClose = Math.max(d_tPickupClose, tEntered + d_closeDelay);
                // Returns now while someone is entering or approaching, which keeps pushing the
                // close time forward each tick.
                double tEntering = detectOccEntering(kb);
                d_tPickupClose = Math.max(d_tPickupClose, tEntering + d_closeDelay);

                // Load is computed from the pickup node's area, not the car node's, and both decks
                // use the same value.
                int nominalLoad = KnownFuncs.maxPersons(d_activeLevel.pickupNode.getArea(), d_maxDensity);
                ElevatorUtil.processLevelForPickup(d_activeLevel, nominalLoad);

                if (isDoubleDeck()) {
                    ElevatorLevel upperLevel = d_levelPairs.getUpperLevel(d_activeLevel);
                    assert upperLevel != d_activeLevel : "Error: Upper level in a double-deck elevator must not be the active level";
                    ElevatorUtil.processLevelForPickup(upperLevel, nominalLoad);
                }

                // Small tolerance avoids an extra tick lost to floating-point rounding when the
                // current time equals the close time.
                if (theUtil.ge(kb.getCurrentSimTime(), d_tPickupClose, 1e-06)) {
                    // Flags are switched before beginState so that it runs its discharge branch.
                    d_dischargeActive = true;
                    d_pickupActive = false;
                    beginState(kb, ElevatorState.MOVING_TO_FLOOR);
                }
            } else if (d_dischargeActive) {
                // The car stays at the discharge floor until every rider has left the car node
                // (and the upper deck node).
                if (d_dischargeNode.getCurrentUsage().isEmpty()) {
                    if (!isDoubleDeck() || getUpperTargetNode().getCurrentUsage().isEmpty()) {
                        beginState(kb, ElevatorState.READY);
                    }
                }
            }
            break;
        }
    }

    protected void updateLevelsInService(KB kb) {
        double t = kb.getCurrentSimTime();
        Map<Integer, ElevatorLevel> nowInService = Collections.emptyMap(); // seldom needed; don't create actual map instance unless we have to
        // Candidates are collected first and removed afterwards, so the out-of-service map is not
        // changed while it is being iterated.
        for (ElevatorLevel elevLevel : d_outOfServiceLevels.values()) {
            if (elevLevel.tFirstAvailable <= t) {
                if (nowInService.isEmpty()) {
                    nowInService = new LinkedHashMap<Integer, ElevatorLevel>();
                }
                nowInService.put(elevLevel.levelId, elevLevel);
            }
        }
        if (!nowInService.isEmpty()) {
            // Removing through the key set keeps both maps disjoint; putAll adds the promoted
            // levels after the existing in-service ones.
            d_outOfServiceLevels.keySet().removeAll(nowInService.keySet());
            d_inServiceLevels.putAll(nowInService);
        }
    }

    protected void updateElevatorPos(Vector3d offset) {
        // Only the translation changes; the current animation rotation is reused.
        d_dischargeNode.setAnimationXform(offset, d_dischargeNode.getAnimRot());
        if (isDoubleDeck()) {
            ANode upperLevel = getUpperTargetNode();
            upperLevel.setAnimationXform(offset, upperLevel.getAnimRot());
        }
    }

    private Vector3d getElevatorOffset() {
        // Travel is measured from the init node until the first pickup, otherwise from the
        // discharge node.
        Vector3d travelVec = ElevatorUtil.getTeleportVector(
                d_startingAtInit ? d_initNode : d_dischargeNode,
                d_activeLevel.pickupNode);
        double t = 0.0;
        switch (d_state) {
        case MOVING_TO_FLOOR:
            if (d_pickupActive) {
                // Elapsed trip time, with the remaining time clamped at zero so overshoot reads as
                // a finished trip.
                double tTrav = getMovingToPickupTime(
                        true) - Math.max(0.0, d_tRemPickup);
                double startMoveTime = getTargetLevel().closeTime;
                double stopMoveTime = startMoveTime + getMovingToPickupTime(
                        false);
                // The car waits through the door-close time, then moves linearly; e.g. close 2 s
                // and travel 10 s with 7 s elapsed gives t = 0.5, while t stays 0 before 2 s and
                // is 1 after 12 s.
                if (tTrav > startMoveTime && tTrav < stopMoveTime) {
                    t = (tTrav - startMoveTime) / getMovingToPickupTime(false);
                } else if (tTrav >= stopMoveTime) {
                    t = 1.0;
                }
            } else if (d_dischargeActive) {
                double tTrav = d_activeLevel.getDischargeTimeTot(
                        getTargetLevel()) - Math.max(0.0, d_tRemDischarge);
                double startMoveTime = d_activeLevel.closeTime;
                double stopMoveTime = startMoveTime + d_activeLevel.getDischargeTime();
                if (tTrav > startMoveTime && tTrav < stopMoveTime) {
                    // Discharge runs the fraction backwards: t is 1 at the pickup floor until the
                    // doors close, falls to 0 over the discharge time, and stays 0 after.
                    t = 1.0 - (tTrav - startMoveTime) / d_activeLevel.getDischargeTime();
                } else if (tTrav <= startMoveTime) {
                    t = 1.0;
                }
            }
            break;
        case AT_FLOOR:
            // At a floor the car sits at one end: 0 at discharge, 1 at pickup; READY leaves t at
            // 0.
            if (d_dischargeActive) {
                t = 0.0;
            } else if (d_pickupActive) {
                t = 1.0;
            }
        }
        // When no travel vector is available, the car keeps its current animation offset.
        if (travelVec != null) {
            Vector3d offset = Util3D.scale(travelVec, t);
            if (d_startingAtInit) {
                // The travel vector starts at the init node, so the init offset shifts the result
                // back into the discharge node's frame.
                offset.add(d_initOffset);
            }
            return offset;
        }
        return d_dischargeNode.getAnimOffset();
    }

    public boolean isLevelInService(int levelId) {
        return d_inServiceLevels.containsKey(levelId);
    }

    @Override
    public void beginPickup(KB kb, int levelId) {
        // Only a READY car may start a pickup, and only toward an in-service level.
        assert d_state == ElevatorState.READY;
        assert isLevelInService(levelId);

        ElevatorLevel target = d_inServiceLevels.get(levelId);
        // A double-deck call to an upper level is served through its lower twin.
        d_activeLevel = getTargetLevel(target);
        d_pickupActive = true;
        beginState(kb, ElevatorState.MOVING_TO_FLOOR);
    }

    @Override
    public void changePickupTo(double currentSimTime, int levelId) {
        assert d_state == ElevatorState.MOVING_TO_FLOOR && d_pickupActive;
        assert isLevelInService(levelId);

        ElevatorLevel prevLvl = d_activeLevel;
        // Total trip time of the old target, needed to carry over the time already spent
        // travelling.
        double tPrevPickupTimeTot = prevLvl != null ? getMovingToPickupTime(true) : 0.0;

        ElevatorLevel target = d_inServiceLevels.get(levelId);
        d_activeLevel = getTargetLevel(target);

        assert prevLvl != null;
        if (prevLvl == null) {
            // With no previous target nothing is re-timed.
            return; // this should be an assertion-level failure
        }
        // Time already served counts against the new trip; e.g. old total 20 with 12 left means 8
        // served, so a new total of 30 leaves 22.
        double tAlreadyServed = tPrevPickupTimeTot - d_tRemPickup;
        double tPickupTimeTotAdj = getMovingToPickupTime(true) - tAlreadyServed;
        setTimesForBeginPickup(currentSimTime, tPickupTimeTotAdj);

        if (prevLvl != d_activeLevel) {
            // The abandoned floor gets back its default open estimate, since it is no longer being
            // approached.
            prevLvl.pickupNode.setDoorsClosed(ElevatorUtil.getDefaultTimeEstimate(prevLvl, getTargetLevel()));
        }
    }

    public double getPickupProgress() {
        assert d_state == ElevatorState.MOVING_TO_FLOOR && d_pickupActive;

        double pickupTime = d_activeLevel.getPickupTimeTot(getTargetLevel());
        // Fraction of the pickup trip used so far; e.g. total 20 with 5 left gives 0.75, and it
        // exceeds 1 once the countdown overshoots.
        return (pickupTime - d_tRemPickup) / pickupTime;
    }

    public boolean isOpeningForPickup() {
        // On the discharge trip the pickup countdown is spent (at or below zero), so this stays
        // true and the scheduler does not re-route a loaded car.
        return d_state == ElevatorState.MOVING_TO_FLOOR
                && d_tRemPickup < d_activeLevel.openTime;
    }

    private double detectOccEntered() {
        // Taken from the pickup node as it is; the max in updateState means an old entry time
        // cannot pull the closing earlier.
        return d_activeLevel.pickupNode.getTimeLastPersonEntered();
    }

    private double detectOccEntering(KB kb) {
        // Anyone already crossing into the car holds the doors right away.
        if (!d_activeLevel.pickupNode.getEnteringAgents().isEmpty()) {
            return kb.getCurrentSimTime();
        }

        // A full car never waits for more occupants, so negative infinity leaves the close time
        // unchanged.
        if (!d_activeLevel.pickupNode.hasRoomForOneMore(kb)) {
            return Double.NEGATIVE_INFINITY;
        }

        // Look for occupants that are close enough to have a node assignment for
        // this floor
        for (WingedEdge doorEdge : d_activeLevel.pickupNode.getDoorEdges()) {
            // Exit edges and edges that loop back to the same node cannot feed the car and are
            // skipped.
            if (doorEdge.isExit() || (doorEdge.getNode1() == doorEdge.getNode2())) {
                continue;
            }

            DoorQueueEstimate dqueue = kb.getPathEstimates().getQueue(doorEdge);
            if (dqueue == null) {
                continue;
            }

            // intake is queue entering the node this floor corresponds to
            DoorDir enterDir = doorEdge.getDir(d_activeLevel.pickupNode);
            // Only the queue moving into the pickup node counts; its first entry is the nearest
            // occupant.
            DoorQueueEstimate.OccQueue queue = dqueue.getQueue(enterDir);

            if (queue.size() == 0) {
                continue;
            }

            DoorQueueEstimate.OccDist od = queue.get(0);

            if (od.dist > d_detectEnteringOccDist) {
                continue;
            }

            // Without reactive steering, a nearby occupant who has no formation leader holds the
            // doors at once.
            if (!kb.getParams().reactive_steering && od.occ.getOcc().formationLeader == null) {
                return kb.getCurrentSimTime();
            }

            int queueBegin = queue.getQueueBegin();
            // A queue-begin value of zero or below, other than -1, skips this door; -1 or a
            // positive value falls through and holds the doors.
            if (queueBegin != -1 && queueBegin <= 0) {
                continue;
            }

            // If we reach this point, there is an occupant close enough to not wait any
            // longer to close the elevator doors
            return kb.getCurrentSimTime();
        }

        return Double.NEGATIVE_INFINITY;
    }

    private void updateOccupantLoc(Vector3d elevatorOffset) {
        // Translation is the pickup-to-discharge vector plus the car offset; as the offset falls
        // to zero at t = 0 it becomes the full move to the discharge node.
        Vector3d occOffset = Util3D.add(d_currentDischargeVector, elevatorOffset);
        Matrix4d xform = Util.translateMat(occOffset.x, occOffset.y, occOffset.z);

        BiConsumer<ElevatorLevel, Matrix4d> processLevel = (lvl, transform) -> {
            for (OccAgent agent : lvl.pickupNode.getCurrentUsage()) {
                // The transform replaces any earlier one instead of being combined with it;
                // locations stay unchanged until performDischarge applies it.
                agent.getOcc().xform = transform;
            }
        };
        processLevel.accept(d_activeLevel, xform);

        // calculate the diff between where current elevator loc and upper one
        if (isDoubleDeck()) {
            ElevatorLevel upperLevel = d_levelPairs.getUpperLevel(d_activeLevel);
            assert upperLevel != d_activeLevel : "Error: Upper level in a double-deck elevator must not be the active level";

            // Upper-deck riders use the vector from their own pickup node to the car node plus the
            // upper deck's offset.
            occOffset = Util3D.add(
                    ElevatorUtil.getTeleportVector(upperLevel.pickupNode, d_dischargeNode),
                    getUpperLevelOffset(elevatorOffset));
            xform = Util.translateMat(occOffset.x, occOffset.y, occOffset.z);

            processLevel.accept(upperLevel, xform);
        }
    }

    private void performDischarge(KB kb) {
        // Move occs from pickup node to discharge node
        ANode intake = getActiveLevel().pickupNode;
        ANode discharge = getTargetNode();

        BiConsumer<ANode, ANode> performDischarge = (intakeNode, dischargeNode) -> {
            // The rider set is copied first because moveToNode changes the node's usage during the
            // loop.
            Set<OccAgent> occsToMove = new LinkedHashSet<>(intakeNode.getCurrentUsage());
            for (OccAgent oa : occsToMove) {
                Occupant occ = oa.getOcc();
                if (occ.xform != null) {
                    // The pending elevator transform is applied to the stored location and then
                    // dropped, so it is never applied twice.
                    occ.loc = Util3D.xform(occ.xform, occ.loc);
                    occ.xform = null;
                }

                // Triangle and display point are looked up again at the new location so the rider
                // is placed on the mesh there.
                occ.tri = kb.getMesh().getTri(occ.loc);
                occ.displayLoc = new TriPoint(occ.tri, occ.loc);

                oa.moveToNode(kb, null, dischargeNode, kb.getCurrentSimTime());
                PathFollow pathfollow = oa.getPathFollow();
                if (pathfollow != null) {
                    // Path planning restarts from the car node so the rider walks on from there.
                    pathfollow.getPathPlanner().setRoom(dischargeNode, oa);
                }
            }
        };

        performDischarge.accept(intake, discharge);
        if (isDoubleDeck()) {
            ANode upperIntake = d_levelPairs.getUpperLevel(getActiveLevel()).pickupNode;
            ANode upperDischarge = getUpperTargetNode();
            performDischarge.accept(upperIntake, upperDischarge);
        }
    }

    private double getMovingToPickupTime(boolean total) {
        if (!d_startingAtInit) {
            return total ? d_activeLevel.getPickupTimeTot(getTargetLevel())
                    : d_activeLevel.getPickupTime();
        }
        // Starting from the init node, travel time is scaled by relative distance; e.g.
        // discharge-to-level 40 and init-to-level 10 give 0.25, so a 20 s pickup becomes 5 s.
        double distDischargeToActive = ElevatorUtil.getTeleportVector(d_dischargeNode,
                d_activeLevel.pickupNode).length();
        double distInitToActive = ElevatorUtil.getTeleportVector(d_initNode,
                d_activeLevel.pickupNode).length();
        double fraction = distInitToActive / distDischargeToActive;

        if (total) {
            double pickupTime = d_activeLevel.getPickupTime();
            // Total trip equals the target's door-close time, plus the scaled travel, plus the
            // level's door-open time.
            return getTargetLevel().closeTime + fraction * pickupTime + d_activeLevel.openTime;
        } else {
            return fraction * d_activeLevel.getPickupTime();
        }
    }

    private void setTimesForBeginPickup(double currentSimTime,
            double pickupTimeRemaining) {
        // E.g. now 100 with 15 s remaining makes the pickup doors open at 115; with open 5 and
        // discharge total 30, the discharge doors reopen at 150.
        double tPickupOpen = currentSimTime + pickupTimeRemaining;
        ITimeEstimate pickupOpenEst = new ITimeEstimate.Specific(tPickupOpen);
        d_activeLevel.pickupNode.setDoorsClosed(pickupOpenEst);
        double tDischargeOpenAgain = tPickupOpen + d_openTime + d_activeLevel.getDischargeTimeTot(getTargetLevel());
        d_dischargeNode.setDoorsClosed(new ITimeEstimate.Specific(tDischargeOpenAgain));
        if (isDoubleDeck()) {
            ElevatorLevel upperLevel = d_levelPairs.getUpperLevel(d_activeLevel);
            assert d_activeLevel != upperLevel : "Error: Upper level in a double-deck elevator must not be the active level";
            // The upper twin's doors open with the lower deck's, so both get the same estimate.
            upperLevel.pickupNode.setDoorsClosed(pickupOpenEst);
        }
        // The countdown that updateState decrements each tick.
        d_tRemPickup = pickupTimeRemaining;
    }

    @Override
    public void setTopPriorityFloors(List<Integer> priorityFloors) {
        d_prioritySorter = new PrioritySorter(priorityFloors);
    }

    @Override
    public List<Integer> getTopPriorityFloors() {
        // Unmodifiable view of the list last passed in; the cast holds because the field is only
        // ever assigned a PrioritySorter.
        return Collections.unmodifiableList(((PrioritySorter) d_prioritySorter).d_priorityFloors);
    }

    public Comparator<ElevatorLevel> getFloorSorter() {
        return d_prioritySorter;
    }

    private static class PrioritySorter implements Comparator<ElevatorLevel>, Serializable {
        private static final long serialVersionUID = 8286020726476684997L;

        private List<Integer> d_priorityFloors;

        public PrioritySorter(List<Integer> priorityFloors) {
            d_priorityFloors = priorityFloors;
        }

        @Override
        public int compare(ElevatorLevel elevLvl1, ElevatorLevel elevLvl2) {
            // Level ids are boxed and looked up by value; -1 means not listed.
            int priorityIndex1 = d_priorityFloors.indexOf(elevLvl1.levelId);
            int priorityIndex2 = d_priorityFloors.indexOf(elevLvl2.levelId);

            if ((priorityIndex1 != -1) && (priorityIndex2 != -1)) {
                // Listed levels keep list order; e.g. priorities [5, 2] put level 5 before level 2
                // because index 0 is less than 1.
                return priorityIndex1 - priorityIndex2;
            }
            if ((priorityIndex1 != -1) && (priorityIndex2 == -1)) {
                return -1;
            }
            if ((priorityIndex1 == -1) && (priorityIndex2 != -1)) {
                return 1;
            }
            // Neither level has priority: higher levels come first
            double z1 = elevLvl1.pickupNode.getGeometryBounds().getMinZ();
            double z2 = elevLvl2.pickupNode.getGeometryBounds().getMinZ();
            // Negated so the greater bottom height sorts first.
            return -Double.compare(z1, z2);
        }
    }

    // We need this function for the elevator-door correspondence for the double deckers
    private void updateLevelPairs() {
        // Pairs are formed from every level, whether in service or not, so a level coming into
        // service later is already paired.
        ArrayList<ElevatorLevel> levels = new ArrayList<>(getLevels());
        // The level count must be even, since get(i + 1) assumes each level has a partner.
        assert levels.size() % 2 == 0;
        // Ascending by bottom height, so each consecutive pair is (lower, upper): indices 0 and 1,
        // then 2 and 3.
        levels.sort((l1, l2) -> {
            double z1 = l1.pickupNode.getGeometryBounds().getMinZ();
            double z2 = l2.pickupNode.getGeometryBounds().getMinZ();
            return Double.compare(z1, z2);
        });

        d_levelPairs = new ElevatorLevelPairs();
        for (int i = 0; i < levels.size(); i += 2) {
            d_levelPairs.put(levels.get(i), levels.get(i + 1));
        }
    }

    @Override
    public Collection<ElevatorLevel> getInServiceLevels() {
        return d_inServiceLevels.values();
    }

    @Override
    public Collection<ElevatorLevel> getOutOfServiceLevels() {
        return d_outOfServiceLevels.values();
    }

    private void updateCurrentLevel() {
        // Height of the car taken from the init node's animation offset, compared with each
        // level's first bounding vertex.
        double currentElevZ = d_initNode.getAnimOffset().z;
        ElevatorLevel closestLevel = null;

        for (ElevatorLevel level : d_inServiceLevels.values()) {
            if (closestLevel == null) {
                closestLevel = level;
                continue;
            }

            // Strict less-than keeps the earlier level on ties; with no in-service levels the
            // result is null.
            if (Math.abs(currentElevZ - level.pickupNode.getGeometryBounds().getVerts()[0].z) < Math.abs(currentElevZ - closestLevel.pickupNode.getGeometryBounds().getVerts()[0].z)) {
                closestLevel = level;
            }
        }

        d_currentLevel = closestLevel;
    }

    public static class ElevatorLevelPairs implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Two maps keep lookups in both directions constant-time; put must be the only writer so
         * they stay mirrored.
         */
        private final Map<ElevatorLevel, ElevatorLevel> lowerToUpper = new LinkedHashMap<>();
        private final Map<ElevatorLevel, ElevatorLevel> upperToLower = new LinkedHashMap<>();

        public void put(ElevatorLevel lowerLevel, ElevatorLevel upperLevel) {
            lowerToUpper.put(lowerLevel, upperLevel);
            upperToLower.put(upperLevel, lowerLevel);
        }

        public ElevatorLevel getLowerLevel(ElevatorLevel level) {
            // An unpaired or lower level returns itself.
            return upperToLower.getOrDefault(level, level);
        }

        public ElevatorLevel getUpperLevel(ElevatorLevel level) {
            // An unpaired or upper level returns itself.
            return lowerToUpper.getOrDefault(level, level);
        }

        public boolean isLowerLevel(ElevatorLevel level) {
            return lowerToUpper.containsKey(level);
        }

        public boolean isUpperLevel(ElevatorLevel level) {
            return upperToLower.containsKey(level);
        }
    }
}
