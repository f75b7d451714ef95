package eltabex.legacy_2012_1;

import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.Map;

/** The EltaBex 2012.1 form of {@code eltabex.LegacyDictionary_2012_1}, as read from old model files. */
@Deprecated
public class LegacyDictionary_2012_1 implements Serializable
{
   private static final long serialVersionUID = 1L;
   /** The counterparts made so far, so that a value shared in the legacy model stays shared. */
   private final Map<ILegacy_2012_1, Object> d_dictionary = new IdentityHashMap<ILegacy_2012_1, Object>();
   /** @return the current counterpart of legacy, made once (null for null) */
   public Object get(ILegacy_2012_1 legacy)
   {
      if (legacy == null)
         return null;
      // Lookup is by identity, so legacy values that are equal but distinct each get their own
      // counterpart.
      Object val = d_dictionary.get(legacy);
      // A null counterpart looks the same as one never made, so fromLegacy runs again on every
      // call for it.
      if (val == null)
      {
         val = legacy.fromLegacy(this);
         d_dictionary.put(legacy, val);
      }
      return val;
   }
}
