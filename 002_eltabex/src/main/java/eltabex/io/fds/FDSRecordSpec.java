package eltabex.io.fds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.Intl;

import melvotra.units.UnitDouble;
import melvotra.util.Pair;

/**
 * The fields of one FDS record type: each field's value type, its FDS default and, for real
 * values, the unit FDS reads it in. The spec turns the text of a field into a typed value (String,
 * Boolean, Integer, Double or UnitDouble, a List of those, or an {@link FDSArray}) and a typed
 * value back into text.
 */
public class FDSRecordSpec
{
   public final String type;

   /** The known fields, by name, in the order they are written. */
   public final Map<String, Fld> fields;

   /**
    * The fields keep the order of flds.
    */
   public FDSRecordSpec(String type, Fld... flds)
   {
      this.type = type;
      fields = new LinkedHashMap<>();
      for (Fld f : flds)
         fields.put(f.name, f);
   }

   /** @return the field's default, or null when the field has none or is unknown */
   public Object getDefault(String name)
   {
      Fld f = fields.get(name);
      return f == null ? null : f.getDefault();
   }

   /** @return true if the value equals the field's FDS default (so it need not be written) */
   public boolean isDefault(String name, Object value)
   {
      Fld f = fields.get(name);
      // A field with no spec entry or no default counts as default only for a null value. def is
      // non-null when same is called, which same relies on.
      if (f == null || value == null)
         return value == null;
      Object def = f.getDefault();
      return def != null && f.same(def, value);
   }

   /**
    * Renders one field, returning its FDS name and value text.
    */
   public Pair<String, String> renderField(FDSRenderProps props, String name, Object value)
   {
      Fld f = fields.get(name);
      // A field the spec does not know is rendered by its value's own type.
      String text = f != null ? f.render(props, value) : renderAny(props, value);
      return new Pair<>(name, text);
   }

   /**
    * Converts the value tokens of one field to the field's value.
    *
    * @param index the text between the parentheses after the name, or null
    */
   public Object parseField(String name, String index, List<FDSGrammar.Token> toks, Object prev, int line)
      throws FDSParseException
   {
      Fld f = fields.get(name);
      // An unknown field keeps its value as FDS text, and readFields relies on getting a String
      // here.
      if (f == null)
         return FDSGrammar.joinTokens(toks);
      return f.parse(index, toks, prev, line);
   }

   /** Renders a value whose field is not known, by the value's own type. */
   static String renderAny(FDSRenderProps props, Object value)
   {
      if (value instanceof Collection || value instanceof FDSArray)
      {
         List<String> parts = new ArrayList<>();
         Iterable<?> it = value instanceof FDSArray ? toList((FDSArray<?>) value) : (Collection<?>) value;
         for (Object o : it)
            parts.add(renderAny(props, o));
         return String.join(",", parts);
      }
      // A String is written unquoted because values of unknown fields are already FDS text with
      // their quotes.
      if (value instanceof String)
         return (String) value;
      return renderScalar(props, value, null);
   }

   private static List<Object> toList(FDSArray<?> arr)
   {
      List<Object> l = new ArrayList<>();
      for (int i = 0; i < arr.size(); ++i)
         l.add(arr.get(i));
      return l;
   }

   static String renderScalar(FDSRenderProps props, Object value, Unit unit)
   {
      if (value instanceof Boolean)
         return ((Boolean) value) ? ".TRUE." : ".FALSE.";
      if (value instanceof Integer || value instanceof Long)
         return value.toString();
      if (value instanceof UnitDouble)
      {
         UnitDouble ud = (UnitDouble) value;
         // A UnitDouble is written in the field's unit, or in its system unit when the field has
         // none.
         Unit u = unit != null ? unit : ud.getUnit().getSystemUnit();
         return props.formatDouble(ud.getValue(u));
      }
      if (value instanceof Number)
         return props.formatDouble(((Number) value).doubleValue());
      String s = String.valueOf(value);
      // Single quotes are used unless the text holds one; a'b is written in double quotes.
      return s.indexOf('\'') >= 0 ? "\"" + s + "\"" : "'" + s + "'";
   }

   //============================================================================================
   // field kinds
   //============================================================================================

