package eltabex.io.fds;

import eltabex.domain.IPyroObject;

/**
 * Receives the records rendered from model objects.
 */
public interface IFDSRecordRenderer
{
   /**
    * @param src the object the record was made from, or null
    */
   public void render(FDSRenderRecord rec, IPyroObject src);

   /**
    * The settings the received records are to be written with.
    */
   public FDSRenderProps props();
}
