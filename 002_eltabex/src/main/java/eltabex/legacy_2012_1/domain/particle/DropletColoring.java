package eltabex.legacy_2012_1.domain.particle;

import java.io.Serializable;
import java.util.Collection;

/** The EltaBex 2012.1 form of {@code eltabex.domain.particle.DropletColoring}, as read from old model files. */
@Deprecated
public class DropletColoring implements IColoring, Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * The concrete collection class is whatever the stream recorded.
    */
   public Collection<Integer> d_properties;
}
