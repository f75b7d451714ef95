package melvotra.geometry.manip;

import java.util.Collection;

/**
 * Geometry with handles for dragging.
 */
public interface IManipulatable
{
    Collection<? extends IHandle> generateManipHandles();
}
