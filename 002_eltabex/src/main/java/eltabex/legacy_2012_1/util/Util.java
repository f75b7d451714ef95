package eltabex.legacy_2012_1.util;

import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/** The EltaBex 2012.1 form of {@code eltabex.util.Util}, as read from old model files. */
@Deprecated
public class Util implements Serializable
{
   private static final long serialVersionUID = 1L;
   /** @return the objects of the group and its sub-groups, in the order of their names */
   public static <T extends IPyroObject> List<T> sort(Composite<T> group)
   {
      // flatten must give a modifiable list, since it is sorted in place.
      List<T> out = group.flatten();
      // Every element must be a NamedPyroObject or the sort throws ClassCastException; a null name
      // throws NullPointerException.
      out.sort(Comparator.comparing(o -> ((NamedPyroObject)o).getName()));
      return out;
   }
}
