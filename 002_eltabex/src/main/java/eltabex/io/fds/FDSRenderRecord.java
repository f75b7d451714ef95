package eltabex.io.fds;

/**
 * A record to be written to FDS input.
 */
public class FDSRenderRecord extends FDSRecord
{
   public FDSRenderRecord(FDSRecordSpec spec)
   {
      super(spec);
   }

   /** A render record with the type, fields, unknown fields and comment of a parsed record. */
   public static FDSRenderRecord fromParseRecord(FDSParseRecord rec)
   {
      FDSRenderRecord r = new FDSRenderRecord(rec.getSpec());
      // The new record was made with the parsed record's spec, so both records are of the same
      // type.
      r.copyFrom(rec);
      return r;
   }
}
