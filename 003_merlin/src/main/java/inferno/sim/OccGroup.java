/*
 * OccGroup keeps track of simulated agents that move together as a group. Members join in three
 * ways: at once through joinInstantly, from occupants registered before the run and turned into
 * agents on the first update, or queued through joinDynamically and merged on the next update.
 * Each update merges queued members, drops members that are done or now belong to another group,
 * and records their goal progress in a FinishedGoalsCounter. It then recomputes the speed state
 * and the current max distance. Until the group is ready, by total size or by per-profile counts,
 * the speed state is STOP.
 */
package inferno.sim;

import inferno.data2.Occupant;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class  OccGroup implements IOccGroup, Serializable {


    //===============================================================================
    // PUBLIC ABSTRACTIONS
    //===============================================================================

    public static class FinishedGoalsCounter implements Serializable {

        static final long serialVersionUID = 1L;

        /**
         * Index is the number of goals an agent has finished since it was first counted. Index 0
         * holds new members, and agents move to higher sets as their goal index advances.
         */
        private final ArrayList<Set<OccAgent>> ranking;
        /**
         * Baseline goal index per agent, keyed by identity and stored on the agent's first
         * updateAgent call.
         */
        private final IdentityHashMap<OccAgent,Integer> startingGoalIDs;

        private final int groupID;
        /**
         * Back-reference used to filter the top rank against the group's current active members.
         */
        private OccGroup group;

        public FinishedGoalsCounter(Collection<OccAgent> agents, OccGroup occGroup) {
            this.groupID = occGroup.groupID;
            this.group = occGroup;
            ranking = new ArrayList<>();
            // When built from OccGroup, the collection is its still-empty activeAgents, so the set
            // starts empty and members arrive through addAgent.
            ranking.add(new LinkedHashSet(agents));
            startingGoalIDs = new IdentityHashMap<>();
        }

        public void addAgent(OccAgent a) {
            ranking.get(0).add(a);
        }

        public void addAgents(List<OccAgent> newDynamicMembers) {
            ranking.get(0).addAll(newDynamicMembers);
        }

        public void updateAgent(OccAgent agent) {
            // computeIfAbsent stores the current index on the first call, so that call yields 0.
            // For example, an agent first seen at goal 3 and now at goal 5 has finished 2.
            int finishedGoals = agent.getGoalIx() - startingGoalIDs.computeIfAbsent(agent, a -> a.getGoalIx());
            // Grows the list so the index exists. With size 1 and finishedGoals 2, sets are added
            // at indexes 1 and 2.
            if (finishedGoals >= ranking.size()){
                for (int i = ranking.size(); i <= finishedGoals; i++){
                    ranking.add(new LinkedHashSet<>());
                }
            }

            // Already placed agents are skipped. Otherwise the agent is removed from every lower
            // rank before being added here.
            if (!ranking.get(finishedGoals).contains(agent)){
                for (int i = 0; i < finishedGoals; i++){
                    ranking.get(i).remove(agent);
                }
                ranking.get(finishedGoals).add(agent);
            }
        }

        public Set<OccAgent> getHighestRankingAgents() {
            // The last set holds the furthest-progressed agents. The copy keeps only current
            // members and may be empty.
            Set<OccAgent> highestRanking = new LinkedHashSet<>(ranking.get(ranking.size() - 1));
            highestRanking.retainAll(this.group.activeAgents);
            return Collections.unmodifiableSet(highestRanking);
        }

        public int getMembersRanking(OccAgent agent) {
            // Agents never passed to updateAgent rank 0.
            if (!startingGoalIDs.containsKey(agent)){
                return 0;
            }
            int starting = startingGoalIDs.get(agent);
            // A done agent counts as current 0, so the result is the negative of its starting
            // index.
            int current = agent.isDone() ? 0 : agent.getGoalIx();
            return current-starting;
        }
    }

    static final long serialVersionUID = 1L;


    //===============================================================================
    // MEMBERS
    //===============================================================================

    // GLOBAL
    public final String groupName;
    /**
     * Simulation time spent in SLOW_DOWN before switching to STOP.
     */
    public final double slowdownTime;
    public final boolean requiresLeader;
    public final boolean respectSocialDist;
    public final OccProfileSim.CompRestrictions componentRestrictions;
    public final Color color;
    public final Color templateColor;
    public final OccProfileSim leaderProfile;
    public BehaviorSim behavior;
    public OccGroupType type;
    /**
     * Time at which SLOW_DOWN was entered, set in updateSpeedState.
     */
    public double slowDownStart;

    /**
     * Base distance; d_currMaxDist is recomputed from it on each active update.
     */
    private final double d_maxDistance;
    private double d_currMaxDist;
    private final int groupID;

    private OccAgent leader;
    private Occupant leaderInitOcc;
    /**
     * Filled by the synchronized joinDynamically and drained by addNewMembers during update.
     */
    private List<OccAgent> newDynamicMembers = new ArrayList<>();
    private FinishedGoalsCounter finishedGoalCounter;

    private boolean initialized = false;
    private boolean active = false;
    /**
     * Current members in insertion order; finishedAgents keeps agents removed because they were
     * done.
     */
    private final Set<OccAgent> activeAgents = new LinkedHashSet<>();
    private final Set<OccAgent> finishedAgents = new HashSet<>();

    private Integer minSize;
    /**
     * Latched: once isReady() finds the condition met it stays true unless setIsReady changes it.
     */
    private boolean isReady = false;

    private Map<OccProfileSim, Integer> minSizeProfMap;
    private Map<OccProfileSim, Integer> prefSizeProfMap;
    /**
     * Per-profile member count, created only when minSizeProfMap is given.
     */
    private Map<OccProfileSim, Integer> usedProfilesMap;

    private SpeedState speedState;
    /**
     * The internal flag is accumulated by setDisconnected during a step. The external flag is the
     * copy readers see, refreshed in update.
     */
    private boolean d_intIsDisconnected = false;
    private boolean d_extIsDisconnected = false;
    /**
     * Time of the last reset, so the first setDisconnected call at a new time starts from true.
     */
    private double lastDisconnectedReset = Double.NEGATIVE_INFINITY;

    /**
     * Agents reported in the way; while non-empty, a disconnected group keeps moving.
     */
    private Set<OccAgent> occsInTheWay;
    /**
     * Lowest maxVel among members, Double.MAX_VALUE when no member has been added.
     */
    private double minSpeed = Double.MAX_VALUE;

    /**
     * Occupants registered before the run; turned into agents and joined on the first update, then
     * nulled.
     */
    private List<Occupant> initOccs;


    //===============================================================================
    // PUBLIC METHODS
    //===============================================================================

    public OccGroup(int groupID, String groupName, double maxDistance, double slowdownTime,
                    boolean requiresLeader, boolean respectSocialDist, Color color, Color templateColor) {
        // Passes minSize 0 with no profile maps or leader profile, so isReady() is true on its
        // first call, since any size is at least 0.
        this(groupID, groupName, maxDistance, slowdownTime, requiresLeader, respectSocialDist, 0, null, null, null, color, templateColor);
    }

    public OccGroup(int groupID, String groupName, double maxDistance, double slowdownTime,
                    boolean requiresLeader, boolean respectSocialDist, Integer minSize, Map<OccProfileSim, Integer> minSizeProfMap,
                    Map<OccProfileSim, Integer> prefSizeProfMap, OccProfileSim leaderProfile, Color color,
                    Color templateColor) {
        this.groupID = groupID;
        this.groupName = groupName;
        this.d_maxDistance = maxDistance;
        this.d_currMaxDist = d_maxDistance;
        this.slowdownTime = slowdownTime;
        this.requiresLeader = requiresLeader;
        this.minSize = minSize;
        this.minSizeProfMap = minSizeProfMap;
        this.prefSizeProfMap = prefSizeProfMap;
        this.leaderProfile = leaderProfile;
        this.color = color;
        this.templateColor = templateColor;
        this.occsInTheWay = new HashSet<>();
        this.respectSocialDist = respectSocialDist;
        if(minSizeProfMap != null)
            this.usedProfilesMap = new LinkedHashMap<>();
        // The counter copies the still-empty active set here. Later members reach it through
        // addMember.
        this.finishedGoalCounter = new FinishedGoalsCounter(activeAgents, this);

        this.componentRestrictions = new OccProfileSim.CompRestrictions();
    }

    @Override
    public void update(KB kb) {
        // init does its work only once, on the first update.
        init(kb);
        addNewMembers(kb);

        // The two checks are exact opposites, so active ends up equal to whether the group has any
        // member.
        active = (active || shouldActivate()) && !shouldDeactivate();
        if (!active) return;

        // Removals are collected first because activeAgents is being iterated.
        List<OccAgent> toRemove = new ArrayList<>();
        for(OccAgent agent : activeAgents) {
            updateAgent(agent, toRemove);
        }
        activeAgents.removeAll(toRemove);

        // Rescans only when a removed agent had exactly the cached slowest speed.
        if (!toRemove.isEmpty() && toRemove.stream().anyMatch(a -> a.getOcc().maxVel == minSpeed)){
            updateMinSpeed();
        }

        d_extIsDisconnected = d_intIsDisconnected; //necessary to be independent on the processing order
        updateSpeedState(kb);
        updateMaxDist(kb);
    }

    private void updateMaxDist(KB kb) {
        double maxDist = d_maxDistance;
        // With social distance, the largest member value is added to the base. For example, base
        // 1.0 with members at 1.5, NaN and 2.0 skips the NaN and gives 3.0.
        if(respectSocialDist){
            maxDist = 0;
            for(OccAgent agent : activeAgents) {
                float sd = agent.getSocialDistance();
                if(Float.isNaN(sd))
                    continue;
                maxDist = Math.max(maxDist, sd);
            }
            maxDist += d_maxDistance; // largest social distance among members plus the base max distance
        }
        d_currMaxDist = maxDist;
    }

    private void updateMinSpeed() {
        minSpeed = Double.MAX_VALUE;
        for(OccAgent a : activeAgents){
            if (a.getOcc().maxVel < minSpeed){
                minSpeed = a.getOcc().maxVel;
            }
        }
    }

    private void updateAgent(OccAgent agent, List<OccAgent> toRemove) {
        // An agent leaves when it is done or its occupant now points to another group; only done
        // agents are recorded as finished.
        if (agent.isDone() || agent.getOcc().occupantGroup != this){
            if (agent.isDone()) finishedAgents.add(agent);
            toRemove.add(agent);
        }else{
            finishedGoalCounter.updateAgent(agent);
        }
    }



    private void addNewMembers(KB kb) {
        // Sorts ascending by priority. Signum keeps small fractional differences: a difference of
        // 0.3 gives 1, where a plain int cast would give 0.
        newDynamicMembers.sort((a1,a2) -> (int) Math.signum(a1.getOcc().priority-a2.getOcc().priority));
        for (OccAgent a: newDynamicMembers){
            addMember(a);
        }

        // The leader is taken only from the members just added: the first one in priority order
        // flagged isGroupLeader.
        if (requiresLeader && leader == null){
            for (OccAgent agent: newDynamicMembers){
                if (agent.getOcc().isGroupLeader){
                    leader = agent;
                    break;
                }
            }
        }
        // Cleared after both loops, since leader selection reads the same list.
        newDynamicMembers.clear();
    }

    private void addMember(OccAgent a) {
        activeAgents.add(a);
        finishedGoalCounter.addAgent(a);
        if(usedProfilesMap != null) {
            // Counts members per parent profile for readiness, canJoin and getNextProfile.
            usedProfilesMap.compute(a.getOcc().parentProfile,
                    (prof, oldVal) -> oldVal == null ? 1 : oldVal+1);
        }
        if (a.getOcc().maxVel < minSpeed){
            minSpeed = a.getOcc().maxVel;
        }
        componentRestrictions.add(a.getOcc().compRestrictions);
        // Pointing the occupant at this group keeps updateAgent from dropping it.
        a.getOcc().occupantGroup = this;
    }

    private boolean shouldActivate() {
        return !activeAgents.isEmpty();
    }

    private boolean shouldDeactivate() {
        return activeAgents.isEmpty();
    }

    private void init(KB kb) {
        if (!initialized){
            // The leader is set before the initial members join, so joinInstantly does not pick a
            // different leader.
            if (leaderInitOcc != null){
                OccAgent agent = kb.getAgent(leaderInitOcc.id);
                // Assertions are checked only when enabled in the JVM.
                assert agent != null;
                setLeader(agent);
                leaderInitOcc = null;
            }
            if (initOccs != null){
                for(Occupant occ: initOccs){
                    OccAgent agent = kb.getAgent(occ.id);
                    assert agent != null;
                    joinInstantly(agent);
                }
                initOccs = null;
            }

            initialized = true;
        }
    }

    public Set<OccAgent> getHighestRankingAgents() {
        return finishedGoalCounter.getHighestRankingAgents();
    }

    public int getMembersRanking(OccAgent agent) {
        return finishedGoalCounter.getMembersRanking(agent);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Group ").append(groupID).append(":");
        if (leader != null){
            sb.append("Leader:").append(leader.getName()).append(";");
        }
        sb.append("[");
        for(OccAgent member : activeAgents){
            sb.append(member.getName()).append(";");
        }
        sb.append("]");
        return sb.toString();
    }

    public OccAgent getLeader() {
        return leader;
    }

    public boolean hasLeader() {
        return leader != null;
    }

    public boolean isFinished(OccAgent agent) {
        return finishedAgents.contains(agent);
    }

    @Override
    public synchronized void joinDynamically(OccAgent agent) {
        newDynamicMembers.add(agent);
    }

    public void joinInstantly(OccAgent member) {
        addMember(member);
        if (requiresLeader){
            if (leader == null){
                // The first instantly joined member becomes leader if no leader profile is set or
                // its profile matches it.
                if (leaderProfile == null || leaderProfile == member.getOcc().parentProfile){
                    setLeader(member);
                    member.getOcc().isGroupLeader = true;
                }
            }
        }
    }

    public Set<OccAgent> getMembers() {
        return Collections.unmodifiableSet(activeAgents);
    }

    public boolean isMember(OccAgent agent) {
        return activeAgents.contains(agent);
    }

    @Override
    public int getID() {
        return this.groupID;
    }

    @Override
    public boolean requiresLeader() {
        return requiresLeader;
    }

    @Override
    public boolean respectSocialDist() {
        return respectSocialDist;
    }

    @Override
    public BehaviorSim getBehavior() {
        return behavior;
    }

    @Override
    public double getMaxDistance() {
        return d_maxDistance;
    }

    @Override
    public double getCurrentMaxDist() {
        return d_currMaxDist;
    }

    @Override
    public double getSlowdownTime() {
        return slowdownTime;
    }

    public enum SpeedState{
        GO,
        SLOW_DOWN,
        STOP
    }


    public synchronized boolean isReady() {
        if (usedProfilesMap == null){
            // wait until the group is at least minSize
            isReady = isReady || (activeAgents.size() >= minSize);
        }else{
            // Once ready, the per-profile check is skipped.
            if(!isReady) {
                // wait until each profile has reached its minimum count
                boolean profilesReady = true;
                for (OccProfileSim prof : minSizeProfMap.keySet()) {
                    // For example, minimums {A:2, B:1} with used counts {A:2} fail on B, whose
                    // count 0 is below 1.
                    if (usedProfilesMap.getOrDefault(prof, 0) < minSizeProfMap.get(prof)) {
                        profilesReady = false;
                        break;
                    }
                }
                isReady = isReady || profilesReady;
            }
        }
        return isReady;
    }

    public void setIsReady(boolean isReady) {
        this.isReady = isReady;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public void setLeader(OccAgent leader) { this.leader = leader; }

    public boolean canJoin(OccAgent member){
        // With a preference map, an agent may join only if its profile is listed and still has
        // room. For example, preferred A:3 with 2 used allows one more. Without the map, agents
        // may join only while the group is not ready.
        if (prefSizeProfMap != null){
            OccProfileSim prof = member.getOcc().parentProfile;
            if (!prefSizeProfMap.containsKey(prof)) return false;
            return prefSizeProfMap.get(prof) > usedProfilesMap.getOrDefault(prof, 0);
        }
        return !isReady();
    }

    private void updateSpeedState(KB kb) {
        // Reads the field, so the state follows the last value latched by isReady() or setIsReady.
        if(!isReady){
            speedState = SpeedState.STOP;
        }else if (d_intIsDisconnected){
            if (!occsInTheWay.isEmpty()){
                speedState = SpeedState.GO;
            }else{
                if (speedState == SpeedState.GO){
                    speedState = SpeedState.SLOW_DOWN;
                    slowDownStart = kb.getCurrentSimTime();
                }else if (speedState == SpeedState.SLOW_DOWN && kb.getCurrentSimTime() - slowDownStart > slowdownTime){
                    speedState = SpeedState.STOP;
                }
            }
        }else
            speedState = SpeedState.GO;
    }

    public synchronized void setDisconnected(boolean disconnected, double currentTime) {
        // The first report at a new time resets the flag to true. Later reports AND into it, so it
        // stays true only if every report in that step said disconnected.
        if (lastDisconnectedReset != currentTime){
            d_intIsDisconnected = true;
            lastDisconnectedReset = currentTime;
        }
        d_intIsDisconnected &= disconnected;
    }

    public boolean isDisconnected() {
        return d_extIsDisconnected;
    }

    public SpeedState getSpeedState() { return speedState; }

    public synchronized void setInTheWay(OccAgent agent, boolean isInTheWay) {
        if (isInTheWay){
            occsInTheWay.add(agent);
        }else{
            occsInTheWay.remove(agent);
        }
    }

    public int getCurrentSize() {
        return getMembers().size();
    }

    public double getMinVel() {
        return minSpeed;
    }

    public void addOccOnInit(Occupant occ) {
        if (occ == null) return;
        if (initOccs == null) initOccs = new ArrayList<>();
        initOccs.add(occ);
    }

    public void addLeaderOnInit(Occupant occ) {
        leaderInitOcc = occ;
    }

    public List<Occupant> getInitOccs() {
        return initOccs;
    }

    public Occupant getInitLeader() {
        return leaderInitOcc;
    }

    public OccProfileSim getNextProfile(Random rnd) {
        if (prefSizeProfMap != null){
            List<OccProfileSim> profs = new ArrayList<>(prefSizeProfMap.keySet());
            // Shuffling with the given Random picks a random profile among those that still have
            // room. The method returns null when no profile has room or there is no preference
            // map.
            Collections.shuffle(profs, rnd);
            for(OccProfileSim prof: profs){
                // Preferred count minus members already using the profile, e.g. 3 preferred and 1
                // used leaves 2.
                int remaining = prefSizeProfMap.get(prof) - usedProfilesMap.getOrDefault(prof, 0);
                if (remaining > 0) return prof;
            }
        }
        return null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public Color getColor() {
        return color;
    }
}
