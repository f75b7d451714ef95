package eltabex.legacy_2012_1.melvotra.gui;

import java.awt.Container;

/**
 * The 2012.1 name of {@link melvotra.gui.GridBagHelper}; the layout is the current one.
 */
public class GridBagHelper extends melvotra.gui.GridBagHelper
{
   public GridBagHelper(Container panel, boolean insetBorder, int colSpace, int rowSpace)
   {
      // All arguments go to the current helper unchanged; this class adds nothing.
      super(panel, insetBorder, colSpace, rowSpace);
   }
}
