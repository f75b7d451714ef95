package eltabex.legacy_2006_2.io;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A record of an FDS input file in EltaBex 2006.2: its type (e.g. SPRK) and its keyed values. */
@Deprecated
public class FDSInputRecord implements Serializable
{
   private static final long serialVersionUID = 1L;
   private String d_type;
   /**
    * A LinkedHashMap keeps keys in the order they were first set; setting a key again replaces its
    * value in place.
    */
   private final Map<String, Object> d_values = new LinkedHashMap<String, Object>();

   public FDSInputRecord()
   {
   }

   /** A copy of rec with its own value map. */
   public FDSInputRecord(FDSInputRecord rec)
   {
      d_type = rec.d_type;
      // The values are shared, not copied; only the map is new, so later setValue calls leave rec
      // unchanged.
      d_values.putAll(rec.d_values);
   }

   public String getType()
   {
      return d_type;
   }

   public void setType(String type)
   {
      d_type = type;
   }

   public Object getValue(String key)
   {
      return d_values.get(key);
   }

   public void setValue(String key, Object value)
   {
      d_values.put(key, value);
   }
}
