package eltabex.legacy_2006_2.domain;

import java.util.Collection;

import eltabex.legacy_2006_2.io.FDSInputRecord;

/** An object of the EltaBex 2006.2 model written to the FDS input file. */
@Deprecated
public interface IFDSRenderable
{
   /**
    * The type of the FDS records this object writes.
    */
   String getFDSType();

   /** Adds the object's records to recs. */
   void getInputRecords(Collection<FDSInputRecord> recs);
}
