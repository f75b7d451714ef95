package eltabex.legacy_2012_1.domain.particle;

import java.io.Serializable;
import java.util.Collection;

public class DropletColoring implements IColoring, Serializable
{
   private static final long serialVersionUID = 1L;
   public Collection<Integer> d_properties;
}
