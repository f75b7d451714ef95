package eltabex.io.fds;

import java.util.Set;

import eltabex.domain.IPyroObject;

import melvotra.util.LinkedIdentityHashSet;

/** Parse information returned from {@link FDSParser}.
 *
 */
public class FDSParseResult
{
   /**
    * New EltaBex Objects.
    */
   public final Set<IPyroObject> extractedObjs;

   /**
    * Records whose unsupported fields are kept with the extracted object.
    */
   public final Set<FDSParseRecord> extractedUnsupportedRecs;

   /**
    * Records which were not parsed into objects.
    */
   public final Set<FDSParseRecord> unparsedRecords;

   /** The {@link FDSWarningReport} object which holds the warnings generated while parsing.
    *
    */
   public final FDSWarningReport warningReport;

   /** Creates a new {@link FDSParseResult} object.
    *
    */
   public FDSParseResult()
   {
      // Identity-based sets, so two records or objects that compare equal are still kept apart;
      // the linked variant keeps insertion order for later iteration.
      extractedObjs = new LinkedIdentityHashSet<>();
      extractedUnsupportedRecs = new LinkedIdentityHashSet<>();
      unparsedRecords = new LinkedIdentityHashSet<>();
      warningReport = new FDSWarningReport();
   }

}
