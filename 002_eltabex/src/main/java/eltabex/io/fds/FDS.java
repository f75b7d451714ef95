package eltabex.io.fds;

import eltabex.PyroMod;
import eltabex.io.fds.v6.parsers.FDS6Parser;
import eltabex.io.fds.v6.renderers.FDS6Renderer;

/**
 * Makes the FDS input parser and renderer for an FDS version.
 */
public class FDS
{
   /**
    * @param version FDS major version; only 6 is supported
    */
   public static FDSParser newParser(int version)
   {
      // Any version but 6 throws.
      if (version != 6)
         throw new IllegalArgumentException(String.format(eltabex.Intl.intl("FDS version %d is not supported."), version));
      return new FDS6Parser();
   }

   /** A renderer writing FDS 6 input. */
   public static FDSRenderer newRenderer(PyroMod model, FDSRenderProps props, FDSRenderer.RENDER_ORIGIN origin)
   {
      // There is no version argument. The renderer is always FDS 6.
      return new FDS6Renderer(model, props, origin);
   }
}
