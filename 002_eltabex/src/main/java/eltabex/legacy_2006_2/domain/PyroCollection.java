package eltabex.legacy_2006_2.domain;

import java.util.AbstractCollection;
import java.util.Iterator;

/** The members of a manager of the EltaBex 2006.2 model, seen as a collection. */
@Deprecated
public class PyroCollection<T> extends AbstractCollection<T>
{
   /**
    * A live view: size and iteration go to the manager, so the manager's changes show here at
    * once.
    */
   private final IPyroManager<?, T> d_mgr;

   public PyroCollection(IPyroManager<?, T> mgr)
   {
      d_mgr = mgr;
   }

   @Override
   public Iterator<T> iterator()
   {
      return d_mgr.iterator();
   }

   @Override
   public int size()
   {
      return d_mgr.size();
   }
}
