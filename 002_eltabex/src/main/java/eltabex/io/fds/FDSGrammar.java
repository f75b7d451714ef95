package eltabex.io.fds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltabex.Intl;

/**
 * Reads FDS input text into records. A record starts with '&amp;' (first on its line) and its type, holds fields
 * written as NAME=value[,value...] or NAME(index)=values, and ends with '/'. Text outside
 * records is a comment; the text after a record's '/' on the same line is kept as the record's
 * comment. Strings are quoted with ' or "; logicals are .TRUE./.FALSE./T/F; "n*value" repeats a
 * value; an empty value between commas leaves an element unset. Reading stops at the finishing
 * record type (TAIL).
 */
public class FDSGrammar
{
   /** One value token of a field: its text and whether it was quoted. A null text is an empty value. */
   public static class Token
   {
      public final String text;
      public final boolean quoted;

      public Token(String text, boolean quoted)
      {
         this.text = text;
         this.quoted = quoted;
      }
   }

   private final CharSequence d_buf;
   private final String d_filename;
   private int d_pos;
   private int d_line;

   /**
    * Lines are counted from 1, and d_pos only ever moves forward.
    */
   private FDSGrammar(CharSequence buf, String filename)
   {
      d_buf = buf;
      d_filename = filename;
      d_pos = 0;
      d_line = 1;
   }

   /**
    * Reads the records of the text.
    *
    * @param filename name of the file the text came from, for messages; may be null
    * @param warnings collects problems that do not stop the read
    * @param specs the record specs by type; records of other types get an empty spec
    * @param finishRecType reading stops at a record of this type
    * @throws FDSParseException with the line of the first error
    */
   public static List<FDSParseRecord> parse(CharSequence buffer, String filename, FDSWarningReport warnings,
      Map<String, FDSRecordSpec> specs, String finishRecType) throws FDSParseException
   {
      return new FDSGrammar(buffer, filename).parse(warnings, specs, finishRecType);
   }

   /**
    * The type is upper-cased before any comparison, so spec keys and finishRecType must be upper
    * case. The finishing record ends the read before its fields are read, and any text after it is
    * ignored.
    */
   private List<FDSParseRecord> parse(FDSWarningReport warnings, Map<String, FDSRecordSpec> specs, String finishRecType)
      throws FDSParseException
   {
      List<FDSParseRecord> records = new ArrayList<>();
      while (skipToRecord())
      {
         int recLine = d_line;
         ++d_pos; // '&'
         String type = readName().toUpperCase();
         if (type.isEmpty())
            throw error(Intl.intl("Record type is missing after '&'."), recLine);
         if (type.equals(finishRecType))
            break;

         // A type with no spec is still read, and every field in it is kept as an unknown field in
         // its text form.
         FDSRecordSpec spec = specs.get(type);
         if (spec == null)
            spec = new FDSRecordSpec(type);
         FDSParseRecord rec = new FDSParseRecord(spec, recLine);
         readFields(rec, warnings);
         // Only the rest of the closing line is the record's comment. Later lines are skipped as
         // text outside records.
         rec.setComment(readComment());
         records.add(rec);
      }
      return records;
   }

   /**
    * Moves to the next '&amp;' that starts a line (after blanks); an '&amp;' elsewhere is part of
    * a comment. False at the end of the text.
    */
   private boolean skipToRecord()
   {
      // Text before the first record and between records is skipped, and d_line counts every
      // newline passed.
      boolean lineStart = d_pos == 0 || d_buf.charAt(d_pos - 1) == '\n';
      while (d_pos < d_buf.length())
      {
         char c = d_buf.charAt(d_pos);
         if (c == '&' && lineStart)
            return true;
         if (c == '\n')
         {
            ++d_line;
            lineStart = true;
         }
         else if (!Character.isWhitespace(c))
            lineStart = false;
         ++d_pos;
      }
      return false;
   }

