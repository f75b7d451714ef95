package eltabex.legacy_2006_2.domain.dependencies;

import java.util.Set;

import eltabex.legacy_2006_2.melvotra.util.Task;

/** An object of the EltaBex 2006.2 model that refers to others, and is updated when they change. */
@Deprecated
public interface IDependent
{
   void getObjectsDependedOn(Set<IDependedOn> dependencies, Class<IDependedOn> type);

   boolean dependsOnObject(IDependedOn depOn);

   Task taskUpdateAfterDependedOnReplaced(IDependedOn old, IDependedOn replacement);

   Task taskUpdateAfterDependedOnChanged(IDependedOn dep, Object info);

   /**
    * Runs before the rename, so references to dep can still be found by its old ID.
    */
   Task taskUpdateBeforeDependedOnRenamed(IDependedOn dep, String newID);
}
