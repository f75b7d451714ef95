package eltabex.io.fds;

/**
 * Thrown by a record parser when a record's contents cannot be turned into a model object.
 */
public class FDSRecordFormatException extends FDSParseException
{
   private static final long serialVersionUID = -3027466135839185017L;

   public FDSRecordFormatException(FDSParseRecord rec, String message)
   {
      // The message becomes "TYPE: message", and FDSParseException then adds the line prefix.
      super(String.format("%s: %s", rec.getType(), message), rec.getLine());
   }
}
