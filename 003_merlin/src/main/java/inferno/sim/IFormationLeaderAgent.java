package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.io.Serializable;
import java.util.List;

/**
 * Interface implemented by an agent when that agent is leading a formation.
 */
public interface IFormationLeaderAgent extends IAgent, Serializable {
    /**
     * Implementors that are serialized share this constant.
     */
    long serialVersionUID = 1L;
    
    /** Returns the formation, the group of agents that are being led by this agent. */
    List<OccAgent> getFormation();
    /** Number of agents in the formation. */
    int getFormationSize();
    /** Number of occs experiencing this action. */
    int getFormationCorrespondingOccCount();
    /** True if all agents can fit in the current node. */
    boolean formationInLimitedNode();
    /** Returns true if at least one agent from this formation is in the node
     *  and at least one agent is not in the node. */
    boolean isPartiallyInNodeFormation(ANode node);
    /** Called before the first member crosses the door and after the last member crosses it. */
    void formationCrossingDoor(DoorQueue doorQueue, OccAgent startingAgent, DoorDir doorDir);
    /** Whether the formation may pass the given door freely. */
    boolean isFreePassDoor(DoorQueue queue);
    /** Returns the leading OccAgent. */
    OccAgent getOccAgent();
    String getName();
}
