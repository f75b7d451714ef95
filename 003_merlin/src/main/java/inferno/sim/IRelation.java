/*
 * Defines a marker type for relations held by an OccAgent, with two paired helping relations:
 * Assisting names the agent being helped, and AssistedBy names the helper.
 */
package inferno.sim;

import java.io.Serializable;

/**
 * A relation that can be added to an OccAgent.
 */
public interface IRelation { 

    
    public static class Assisting implements IRelation, Serializable {
        private static final long serialVersionUID = 1L;
        public final OccAgent agentBeingHelped;
        public Assisting(OccAgent agentBeingHelped) { this.agentBeingHelped = agentBeingHelped; }
        /**
         * Hashes on the helped agent, and equals compares that agent by reference. Two instances
         * naming the same agent object are therefore equal and collide in hashed collections.
         */
        @Override public int hashCode() { return agentBeingHelped.hashCode(); }
        @Override public boolean equals(Object obj) {
            if (obj != null && obj instanceof Assisting)
                return ((Assisting)obj).agentBeingHelped == this.agentBeingHelped;
            else
                return false;
        }        
    };

    /**
     * The counterpart of Assisting, seen from the helped agent's side. It uses the same equality
     * rule, based on the helping agent.
     */
    public static class AssistedBy implements IRelation, Serializable {
        private static final long serialVersionUID = 1L;
        public final OccAgent agentHelping;
        public AssistedBy(OccAgent agentHelping) { this.agentHelping = agentHelping; }
        @Override public int hashCode() { return agentHelping.hashCode(); }
        @Override public boolean equals(Object obj) {
            if (obj != null && obj instanceof AssistedBy)
                return ((AssistedBy)obj).agentHelping == this.agentHelping;
            else
                return false;
        }
    };
}
