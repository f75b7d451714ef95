package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;

import melvotra.util.Pair;

public interface IPath {

    public int getNumPoints(boolean exact);
    
    /**
     * Get the i'th target point in this path.
     * 
     * @param i
     *            A number from 0 to (size-1), with 0 representing the next
     *            seek point to go to
     * @return The point, or null if i is out of range
     */
    public IPathSeek pointAt(int i);

    /**
     * @return The edge and door dir which were not traversed in the last seek
     *         point that was in this path, as would be passed into seekTarget
     */
    public Pair<WingedEdge, DoorDir> getTargetDoor();

    /** Return the straight-line pathlength in this map from currLoc */
    public double length(boolean exact);
    
    /**
     * Get a value representing the difference between the fast and the exact
     * pathlength
     */
    public default double fuzzyLength() {
        // Exact length minus fast length. For example, 12.5 exact and 10.0 fast give 2.5.
        return this.length(true) - this.length(false);
    }

}
