package melvotra.geometry.nmt;

import java.io.Serializable;

/**
 * Base of the topology objects of a model.
 */
public abstract class AModelObj implements Serializable
{
    /**
     * Serialization version; changing it rejects streams written with the old value.
     */
    static final long serialVersionUID = 1L;
}
