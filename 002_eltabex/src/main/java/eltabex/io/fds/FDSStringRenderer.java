package eltabex.io.fds;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Collects the FDS text of the rendered records in a string.
 */
public class FDSStringRenderer extends FDSPrintRenderer
{
   private final StringWriter d_out;

   public FDSStringRenderer(FDSRenderProps props)
   {
      this("", props);
   }

   /**
    * @param initial text the result starts with; a line break is added after it when missing
    */
   public FDSStringRenderer(String initial, FDSRenderProps props)
   {
      this(new StringWriter(), initial, props);
   }

   private FDSStringRenderer(StringWriter out, String initial, FDSRenderProps props)
   {
      // The PrintWriter writes into out. Everything the renderer prints ends up in d_out.
      super(new PrintWriter(out), props);
      d_out = out;
      if (initial != null && !initial.isEmpty())
      {
         // Written straight into the StringWriter before any record text, so it always comes
         // first.
         out.write(initial);
         if (!initial.endsWith("\n"))
            out.write("\n");
      }
   }

   @Override
   public String toString()
   {
      // Flushes the writer first so that everything printed so far is in the returned text. The
      // method can be called again after more records are rendered.
      d_writer.flush();
      return d_out.toString();
   }
}
