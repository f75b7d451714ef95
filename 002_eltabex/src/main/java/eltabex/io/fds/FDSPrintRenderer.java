package eltabex.io.fds;

import java.io.PrintWriter;

import eltabex.domain.IPyroObject;

/**
 * Writes each record as FDS text to a writer.
 */
public class FDSPrintRenderer implements IFDSRecordRenderer
{
   protected final PrintWriter d_writer;
   protected final FDSRenderProps d_props;
   /**
    * Starts as the default field renderer.
    */
   protected IFDSFieldRenderer d_fieldRenderer;

   public FDSPrintRenderer(PrintWriter writer, FDSRenderProps props)
   {
      d_writer = writer;
      d_props = props;
      d_fieldRenderer = DefaultFieldRenderer.INSTANCE;
   }

   @Override
   public void render(FDSRenderRecord rec, IPyroObject src)
   {
      // The source object is not used; every record is written.
      rec.renderRecord(d_writer, d_props, d_fieldRenderer);
   }

   @Override
   public FDSRenderProps props()
   {
      return d_props;
   }

   /** Writes text that is not a record (headers, blank lines). */
   public void print(String text)
   {
      d_writer.print(text);
      // Flushed like each record, so headers and records reach the target in the order they were
      // written.
      d_writer.flush();
   }
}
