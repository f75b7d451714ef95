/*
 * Finds the model objects that a set of objects depends on by walking their fields with
 * reflection. collectDependedOns seeds walk with each given object; walk goes through collections,
 * maps and the fields of legacy classes, and collect records each IPyroObject value it meets and
 * decides whether to walk into it. One identity set shared by all calls keeps an object from being
 * walked twice, which also stops reference cycles.
 */
package eltabex.legacy_2012_1.io.fds;

import eltabex.legacy_2012_1.domain.IPyroObject;
import eltabex.legacy_2012_1.domain.dependencies.DepSnapshot;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The EltaBex 2012.1 form of {@code eltabex.io.fds.FDSRenderer}, as read from old model files. */
@Deprecated
public class FDSRenderer implements Serializable
{
   private static final long serialVersionUID = 1L;
   private static final String LEGACY_PKG = "eltabex.legacy_2012_1.";
   /**
    * @return the objects that objs refer to, directly or through other objects, found in the fields
    *         of the objects (and of the legacy values and collections they hold); objs themselves are
    *         left out unless another refers to them
    */
   public static DepSnapshot collectDependedOns(Collection<IPyroObject> objs)
   {
      Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
      Set<IPyroObject> found = new LinkedHashSet<IPyroObject>();
      for (IPyroObject obj : objs)
         walk(obj, seen, found);
      // Removes every starting object from the result, including one that another starting object
      // refers to.
      found.removeAll(objs);
      return new DepSnapshot(found);
   }
   private static void walk(Object obj, Set<Object> seen, Set<IPyroObject> found)
   {
      if (obj == null || !seen.add(obj))
         return;
      if (obj instanceof Collection)
      {
         for (Object o : (Collection<?>)obj)
            collect(o, seen, found);
         return;
      }
      if (obj instanceof Map)
      {
         for (Map.Entry<?, ?> e : ((Map<?, ?>)obj).entrySet())
         {
            collect(e.getKey(), seen, found);
            collect(e.getValue(), seen, found);
         }
         return;
      }
      // Climbs the class chain only while the class name starts with the legacy package, so fields
      // of platform or library superclasses are not read.
      for (Class<?> c = obj.getClass(); c != null && c.getName().startsWith(LEGACY_PKG); c = c.getSuperclass())
      {
         for (Field f : c.getDeclaredFields())
         {
            // Static fields belong to no object and primitives hold no reference, so neither can
            // lead to another object.
            if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive())
               continue;
            try
            {
               f.setAccessible(true);
               collect(f.get(obj), seen, found);
            }
            catch (IllegalAccessException e)
            {
               throw new IllegalStateException(e);
            }
         }
      }
   }
   private static void collect(Object val, Set<Object> seen, Set<IPyroObject> found)
   {
      if (val instanceof IPyroObject)
         found.add((IPyroObject)val);
      // Walks into model objects, collections, maps and legacy classes only; other values such as
      // strings or library types are not searched.
      if (val instanceof IPyroObject || val instanceof Collection || val instanceof Map
          || (val != null && val.getClass().getName().startsWith(LEGACY_PKG)))
         walk(val, seen, found);
   }
}
