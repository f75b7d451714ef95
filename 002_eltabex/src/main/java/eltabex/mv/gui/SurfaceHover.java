/*
 * Fills and shows a hover window that describes a picked surface, a picked color, or both. Each
 * call to update rebuilds the content from scratch. It adds a bold title row, indents, then adds a
 * surface row drawn by the tree view's renderer and a color row with a formatted name and swatch.
 * It then packs and shows the window. When neither pick flag is set, update only hides the window.
 * mapColorNames builds a color-to-name map from a flat argument list of alternating pairs.
 */
package eltabex.mv.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.treeview.PyroTreeCellRenderer;

import melvotra.gui.ColorIcon;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HoverWindow;
import melvotra.gui.guiLabel;

//==================================================================================================
public class SurfaceHover extends HoverWindow
{
  private static final long serialVersionUID = 6893727412437978513L;

  private Map<Color, String>  d_colorNames;

  //------------------------------------------------------------------------------------------------
  // Construction
  //------------------------------------------------------------------------------------------------

  //------------------------------------------------------------------------------------------------
  public SurfaceHover(Component parent)
  { this(SwingUtilities.getWindowAncestor(parent), parent); }

  //------------------------------------------------------------------------------------------------
  public SurfaceHover(Window window, Component parent)
  { super(window, parent); }

  //------------------------------------------------------------------------------------------------
  private Map<Color, String> mapColorNames(Object... args)
  {
    // Arguments must alternate Color, String. An odd count fails this check only when assertions
    // are enabled; otherwise the final String read runs past the array.
    assert args.length % 2 == 0;

    Map<Color, String>  names = new HashMap<>();

    Color   color;
    String  name;

    // Each pass consumes one pair, so m advances by two. For example (RED, "Red", BLUE, "Blue")
    // gives two entries, and a repeated color keeps the name of its last pair.
    for(int m=0; m<args.length; )
    {
      color = (Color)args[m]; ++m;
      name = (String)args[m]; ++m;
      names.put(color, name);
    }

    return names;
  }

  //------------------------------------------------------------------------------------------------
  // Access
  //------------------------------------------------------------------------------------------------

  //------------------------------------------------------------------------------------------------
  public void update(String title, boolean pickSurf, Surface surf, boolean pickColor, Color color)
  {
    // With nothing to show, the window is hidden rather than shown empty, and the old contents are
    // left in place because removeAll is not reached.
    if (!pickSurf && !pickColor)
    { setVisible(false); return; }

    // The same window is reused across calls, so the previous rows must be cleared before new ones
    // are added.
    getContentPane().removeAll();

    GridBagHelper gb = new GridBagHelper(getContentPane());
    gb.d_rowSpace = 2;

    gb.addRow("<html><b>" + title + "</b></html>", 0);
    gb.indent();

    guiLabel  lbl;
    if (pickSurf)
    {
      lbl = new guiLabel();
      // The surface label is decorated by the tree view's renderer, so its text and icon match how
      // the surface appears in the tree.
      PyroTreeCellRenderer.decorateLabel(EltaBex.getApp().getMediator(), lbl, surf);
      gb.addRow(Intl.intl("Surface:"), lbl, 0);
    }

    if (pickColor)
    {
      String name = ColorUtil.format(color);
      guiLabel label = new guiLabel(name);
      // The name is formatted even for a null color, but the swatch icon is only added when a
      // color exists.
      if (color != null) label.setIcon(new ColorIcon(color, 16,16, 3));
      gb.addRow(Intl.intl("Color:"), label, 0);
    }

    gb.finalizeRows();

    // pack resizes the window to the rows just built before it is shown.
    pack();
    setVisible(true);
    repaint();
  }
}
//==================================================================================================
