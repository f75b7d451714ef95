package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;

public interface ISeekGoalInstance extends IGoalInstance, Serializable
{
    static final long serialVersionUID = 1L;

    public ISeekGoal getGoal();

    public boolean contains(KB kb, OccAgent agent, TriPoint p);

    public TriPoint getSeekPoint(KB kb, OccAgent agent);

    public boolean isUrgent(KB kb, OccAgent agent);

    @Override
    public default boolean isSeeking(KB kb, OccAgent agent)
    {
        // Seek instances are moving toward a target by default, unlike idle ones.
        return true;
    }

    /** @return (Not null) */
    public Collection<ANode> getDestinationRooms();

    /** Returns whether upon idle, the occupant should go back until they are in their room */
    public boolean shouldFillRoomOnDetach(KB kb, OccAgent agent);
}
