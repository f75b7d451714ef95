package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.value.IFunction1d;

import java.io.Serializable;

/**
 * Interface for a strategy that determines the max flowrate through a door.
 */
public interface IDoorFlowrate {
    
    /**
     * Shared stateless instances; equals is by type or value, so new instances compare equal to
     * these.
     */
    public static final SpecificFlow SPECIFIC_FLOW = new SpecificFlow();
    public static final Fixed UNLIMITED = new Fixed(Double.POSITIVE_INFINITY);
    public static final SFPEFromDensity SFPE_FROM_DENSITY = new SFPEFromDensity();
    public static final SFPESpecificFlow SFPE_SPECIFIC_FLOW = new SFPESpecificFlow();
    
    /** Returns the maximum number of persons who can flow through the door
     * in a second, moving in the given direction. */
    double getMaxFlowrate(KB kb, DoorQueue queue, DoorDir dir);
    /** Whether this strategy will always return a finite number. */
    boolean isFinite(KB kb);
    
    
    /** Simply uses max specific flowrate as the max flowrate of the door. */
    public static class SpecificFlow implements IDoorFlowrate, Serializable {
        static final long serialVersionUID = 1L;
        @Override public boolean equals(Object obj) { return obj == this || obj instanceof SpecificFlow; }
        /**
         * Flowrate in persons per second is the max specific flow times effective width, e.g. 1.3
         * * 0.9 = 1.17.
         */
        @Override public double getMaxFlowrate(KB kb, DoorQueue queue, DoorDir dir) {
            return kb.getParams().specific_flowrate_max * queue.getEffWidth();
        }
        /**
         * Finite only when the param is finite; the door width is not checked.
         */
        @Override public boolean isFinite(KB kb) { return !Double.isInfinite(kb.getParams().specific_flowrate_max); }
    }

    /** Simply returns a fixed value in all situations. */
    public static class Fixed implements IDoorFlowrate, Serializable {
        static final long serialVersionUID = 1L;
        public final double flowrate;
        public Fixed(double flowrate) { this.flowrate = flowrate; }
        /**
         * Compares flowrate with ==, so two Fixed(NaN) instances are never equal.
         */
        @Override public boolean equals(Object obj) { return obj == this || obj instanceof Fixed && ((Fixed)obj).flowrate == flowrate; }
        @Override public double getMaxFlowrate(KB kb, DoorQueue queue, DoorDir dir) { return flowrate; }
        @Override public boolean isFinite(KB kb) { return !Double.isInfinite(flowrate); }
    }
    
    
    /** Computes the maximum flowrate using the SFPE specific flow at a constant max density. */
    public static class SFPESpecificFlow implements IDoorFlowrate, Serializable {
        static final long serialVersionUID = 1L;
        private final static IFunction1d SFPE = KnownFuncs.getSFPEFundamentalDiagram(0.0);
        /**
         * Constant density used in place of the room's real density.
         */
        private static final double MAX_DENSITY = 1.8796992481203008;

        @Override public boolean equals(Object obj) { return obj == this || obj instanceof SFPESpecificFlow; }
        @Override public boolean isFinite(KB kb) { return true; }

        @Override public double getMaxFlowrate(KB kb, DoorQueue queue, DoorDir dir) {
            // An exit door lets no flow go in any direction except its exit direction.
            if (queue.isExitDoor() && dir != DoorDir.getExitDir(queue.getNode()))
                return 0;

            double effWidth = queue.getEffWidth();
            // A zero-width door returns 0 before the source room is looked up.
            if (effWidth == 0)
                return 0;
            // The room the flow comes from sets the k factor, so stairs lower the flow.
            ANode prevRoom = queue.src(dir);

            double k = KnownFuncs.kForNode(prevRoom);
            double specFlow = KnownFuncs.getSpecificFlow(MAX_DENSITY, k, SFPE);
            return specFlow * effWidth;
        }
    }

    /** Computes the maximum flowrate using the SFPE specific flow at the density of the source room. */
    public static class SFPEFromDensity implements IDoorFlowrate, Serializable {
        static final long serialVersionUID = 1L;
        private final static IFunction1d SFPE = KnownFuncs.getSFPEFundamentalDiagram(0.0);
        @Override public boolean equals(Object obj) { return obj == this || obj instanceof SFPEFromDensity; }
        @Override public boolean isFinite(KB kb) { return true; }
        
        @Override public double getMaxFlowrate(KB kb, DoorQueue queue, DoorDir dir) {
            if (queue.isExitDoor() && dir != DoorDir.getExitDir(queue.getNode()))
                return 0;

            double effWidth = queue.getEffWidth();
            if (effWidth == 0)
                return 0;
            ANode prevRoom = queue.src(dir);
            
            // Density is occupants per unit area of the source room; a zero area gives infinity or
            // NaN before clamping.
            double density = prevRoom.getCorrespondingNumOccupants() / prevRoom.getArea();
            Param p = kb.getParams();
            // Clamped into [door_flow_density_min, door_flow_density_max]. The max is applied
            // last, so it wins if the bounds cross.
            density = Math.max(density, p.door_flow_density_min);
            density = Math.min(density, p.door_flow_density_max);

            double k = KnownFuncs.kForNode(prevRoom);
            double specFlow = KnownFuncs.getSpecificFlow(density, k, SFPE);
            return specFlow * effWidth;
        }
    }
             
}
