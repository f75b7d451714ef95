package merlin.data.egress.scripting;

import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;

/**
 * A simulation data element that defines state.
 * 
 */
public interface IBehaviorAction extends IMerlinObj, ICompElement, IRestorable,
        Cloneable {

    /**
     * Declared public so callers can clone through this interface.
     */
    public Object clone();
    
    /**
     * True when this action ends the behavior.
     */
    public boolean isTerminal();
    
}
