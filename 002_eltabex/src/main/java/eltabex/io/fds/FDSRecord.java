package eltabex.io.fds;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import melvotra.units.UnitDouble;
import melvotra.util.Pair;

/**
 * One FDS namelist record: its type (OBST, MESH, ...), its fields as typed values, the fields the
 * record spec does not know (kept as text), and a comment written after the closing slash.
 */
public abstract class FDSRecord implements Cloneable
{
   /** A field that the record spec does not know, kept as its FDS value text. */
   public static class UnknownProp
   {
      public final String name;
      public final String value;

      public UnknownProp(String name, String value)
      {
         this.name = name;
         this.value = value;
      }
   }

   /** Field names that differ between two records. */
   public static class DiffResult
   {
      /** fields only in the other record */
      public final Set<String> additional = new LinkedHashSet<>();
      /** fields only in this record */
      public final Set<String> missing = new LinkedHashSet<>();
      /** fields in both with different values */
      public final Set<String> different = new LinkedHashSet<>();
   }

   private String d_type;
   private FDSRecordSpec d_spec;
   private LinkedHashMap<String, Object> d_props;
   private ArrayList<UnknownProp> d_unknown;
   private String d_comment;

   /**
    * The type comes from the spec, and setType is the only way to change it afterwards.
    */
   protected FDSRecord(FDSRecordSpec spec)
   {
      d_spec = spec;
      d_type = spec.type;
      d_props = new LinkedHashMap<>();
      d_unknown = new ArrayList<>();
   }

   public String getType()
   {
      return d_type;
   }

   /** Changes the type; the record's spec becomes an empty one for the new type. */
   public void setType(String type)
   {
      d_type = type;
      // With an empty spec, every field is rendered by its value's type and no value counts as a
      // default.
      d_spec = new FDSRecordSpec(type);
   }

   public FDSRecordSpec getSpec()
   {
      return d_spec;
   }

   public String getComment()
   {
      return d_comment;
   }

   public void setComment(String comment)
   {
      d_comment = comment;
   }

   /** @return the fields and their values, in the order set */
   public Map<String, Object> getProperties()
   {
      return d_props;
   }

   public List<UnknownProp> getUnknownProps()
   {
      return d_unknown;
   }

   public void addUnknownProp(String name, String value)
   {
      d_unknown.add(new UnknownProp(name, value));
   }

   public boolean contains(String key)
   {
      return d_props.containsKey(key);
   }

   public Object get(String key)
   {
      return d_props.get(key);
   }

   /**
    * @param useDefault when the field is not set, return the spec's FDS default
    */
   public Object get(String key, boolean useDefault)
   {
      // The default is used only for an unset field. A set field is returned even when it equals
      // the default.
      Object v = d_props.get(key);
      if (v == null && useDefault)
         v = d_spec.getDefault(key);
      return v;
   }

   public String getString(String key)
   {
      return getString(key, false);
   }

   public String getString(String key, boolean useDefault)
   {
      Object v = get(key, useDefault);
      return v == null ? null : v.toString();
   }

   public Boolean getBoolean(String key)
   {
      return getBoolean(key, false);
   }

   public Boolean getBoolean(String key, boolean useDefault)
   {
      return (Boolean) get(key, useDefault);
   }

   public Integer getInteger(String key)
   {
      return getInteger(key, false);
   }

   public Integer getInteger(String key, boolean useDefault)
   {
      Object v = get(key, useDefault);
      // The stored value must be a Number, and intValue truncates a Double.
      return v == null ? null : ((Number) v).intValue();
   }

   public UnitDouble getUnitDouble(String key)
   {
      return getUnitDouble(key, false);
   }

   public UnitDouble getUnitDouble(String key, boolean useDefault)
   {
      return (UnitDouble) get(key, useDefault);
   }

   /** @return the list value; a single value is returned as a one-element list */
   @SuppressWarnings("unchecked")
   public <T> List<T> getList(String key, boolean useDefault)
   {
      // A stored List is returned as the same list, so changes write through. An FDSArray is
      // copied into a new list element by element.
      Object v = get(key, useDefault);
      if (v == null || v instanceof List)
         return (List<T>) v;
      if (v instanceof FDSArray)
      {
         List<T> l = new ArrayList<>();
         for (int i = 0; i < ((FDSArray<?>) v).size(); ++i)
            l.add(((FDSArray<T>) v).get(i));
         return l;
      }
      return (List<T>) Collections.singletonList(v);
   }

   @SuppressWarnings("unchecked")
   public <T> FDSArray<T> getArray(String key, boolean useDefault)
   {
      Object v = get(key, useDefault);
      // A List is wrapped into a new FDSArray of its elements. Any other value is cast.
      if (v instanceof List)
         return new FDSArray<>((T[]) ((List<?>) v).toArray());
      return (FDSArray<T>) v;
   }

   /** Sets a field that is always written. A null value removes the field. */
   public void setValue(String key, Object value)
   {
      setValue(key, value, true);
   }

   /**
    * Sets a field. A null value removes it.
    *
    * @param force write the field even when the value is the FDS default
    */
   public void setValue(String key, Object value, boolean force)
   {
      // Without force, a value equal to the spec default removes the field, so it is not written.
      if (value == null || (!force && d_spec.isDefault(key, value)))
         d_props.remove(key);
      else
         d_props.put(key, value);
   }

