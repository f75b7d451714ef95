package eltabex.legacy_2012_1.domain;

import eltabex.legacy_2012_1.melvotra.util.IObjectFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The EltaBex 2012.1 form of {@code eltabex.domain.Hierarchy}, as read from old model files. */
@Deprecated
public class Hierarchy implements Serializable
{
   private static final long serialVersionUID = 1L;
   /** @return the objects of the given type in members and, through groups, below them, less those the filter filters out */
   public static <T> Collection<T> flatten(Collection<?> members, Class<T> type, IObjectFilter<? super T> filter)
   {
      List<T> out = new ArrayList<T>();
      for (Object obj : members)
      {
         // filter is called only for objects of type and must not be null.
         if (type.isInstance(obj) && !filter.shouldFilter(type.cast(obj)))
            out.add(type.cast(obj));
         // This is checked apart from the type test, so a group of type is kept and its members
         // are searched as well.
         if (obj instanceof Composite)
            out.addAll(flatten(((Composite<?>)obj).getMembers(), type, filter));
      }
      return out;
   }
}
