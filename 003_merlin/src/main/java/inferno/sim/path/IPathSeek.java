package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;

import javax.vecmath.Vector3d;

public interface IPathSeek extends Cloneable {
    
    /**
     * Create a shallow copy of this seek point
     * 
     * @return a shallow copy of this seek point
     */
    public IPathSeek clone();
    
    /**
     * Sets and updates this seek point.
     * 
     * @param currLoc
     * @param radius
     * @param mesh
     * @return an unobstructed point roughly equal to this seek point
     */
    public TriPoint updateSeekPt(TriPoint currLoc, double radius, Mesh mesh);
    
    /**
     * @return This seek point
     */
    public TriPoint getSeekPt();
    
    /**
     * Updates this seek's obstruction distance and visibility.
     * If not visible, the seek point may be adjusted to a new visible point.
     * 
     * @param currLoc
     * @param radius
     * @param mesh
     * @return true if visible, false otherwise.
     */
    public boolean updateVisibility(TriPoint currLoc, double radius, Mesh mesh);
    
    /**
     * @return Obstruction distance (infinite if unobstructed)
     */
    public double getObstructionDist();
    
    /**
     * @return true if the obstruction distance is infinite
     */
    default public boolean isVisible() {
        // Visibility is defined only by an infinite obstruction distance. Any finite distance,
        // even a very large one, counts as not visible.
        return Double.isInfinite(this.getObstructionDist());
    }
    
    /**
     * Whether this seek point is only virtually in an AABB (i.e. the actual position is not in the box.)
     */
    public boolean isVirtual(ANode node);
    
    /** 
     * Returns the direction the agent is predicted to continue in upon reaching the seek point.
     * 
     * Useful for calculating a prediction aware path distance heuristic.
     * We are forced to make assumptions about the direction the pawn will go 
     * once arriving at a seek point (which avoids the need for look aheads)
     * 
     * Exit edge seeks:
     * Compute the resulting dir as if the pawn proceeds directly out the door. This
     * is because for flowrate heuristic purposes, pawn movement speed is the primary
     * indicator of time, rather than pathlength. So we want to measure how many seconds
     * it will take to get out the door, and then we assume it takes the exact same
     * amount of time to get to the goal
     * 
     * Waypoints:
     * The same strategy as the exit seek is used, predict direction as if it will walk
     * right out the door. This ends up giving about the same cost as door distance if
     * there is no detour, and is significantly better (for filtering out doors behind
     * you). If there is a detour, this results in an undercost.
     * 
     * Once passing through the anti door, units are predicted to continue moving in the
     * direction of that door.
     * 
     * If on the last seek point, then path is predicted to continue in the same direction
     * as it left the last seek in this PathGen
     * 
     * @return direction of predicted path
     */
    public Vector3d getPredictDir();
}
