package eltabex.legacy_2006_2.domain;

import java.util.Collection;
import java.util.Iterator;

/** Finds an object of the EltaBex 2006.2 model by its key among the managers of the model. */
@Deprecated
public class PyroResourceFinder
{
   private PyroResourceFinder()
   {
   }

   /** @return the member of type whose key is id in one of the managers, or null */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static <T> T find(Class<T> type, String id, Collection<? extends IPyroManager<?, ?>> domains)
   {
      for (IPyroManager mgr : domains)
      {
         // Managers whose members cannot be of type are skipped without iterating them.
         if (!type.isAssignableFrom(mgr.getVClass()))
            continue;
         for (Iterator<?> it = mgr.iterator(); it.hasNext();)
         {
            Object obj = it.next();
            // The key text must match exactly, and the first match in manager order wins. id must
            // not be null.
            if (id.equals(mgr.describeObject(obj)))
               return type.cast(obj);
         }
      }
      return null;
   }
}