   /** One field of a record. */
   public abstract static class Fld
   {
      public final String name;

      protected Fld(String name)
      {
         this.name = name;
      }

      public abstract Object getDefault();

      abstract Object parse(String index, List<FDSGrammar.Token> toks, Object prev, int line) throws FDSParseException;

      abstract String render(FDSRenderProps props, Object value);

      /**
       * a is never null here: isDefault passes a non-null default.
       */
      boolean same(Object a, Object b)
      {
         return a.equals(b);
      }
   }

   /** A single value: string, logical, integer or real. */
   public static class ScalarFld extends Fld
   {
      /** 'S' string, 'L' logical, 'I' integer, 'R' real */
      public final char kind;
      public final Unit unit;
      private final Object d_default;

      public ScalarFld(String name, char kind, Unit unit, Object def)
      {
         super(name);
         this.kind = kind;
         this.unit = unit;
         d_default = def;
      }

      @Override
      public Object getDefault()
      {
         return d_default;
      }

      @Override
      Object parse(String index, List<FDSGrammar.Token> toks, Object prev, int line) throws FDSParseException
      {
         // A scalar takes exactly one token, so "A=1,2" is an error.
         if (toks.size() != 1)
            throw new FDSParseException(String.format(Intl.intl("%s takes a single value."), name), line);
         return parseToken(toks.get(0), line);
      }

      Object parseToken(FDSGrammar.Token tok, int line) throws FDSParseException
      {
         // An empty value between commas parses to null.
         if (tok.text == null)
            return null;
         String t = tok.text.trim();
         try
         {
            switch (kind)
            {
               case 'S':
                  // Strings keep their text untrimmed; every other kind is trimmed first.
                  return tok.text;
               case 'L':
                  return FDSGrammar.parseLogical(t, name, line);
               case 'I':
                  return Integer.valueOf(t);
               default:
                  double d = FDSGrammar.parseReal(t);
                  return unit != null ? new UnitDouble(d, unit) : (Object) d;
            }
         }
         catch (NumberFormatException e)
         {
            // Reports bad integer and real text; parseLogical throws its own exception.
            throw new FDSParseException(String.format(Intl.intl("Invalid value for %s: %s"), name, tok.text), line);
         }
      }

      @Override
      String render(FDSRenderProps props, Object value)
      {
         // An integer value of a real field is written as a real through formatDouble.
         if (kind == 'R' && value instanceof Number && !(value instanceof Double))
            value = ((Number) value).doubleValue();
         return renderScalar(props, value, unit);
      }

      @Override
      boolean same(Object a, Object b)
      {
         // Reals match within a relative 1e-12, which becomes absolute below magnitude 1. For a =
         // 1000 the tolerance is 1e-9.
         if (kind == 'R')
            return Math.abs(toDouble(a) - toDouble(b)) <= 1e-12 * Math.max(1, Math.abs(toDouble(a)));
         return a.equals(b);
      }

      double toDouble(Object o)
      {
         // UnitDoubles are compared in one unit, so equal amounts given in different units match.
         if (o instanceof UnitDouble)
            return ((UnitDouble) o).getValue(unit != null ? unit : ((UnitDouble) o).getUnit().getSystemUnit());
         return ((Number) o).doubleValue();
      }
   }

   /** A list of any length, read as a java List. */
   public static class ListFld extends Fld
   {
      public final ScalarFld elem;
      /** The index of the first element (1, or 0 for lists such as LEAK_AREA(0:N)). */
      public final int base;

      public ListFld(ScalarFld elem)
      {
         this(elem, 1);
      }

      public ListFld(ScalarFld elem, int base)
      {
         super(elem.name);
         this.elem = elem;
         this.base = base;
      }

      @Override
      public Object getDefault()
      {
         // The default is the empty list, so an empty list is dropped when a value is set without
         // force.
         return Collections.emptyList();
      }

