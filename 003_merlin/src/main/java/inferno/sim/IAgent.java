package inferno.sim;

/**
 * Per-frame order: preMove is called on every agent, then update is called on each.
 */
public interface IAgent
{
    /** Returns true if a member of the agent was changed, which requires that
     * the agent be removed and re-added to the current set. */
    boolean init(KB kb, Param params);
    boolean isDone();
    /** First stage of update.  Called on all agents in the sim before any of them are moved. */
    void preMove(KB kb, Param params, double t);
    /** Second stage of update. */
    void update(KB kb, Param params, double t);
}
