package eltabex.io.fds;

import java.io.PrintWriter;

/**
 * Writes a field's text as it is.
 */
public class DefaultFieldRenderer implements IFDSFieldRenderer
{
   public static final DefaultFieldRenderer INSTANCE = new DefaultFieldRenderer();

   @Override
   public void render(PrintWriter writer, String key, String renderString)
   {
      // The key is ignored, and nothing is added around the text, no quotes and no line break.
      writer.append(renderString);
   }
}