   /**
    * Reads NAME=values and NAME(index)=values until the closing '/'. If the end of the text or the
    * next record's '&' comes first, the error is reported at the record's first line.
    */
   private void readFields(FDSParseRecord rec, FDSWarningReport warnings) throws FDSParseException
   {
      while (true)
      {
         skipSpace(true);
         if (d_pos >= d_buf.length())
            throw error(String.format(Intl.intl("Record %s is not closed with '/'."), rec.getType()), rec.getLine());
         // Kept for the error message, because readName moves d_pos on.
         char c = d_buf.charAt(d_pos);
         if (c == '/')
         {
            ++d_pos;
            return;
         }
         if (c == '&')
            throw error(String.format(Intl.intl("Record %s is not closed with '/'."), rec.getType()), rec.getLine());

         int fieldLine = d_line;
         String name = readName().toUpperCase();
         if (name.isEmpty())
            throw error(String.format(Intl.intl("Unexpected character '%c' in record %s."), c, rec.getType()), d_line);
         // Blanks may come between the name and '(' or '=', but a line break may not.
         skipSpace(false);
         String index = null;
         if (peek() == '(')
         {
            int close = indexOf(')');
            if (close < 0)
               throw error(String.format(Intl.intl("Missing ')' after %s."), name), d_line);
            // Blanks inside the parentheses are dropped: "( 1 , 2 )" becomes "1,2".
            index = d_buf.subSequence(d_pos + 1, close).toString().replaceAll("\\s", "");
            d_pos = close + 1;
            skipSpace(false);
         }
         if (peek() != '=')
            throw error(String.format(Intl.intl("Missing '=' after %s."), name), d_line);
         ++d_pos;

         List<Token> toks = readValues(name);
         if (toks.isEmpty())
            throw error(String.format(Intl.intl("%s has no value."), name), fieldLine);

         // A field repeated without an index replaces the earlier value and adds a warning. An
         // indexed one is passed to the spec with prev so it can merge into the earlier value.
         Object prev = rec.get(name);
         if (prev != null && index == null)
            warnings.addWarning(new FDSParseWarning(fieldLine, rec.getType(),
               String.format(Intl.intl("%s is given more than once."), name), Intl.intl("Using the last value.")));
         Object value = rec.getSpec().parseField(name, index, toks, prev, fieldLine);
         rec.getProperties().put(name, value);
         // For a field the spec does not know, parseField returns the joined text, so the cast
         // holds. The name keeps its index so each assignment is written back as it was given.
         if (!rec.getSpec().fields.containsKey(name))
            rec.addUnknownProp(index == null ? name : name + "(" + index + ")", (String) value);
      }
   }

   /** Reads the values of a field up to the next field name, '/' or the end. */
   private List<Token> readValues(String name) throws FDSParseException
   {
      List<Token> toks = new ArrayList<>();
      boolean expectValue = true;
      while (true)
      {
         skipSpace(true);
         if (d_pos >= d_buf.length())
            return toks;
         char c = d_buf.charAt(d_pos);
         if (c == '/' || c == '&')
            break;
         // A comma where a value was expected adds an empty value: "A=1,,3" gives 1, null, 3, and
         // "A=,2" gives null, 2.
         if (c == ',')
         {
            if (expectValue)
               toks.add(new Token(null, false));
            expectValue = true;
            ++d_pos;
            continue;
         }
         if (c == '\'' || c == '"')
         {
            int start = d_pos + 1;
            int end = indexOf(c, start);
            if (end < 0)
               throw error(String.format(Intl.intl("Unterminated string in %s."), name), d_line);
            String s = d_buf.subSequence(start, end).toString();
            // A quoted string may span lines, and its newlines still count toward d_line.
            for (char ch : s.toCharArray())
               if (ch == '\n')
                  ++d_line;
            toks.add(new Token(s, true));
            d_pos = end + 1;
            expectValue = false;
            continue;
         }
         if (startsField())
            break;
         int start = d_pos;
         while (d_pos < d_buf.length() && !isValueEnd(d_buf.charAt(d_pos)))
            ++d_pos;
         // A bare word stops at a quote, so "2*'ab'" first reads "2*". The quoted part is then
         // joined to the same word for addRepeated.
         if (d_pos > start && d_buf.charAt(d_pos - 1) == '*' && (peek() == '\'' || peek() == '"'))
         {
            int end = indexOf(peek(), d_pos + 1);
            if (end < 0)
               throw error(String.format(Intl.intl("Unterminated string in %s."), name), d_line);
            d_pos = end + 1;
         }
         addRepeated(toks, d_buf.subSequence(start, d_pos).toString());
         expectValue = false;
      }
      // a trailing comma before the next field is a separator, not an empty value
      while (!toks.isEmpty() && toks.get(toks.size() - 1).text == null)
         toks.remove(toks.size() - 1);
      return toks;
   }

   /** Adds a bare value, expanding a Fortran repeat count ("3*0.0"). */
   private static void addRepeated(List<Token> toks, String word)
   {
      int star = word.indexOf('*');
      if (star > 0 && word.substring(0, star).chars().allMatch(Character::isDigit))
      {
         int n = Integer.parseInt(word.substring(0, star));
         String v = word.substring(star + 1);
         boolean quoted = v.length() >= 2 && (v.charAt(0) == '\'' || v.charAt(0) == '"');
         if (quoted)
            v = v.substring(1, v.length() - 1);
         for (int i = 0; i < n; ++i)
            toks.add(new Token(v, quoted));
      }
      else
         toks.add(new Token(word, false));
   }

   /** True if a field name followed by '=' or '(' starts at the current position. */
   private boolean startsField()
   {
      int p = d_pos;
      if (p >= d_buf.length() || !Character.isLetter(d_buf.charAt(p)))
         return false;
      while (p < d_buf.length() && isNameChar(d_buf.charAt(p)))
         ++p;
      while (p < d_buf.length() && Character.isWhitespace(d_buf.charAt(p)))
         ++p;
      return p < d_buf.length() && (d_buf.charAt(p) == '=' || d_buf.charAt(p) == '(');
   }