      @Override
      Object parse(String index, List<FDSGrammar.Token> toks, Object prev, int line) throws FDSParseException
      {
         List<Object> result = new ArrayList<>();
         // An indexed assignment extends the earlier list, while one without an index replaces it.
         // With base 1, prev [a,b] and "X(4)=c" give [a,b,null,c].
         if (index != null && prev instanceof List)
            result.addAll((List<?>) prev);
         // A list has one dimension with no size limit, and the index counts from base.
         int start = index == null ? 0 : FDSGrammar.parseIndex(index, new int[] { Integer.MAX_VALUE }, name, line, base);
         for (int i = 0; i < toks.size(); ++i)
         {
            // Gaps are filled with null, and an empty token also sets null.
            while (result.size() <= start + i)
               result.add(null);
            result.set(start + i, elem.parseToken(toks.get(i), line));
         }
         return result;
      }

      @Override
      String render(FDSRenderProps props, Object value)
      {
         List<String> parts = new ArrayList<>();
         for (Object o : (Collection<?>) value)
            parts.add(o == null ? "" : elem.render(props, o));
         return String.join(",", parts);
      }

      @Override
      boolean same(Object a, Object b)
      {
         return ((Collection<?>) a).isEmpty() && ((Collection<?>) b).isEmpty() || a.equals(b);
      }
   }

   /** A fixed-size array, read as an {@link FDSArray}. */
   public static class ArrFld extends Fld
   {
      public final ScalarFld elem;
      public final int[] dims;
      private final Object[] d_default;

      public ArrFld(ScalarFld elem, int[] dims, Object[] def)
      {
         super(elem.name);
         this.elem = elem;
         this.dims = dims;
         d_default = def;
      }

      @Override
      public Object getDefault()
      {
         // A new array is built on each call. Double defaults get the element unit so they compare
         // with parsed values. Elements past the default array are not set.
         if (d_default == null)
            return null;
         FDSArray<Object> arr = new FDSArray<>(dims);
         for (int i = 0; i < d_default.length; ++i)
            arr.setElement(i, elem.unit != null && d_default[i] instanceof Double
               ? new UnitDouble((Double) d_default[i], elem.unit) : d_default[i]);
         return arr;
      }

      @Override
      Object parse(String index, List<FDSGrammar.Token> toks, Object prev, int line) throws FDSParseException
      {
         FDSArray<Object> arr = new FDSArray<>(dims);
         // An earlier value of the same size is the base for indexed assignments; an earlier value
         // of any other size is dropped.
         if (prev instanceof FDSArray && ((FDSArray<?>) prev).size() == arr.size())
            for (int i = 0; i < arr.size(); ++i)
               arr.setElement(i, ((FDSArray<?>) prev).get(i));
         int start = index == null ? 0 : FDSGrammar.parseIndex(index, dims, name, line);
         // With dims {3}, "X(2)=1,2,3" is an error: start 1 plus 3 values exceeds 3 elements.
         if (start + toks.size() > arr.size())
            throw new FDSParseException(String.format(Intl.intl("Too many values for %s."), name), line);
         for (int i = 0; i < toks.size(); ++i)
            if (toks.get(i).text != null)
               arr.setElement(start + i, elem.parseToken(toks.get(i), line));
         return arr;
      }

      @Override
      String render(FDSRenderProps props, Object value)
      {
         // A Collection is also accepted and written as an array of its elements.
         FDSArray<?> arr = value instanceof FDSArray ? (FDSArray<?>) value : new FDSArray<>(((Collection<?>) value).toArray());
         List<String> parts = new ArrayList<>();
         // the values after the last one given are left out (FDS keeps its defaults for them)
         int n = arr.size();
         // For example, [1,null,3,null] is written as "1,,3".
         while (n > 0 && arr.get(n - 1) == null)
            --n;
         for (int i = 0; i < n; ++i)
            parts.add(arr.get(i) == null ? "" : elem.render(props, arr.get(i)));
         return String.join(",", parts);
      }

      @Override
      boolean same(Object a, Object b)
      {
         FDSArray<?> x = (FDSArray<?>) a, y = (FDSArray<?>) b;
         if (x.size() != y.size())
            return false;
         for (int i = 0; i < x.size(); ++i)
         {
            // An unset element matches only another unset element.
            if (x.get(i) == null || y.get(i) == null)
            {
               if (x.get(i) != y.get(i))
                  return false;
            }
            else if (!elem.same(x.get(i), y.get(i)))
               return false;
         }
         return true;
      }
   }
}
