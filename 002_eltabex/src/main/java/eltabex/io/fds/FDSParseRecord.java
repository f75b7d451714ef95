package eltabex.io.fds;

/**
 * A record read from FDS input, with the line it starts on. A parser may attach an action that
 * runs after every parser has processed its records.
 */
public class FDSParseRecord extends FDSRecord
{
   private final int d_line;
   /**
    * Set by a record parser; null when no action is attached.
    */
   private Runnable d_additionalRec;

   public FDSParseRecord(FDSRecordSpec spec, int line)
   {
      super(spec);
      d_line = line;
   }

   /** @return the line of the input the record starts on (1-based), or 0 when not read from text */
   public int getLine()
   {
      return d_line;
   }

   public Runnable getAdditionalRec()
   {
      return d_additionalRec;
   }

   /**
    * Replaces any action that was set before.
    */
   public void setAdditionalRecord(Runnable r)
   {
      d_additionalRec = r;
   }
}
