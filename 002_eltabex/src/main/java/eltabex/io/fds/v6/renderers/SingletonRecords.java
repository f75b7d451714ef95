package eltabex.io.fds.v6.renderers;

import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.v6.FDS6Const;

/**
 * The records of which an FDS file holds at most one (HEAD, TIME, MISC, ...). Renderers fill in
 * their fields; the records are written together, each only if it has fields.
 */
public class SingletonRecords
{
   /**
    * One instance holds one set of records, which renderers fill in through fillSingletonRecords.
    */
   public final FDSRenderRecord headRec = FDS6Const.newRenderRecord("HEAD");
   public final FDSRenderRecord timeRec = FDS6Const.newRenderRecord("TIME");
   public final FDSRenderRecord miscRec = FDS6Const.newRenderRecord("MISC");
   public final FDSRenderRecord windRec = FDS6Const.newRenderRecord("WIND");
   public final FDSRenderRecord combRec = FDS6Const.newRenderRecord("COMB");
   public final FDSRenderRecord radiRec = FDS6Const.newRenderRecord("RADI");
   public final FDSRenderRecord presRec = FDS6Const.newRenderRecord("PRES");
   public final FDSRenderRecord dumpRec = FDS6Const.newRenderRecord("DUMP");

   /** @return the records in the order they are written */
   public FDSRenderRecord[] getRecords()
   {
      // A record added as a field must also be listed here, or it is never written.
      return new FDSRenderRecord[] { headRec, timeRec, miscRec, windRec, combRec, radiRec, presRec, dumpRec };
   }
}
