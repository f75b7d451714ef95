package eltabex.io.fds;

import java.io.PrintWriter;

/**
 * Writes the text of one field of a record ("KEY=value").
 */
public interface IFDSFieldRenderer
{
   /**
    * key is the field name; renderString is the value text written after it.
    */
   public void render(PrintWriter writer, String key, String renderString);
}
