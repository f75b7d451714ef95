package melvotra.geometry.nmt;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Maps the topology of a model to that of its copy.
 */
public class CloneMap
{
    /**
     * Keyed by identity, so equal but distinct objects each map to their own copy.
     */
    private final Map<Object, Object> d_map = new IdentityHashMap<>();

    public void put(Object orig, Object copy)
    {
        d_map.put(orig, copy);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(T orig)
    {
        return (T) d_map.get(orig);
    }
}
