package eltabex.io.fds;

import melvotra.util.Warning;

/**
 * A problem found while reading FDS input that did not stop the read: the message, the action
 * taken, and the record and line where it was found.
 */
public class FDSParseWarning extends Warning
{
   private static final long serialVersionUID = -8518170683419617066L;

   /** Info type key for getWarningInfo that returns the input line. */
   public static final int WARNINGINFO_LINE = 2;

   /** Info type key for getWarningInfo that returns the record type. */
   public static final int WARNINGINFO_RECORD = 3;

   private final int d_line;
   private final String d_recType;

   public FDSParseWarning(FDSParseRecord rec, String message, String action)
   {
      this(rec != null ? rec.getLine() : 0, rec != null ? rec.getType() : "", message, action);
   }

   public FDSParseWarning(int line, String recType, String message, String action)
   {
      super(message, action);
      d_line = line;
      d_recType = recType;
   }

   public int getLine()
   {
      return d_line;
   }

   @Override
   public Comparable<?> getWarningInfo(int type)
   {
      // The line is returned boxed as an Integer. Any other info type is answered by Warning.
      if (type == WARNINGINFO_LINE)
         return d_line;
      if (type == WARNINGINFO_RECORD)
         return d_recType;
      return super.getWarningInfo(type);
   }
}
