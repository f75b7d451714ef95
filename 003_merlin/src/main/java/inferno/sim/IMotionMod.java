package inferno.sim;

import inferno.data2.ANode;

/**
 * Interface for an object that changes the movement of an agent.
 */
public interface IMotionMod {
    
    /** Called right before the agent moves.  This may modify the agent's movement. */
    double preMove(KB kb, double dt, ANode owner);
}
