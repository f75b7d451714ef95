/*
 * Gives the two traversal directions of a door and picks one from the door's queue sides: entering
 * toward R1 is POSITIVE, toward R2 NEGATIVE.
 */
package inferno.data2;

import java.util.List;

public enum DoorDir {

    POSITIVE,
    NEGATIVE;

    public DoorDir opposite(){
        switch(this){
            case POSITIVE: return NEGATIVE;
            case NEGATIVE: return POSITIVE;
            default: throw new IllegalArgumentException("Unknown direction.");
        }
    }

    public static DoorDir getExitDir(ANode door){
        assert door.isExitDoor();
        assert door.doorQueue.getR1() == null || door.doorQueue.getR2() == null;

        // An exit door has one missing side; a missing R1 gives POSITIVE.
        return door.doorQueue.getR1() == null ? POSITIVE : NEGATIVE;
    }

    public static DoorDir get(ANode door, Tri enterTri){
        if(door.doorQueue.getR1() != door.doorQueue.getR2()){
            ANode dstNode = enterTri != null ? enterTri.node : null;
            if(dstNode == door.doorQueue.getR1())
                return POSITIVE;
            else if(dstNode == door.doorQueue.getR2())
                return NEGATIVE;
            else {
                // With assertions off, a tri on neither side falls back to POSITIVE.
                assert false;
                return POSITIVE;
            }
        }
        else{
            // When both sides are the same node, the entering tri is matched against each door
            // edge: its t1 gives POSITIVE, its t2 NEGATIVE.
            List<WingedEdge> edges = door.getDoorEdges();
            for(WingedEdge we : edges){
                if(we.t1 == enterTri)
                    return POSITIVE;
                else if(we.t2 == enterTri)
                    return NEGATIVE;
            }

            assert false;
            return POSITIVE;
        }
    }
}