   public void remove(String key)
   {
      d_props.remove(key);
   }

   /** Compares the field values of this record with another's. */
   public DiffResult diff(FDSRecord other)
   {
      DiffResult result = new DiffResult();
      // Values are compared with equals, not the spec's tolerance. A Double and an equal
      // UnitDouble, or reals differing in the last digit, count as different.
      for (Map.Entry<String, Object> e : d_props.entrySet())
      {
         if (!other.d_props.containsKey(e.getKey()))
            result.missing.add(e.getKey());
         else if (!Objects.equals(e.getValue(), other.d_props.get(e.getKey())))
            result.different.add(e.getKey());
      }
      for (String key : other.d_props.keySet())
         if (!d_props.containsKey(key))
            result.additional.add(key);
      return result;
   }

   /**
    * Writes the record as FDS text, one field at a time through the field renderer, and returns
    * the syntax styles of the written text (offsets from the start of the record).
    */
   public SyntaxMap renderRecord(PrintWriter writer, FDSRenderProps props, IFDSFieldRenderer fieldRenderer)
   {
      // Each smap entry gives the style of the text ending at that offset. "&OBST XB=1/\n" gives 5
      // keyword, 6 special, 8 keyword, 9 special, 10 value, 11 special and 12 empty.
      SyntaxMap smap = new SyntaxMap();
      boolean multi = props.isRenderMultiLine();
      int ix = 0;

      String head = "&" + d_type;
      writer.append(head);
      ix += head.length();
      smap.put(ix, "SYMBOL_KEYWORD");

      // fields the spec does not know are written from their kept text only
      Set<String> unknownNames = new LinkedHashSet<>();
      for (UnknownProp p : d_unknown)
         unknownNames.add(p.name.replaceAll("\\(.*", ""));
      List<Pair<String, String>> fields = new ArrayList<>();
      // readFields also stores unknown fields in d_props, and skipping them here stops them being
      // written twice. Names are matched without their index, so "RAMP(2)" matches "RAMP".
      for (Map.Entry<String, Object> e : d_props.entrySet())
         if (!unknownNames.contains(e.getKey()) || d_spec.fields.containsKey(e.getKey()))
            fields.add(d_spec.renderField(props, e.getKey(), e.getValue()));
      for (UnknownProp p : d_unknown)
         fields.add(new Pair<>(p.name, p.value));

      // Continuation lines line up under the first field: "&OBST" gives a newline and six blanks.
      String indent = multi ? "\n" + " ".repeat(head.length() + 1) : "";
      boolean first = true;
      for (Pair<String, String> f : fields)
      {
         String sep = first ? " " : (multi ? "," + indent : ", ");
         writer.append(sep);
         ix += sep.length();
         smap.put(ix, "SYMBOL_SPECIAL");

         // The offsets assume the field renderer writes exactly NAME=value. Any other text shifts
         // every later style.
         fieldRenderer.render(writer, f.v1, f.v1 + "=" + f.v2);
         ix += f.v1.length();
         smap.put(ix, "SYMBOL_KEYWORD");
         ix += 1;
         smap.put(ix, "SYMBOL_SPECIAL");
         ix += f.v2.length();
         smap.put(ix, isReference(f.v1) ? "SYMBOL_REFERENCE" : "SYMBOL_VALUE");
         first = false;
      }

      writer.append("/");
      ix += 1;
      smap.put(ix, "SYMBOL_SPECIAL");
      if (d_comment != null && !d_comment.isEmpty())
      {
         // Line breaks become blanks because only the rest of the closing line is read back as the
         // comment.
         String c = " " + d_comment.replace('\n', ' ');
         writer.append(c);
         ix += c.length();
         smap.put(ix, "SYMBOL_COMMENT");
      }
      writer.append("\n");
      ix += 1;
      smap.put(ix, "SYMBOL_EMPTY");
      writer.flush();
      return smap;
   }

   private static boolean isReference(String key)
   {
      // ID and fields ending in _ID, _IDS or _ID6 name other records and get the reference style.
      return key.equals("ID") || key.endsWith("_ID") || key.endsWith("_IDS") || key.endsWith("_ID6");
   }

   /** Copies the fields and unknown fields of another record into this one. */
   protected void copyFrom(FDSRecord other)
   {
      // Fields with the same name are overwritten, unknown fields are appended, and the comment is
      // replaced even by null. The type and spec stay this record's own.
      d_props.putAll(other.d_props);
      d_unknown.addAll(other.d_unknown);
      d_comment = other.d_comment;
   }

   @Override
   public Object clone()
   {
      try
      {
         FDSRecord r = (FDSRecord) super.clone();
         // The field map and unknown list are new, so adding or removing fields leaves the
         // original alone. The values themselves are shared.
         r.d_props = new LinkedHashMap<>(d_props);
         r.d_unknown = new ArrayList<>(d_unknown);
         return r;
      }
      catch (CloneNotSupportedException e)
      {
         throw new AssertionError(e);
      }
   }

   @Override
   public String toString()
   {
      java.io.StringWriter sw = new java.io.StringWriter();
      // Uses default render props, and the trailing newline is trimmed.
      renderRecord(new PrintWriter(sw), new FDSRenderProps(), DefaultFieldRenderer.INSTANCE);
      return sw.toString().trim();
   }
}
