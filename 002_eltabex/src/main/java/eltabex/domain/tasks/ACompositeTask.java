/*
 * Base for tasks that act on a set of domain objects, given either as varargs or as a collection.
 * Subclasses read the set back with getObjects and wrap their work in pauseUpdates and
 * resumeUpdates, which reach the domain of the first object.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import melvotra.util.Task;

public abstract class ACompositeTask<V extends IPyroObject> implements Task {

   // holds the object itself when there is exactly one, otherwise an ArrayList of the objects
   private final Object d_objs;

   public ACompositeTask( V... objs )
   {
      this( Arrays.asList( objs ) );
   }

   @SuppressWarnings( "unchecked" )
   public ACompositeTask( Collection<? extends V> objs )
   {
      // A single object is stored bare. Any other count, including zero, is copied into an
      // ArrayList, and getObjects tells the two forms apart with instanceof.
      d_objs = ( objs.size() == 1 ) ? objs.iterator().next() : new ArrayList<V>( objs );
   }

   @SuppressWarnings( "unchecked" )
   public Collection<? extends V> getObjects()
   {
      return ( d_objs instanceof ArrayList ) ? (ArrayList<? extends V>)d_objs
            : Collections.singletonList( (V)d_objs );
   }

   protected PyroMod getDomain()
   {
      return getObjects().isEmpty() ? null : getObjects().iterator().next().getDomain();
   }

   protected void pauseUpdates()
   {
      PyroMod domain = getDomain();
      if( domain != null ) domain.pauseUpdates();
   }

   protected void resumeUpdates()
   {
      PyroMod domain = getDomain();
      if( domain != null ) domain.resumeUpdates();
   }
}
