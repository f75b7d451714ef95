/*
 * Helpers for elevator levels. They mark the door-edge nodes of a pickup level closed with an
 * estimate of when they reopen, compute the translation between two nodes' geometry, and build a
 * default estimate of when an elevator is open at a floor.
 */
package inferno.util;

import inferno.data2.ANode;
import inferno.data2.ElevatorLevel;
import inferno.data2.ITimeEstimate;
import inferno.data2.WingedEdge;

import java.util.Iterator;

import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;

public class ElevatorUtil
{
    public static void processLevelForPickup(ElevatorLevel elevatorLevel, int nominalLoad)
    {
        WingedEdge we;
        // Each door edge gets its own `VariableOccSize` estimate built from the pickup node, the
        // nominal load and that edge's door queue; the node held in the edge's data is then closed
        // with it.
        Iterator<WingedEdge> iter = elevatorLevel.pickupNode.getDoorEdges().iterator();
        while (iter.hasNext())
        {
            we = iter.next();
            ITimeEstimate.VariableOccSize nextOpenEst = new ITimeEstimate.VariableOccSize(
                    elevatorLevel.pickupNode, nominalLoad, we.getDoorQueue());
            we.data.node.setClosed(nextOpenEst);
        }
    }

    public static Vector3d getTeleportVector(ANode from, ANode to)
    {
        AABox aBounds = from.getGeometryBounds();
        AABox bBounds = to.getGeometryBounds();
        // Minimum corner of the target minus that of the source; mins of (0,0,3) and (0,0,6) give
        // (0,0,3), which moves a point from the first node's frame to the second's.
        Vector3d v = new Vector3d(bBounds.getMin());
        v.sub(aBounds.getMin());
        return v;
    }

    public static ITimeEstimate getDefaultTimeEstimate(ElevatorLevel elevLvl, ElevatorLevel dischargeLevel)
    {
        ITimeEstimate beforeAvail = new ITimeEstimate.Specific(elevLvl.tFirstAvailable);
        // A fixed offset of the total pickup time toward the discharge level, counted from the
        // level's first-available time.
        ITimeEstimate openAtFloor = new ITimeEstimate.FutureFixed(beforeAvail, elevLvl.getPickupTimeTot(dischargeLevel));
        return openAtFloor;
    }
}
