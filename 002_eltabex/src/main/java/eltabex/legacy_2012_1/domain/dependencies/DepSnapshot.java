package eltabex.legacy_2012_1.domain.dependencies;

import eltabex.legacy_2012_1.domain.IPyroObject;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** The EltaBex 2012.1 form of {@code eltabex.domain.dependencies.DepSnapshot}, as read from old model files. */
@Deprecated
public class DepSnapshot implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Keeps first-insertion order and drops duplicates by equals.
    */
   private final Set<IPyroObject> d_allDependedOn = new LinkedHashSet<IPyroObject>();
   /**
    * A null collection throws NullPointerException; an empty one gives an empty snapshot.
    */
   public DepSnapshot(Collection<? extends IPyroObject> dependedOn)
   {
      d_allDependedOn.addAll(dependedOn);
   }
   /** @return every object that the objects of the snapshot refer to, directly or through others */
   public Set<IPyroObject> getAllDependedOn() { return d_allDependedOn; }
}
