package eltabex.io.fds.v6.renderers;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import eltabex.domain.INamed;

import melvotra.util.NameGenerator;

/**
 * Keeps FDS IDs unique within each record type while a model is written (CTRL and DEVC IDs
 * together, as FDS reads them), and remembers the ID given to each object.
 */
public class FDSNameMap
{
   private final Map<String, NameGenerator> d_generators = new HashMap<>();
   /**
    * Objects are keyed by identity, so two equal but distinct objects each get their own ID.
    */
   private final Map<Object, String> d_names = new IdentityHashMap<>();

   /** @return an ID of the record type not used before, made from the base name */
   public String generateName(String recType, String baseName)
   {
      NameGenerator gen = d_generators.computeIfAbsent(recType, t -> new NameGenerator(t, 2, false));
      String name = gen.generateValidName(baseName == null || baseName.isEmpty() ? recType : baseName);
      gen.registerName(name);
      // CTRL and DEVC IDs share one namespace, so a name taken in either type is also registered
      // in the other.
      if (recType.equals("CTRL") || recType.equals("DEVC"))
         d_generators.computeIfAbsent(recType.equals("CTRL") ? "DEVC" : "CTRL", t -> new NameGenerator(t, 2, false)).registerName(name);
      return name;
   }

   /** @return as {@link #generateName(String, String)}, an ID of at most maxLength characters */
   public String generateName(String recType, String baseName, int maxLength)
   {
      String base = baseName == null || baseName.isEmpty() ? recType : baseName;
      if (base.length() > maxLength)
         base = base.substring(0, maxLength);
      NameGenerator gen = d_generators.computeIfAbsent(recType, t -> new NameGenerator(t, 2, false));
      // A base already taken is cut to maxLength - 4 characters, e.g. to 6 for a maxLength of 10,
      // to leave room in the name generated from it.
      if (gen.isRegistered(base))
         base = base.substring(0, Math.min(base.length(), maxLength - 4));
      String name = gen.generateValidName(base);
      gen.registerName(name);
      return name;
   }

   /** @return the ID of the object in records of the type, made the first time it is asked for */
   public String mapToName(String recType, Object obj)
   {
      String name = d_names.get(obj);
      if (name == null)
      {
         // An object's ID is made once, in the record type of the first call. Later calls return
         // it whatever type they name.
         name = generateName(recType, nameOf(obj));
         d_names.put(obj, name);
      }
      return name;
   }

   /** @return the ID given to the object, or its own name when it has none yet */
   public String getName(Object obj)
   {
      String name = d_names.get(obj);
      // This makes no ID and reserves nothing. For an object that is neither mapped nor INamed it
      // returns null.
      return name != null ? name : nameOf(obj);
   }

   private static String nameOf(Object obj)
   {
      return obj instanceof INamed ? ((INamed) obj).getName() : null;
   }
}
