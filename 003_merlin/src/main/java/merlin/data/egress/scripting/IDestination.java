package merlin.data.egress.scripting;

import java.util.Collection;

import merlin.data.egress.geom.IEgressComp;

/**
 * A destination in the egress model.
 * 
 */
public interface IDestination {
    
    /**
     * @param source where the agent starts from
     * @return a descriptive object or null if there is no error
     */
    public IUnreachable getUnreachable(IEgressComp source);
    
    /**
     * @return the components that provide the final exits
     */
    public Collection<? extends IEgressComp> getExitComponents() throws Exception;

    
    /**
     * Redeclared so implementations define value equality; destinations are compared by content.
     */
    public int hashCode();
    
    public boolean equals(Object obj);
}