   /**
    * A quote ends a bare word so that n*'text' can be joined in readValues.
    */
   private static boolean isValueEnd(char c)
   {
      return Character.isWhitespace(c) || c == ',' || c == '/' || c == '&' || c == '\'' || c == '"';
   }

   private static boolean isNameChar(char c)
   {
      return Character.isLetterOrDigit(c) || c == '_';
   }

   private String readName()
   {
      int start = d_pos;
      while (d_pos < d_buf.length() && isNameChar(d_buf.charAt(d_pos)))
         ++d_pos;
      return d_buf.subSequence(start, d_pos).toString();
   }

   /** The rest of the line after a record's '/', trimmed; null when blank. */
   private String readComment()
   {
      int start = d_pos;
      while (d_pos < d_buf.length() && d_buf.charAt(d_pos) != '\n')
         ++d_pos;
      String c = d_buf.subSequence(start, d_pos).toString().trim();
      return c.isEmpty() ? null : c;
   }

   private void skipSpace(boolean newlines)
   {
      while (d_pos < d_buf.length())
      {
         char c = d_buf.charAt(d_pos);
         if (c == '\n')
         {
            if (!newlines)
               return;
            ++d_line;
         }
         else if (!Character.isWhitespace(c))
            return;
         ++d_pos;
      }
   }

   /**
    * Returns 0 at the end of the text, which matches none of the characters tested for.
    */
   private char peek()
   {
      return d_pos < d_buf.length() ? d_buf.charAt(d_pos) : 0;
   }

   private int indexOf(char c)
   {
      return indexOf(c, d_pos);
   }

   private int indexOf(char c, int from)
   {
      for (int i = from; i < d_buf.length(); ++i)
         if (d_buf.charAt(i) == c)
            return i;
      return -1;
   }

   private FDSParseException error(String msg, int line)
   {
      // The file name is prefixed when known; FDSParseException adds the line.
      return new FDSParseException(d_filename != null ? d_filename + ": " + msg : msg, line);
   }

   //============================================================================================
   // value helpers used by the record specs
   //============================================================================================

   /** Reads an FDS real; Fortran 'D' exponents are accepted. */
   public static double parseReal(String t)
   {
      // For example, "1.5D3" reads as 1500.0.
      return Double.parseDouble(t.replace('d', 'e').replace('D', 'E'));
   }

   public static Boolean parseLogical(String t, String name, int line) throws FDSParseException
   {
      // Only the first letter after an optional dot counts, in any case, so ".TRUE.", "t" and
      // "TRUE" are all true.
      String u = t.toUpperCase();
      if (u.startsWith("."))
         u = u.substring(1);
      if (u.startsWith("T"))
         return Boolean.TRUE;
      if (u.startsWith("F"))
         return Boolean.FALSE;
      throw new FDSParseException(String.format(Intl.intl("Invalid logical value for %s: %s"), name, t), line);
   }

   /**
    * The flat (FDS order) position of the first element given by an index such as "3", "2:3" or
    * "1:2,2".
    */
   public static int parseIndex(String index, int[] dims, String name, int line) throws FDSParseException
   {
      return parseIndex(index, dims, name, line, 1);
   }

   /** The flat index of an index text such as "2" or "1,3" of an array whose indices start at base. */
   public static int parseIndex(String index, int[] dims, String name, int line, int base) throws FDSParseException
   {
      // The first index varies fastest. With dims {3,4} and base 1, "2,3" gives (2-1)*1 + (3-1)*3
      // = 7. A range counts only its lower bound, so "1:2,2" gives 3. Positions past dims.length
      // get stride 1. A negative result is reported in the same way as bad number text.
      try
      {
         String[] parts = index.split(",");
         int flat = 0, stride = 1;
         for (int d = 0; d < parts.length; ++d)
         {
            String p = parts[d];
            int colon = p.indexOf(':');
            int first = Integer.parseInt(colon >= 0 ? p.substring(0, colon) : p);
            flat += (first - base) * stride;
            stride *= d < dims.length ? dims[d] : 1;
         }
         if (flat < 0)
            throw new NumberFormatException();
         return flat;
      }
      catch (NumberFormatException e)
      {
         throw new FDSParseException(String.format(Intl.intl("Invalid index for %s: (%s)"), name, index), line);
      }
   }

   /** The value text of tokens, for fields that no spec knows. */
   public static String joinTokens(List<Token> toks)
   {
      // Quoted values get their quotes back, using double quotes when the text holds a single
      // quote. Empty values leave an empty slot between commas, so the result is FDS text again.
      StringBuilder sb = new StringBuilder();
      for (Token t : toks)
      {
         if (sb.length() > 0)
            sb.append(',');
         if (t.text == null)
            continue;
         if (t.quoted)
            sb.append(t.text.indexOf('\'') >= 0 ? "\"" + t.text + "\"" : "'" + t.text + "'");
         else
            sb.append(t.text);
      }
      return sb.toString();
   }
}
