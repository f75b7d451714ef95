package eltabex.io.fds;

/**
 * Thrown when FDS input text cannot be read. Carries the line of the input where the problem was
 * found, or 0 when the line is not known.
 */
public class FDSParseException extends Exception
{
   private static final long serialVersionUID = 4122937514302581204L;

   private final int d_line;

   public FDSParseException(String message)
   {
      this(message, 0);
   }

   public FDSParseException(String message, int line)
   {
      // The line is prefixed to the message only when it is known (above 0). getLine keeps the
      // line separately.
      super(line > 0 ? String.format(eltabex.Intl.intl("Line %d: %s"), line, message) : message);
      d_line = line;
   }

   /** @return the input line of the error, or 0 when not known */
   public int getLine()
   {
      return d_line;
   }
}
