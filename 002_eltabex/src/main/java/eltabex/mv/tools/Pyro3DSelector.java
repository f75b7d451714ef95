/*
 * Connects 3D view picking to MouseSelectionLogic. Single-point and rectangle picks are filtered
 * to IPyroObject hits, widened to grid snappers while the G key is held. Any ModelGridSnapper
 * found is replaced by its grid before the results go on, together with the mouse event and
 * pressed keys.
 */
package eltabex.mv.tools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.function.Function;

import javax.vecmath.Point2d;

import eltabex.domain.IPyroObject;
import eltabex.gui.MouseSelectionLogic;
import eltabex.mv.snappers.ModelGridSnapper;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.ISelectionLogic;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.theUtil;

public class Pyro3DSelector implements ISelectionLogic
{
  private final MouseSelectionLogic d_selLogic;

  public Pyro3DSelector(MouseSelectionLogic selLogic)
  {
    d_selLogic = selLogic;
  }

  public IIsectFilter getSelectionFilter(CursorTool tool)
  {
    // Holding G adds ModelGridSnapper to the filter, so grids can be picked through their
    // snappers.
    if (gridSelEnabled(tool))
      return (new DefaultFilter(IPyroObject.class, ModelGridSnapper.class));
    else
      return (new DefaultFilter(IPyroObject.class));
  }

  private boolean gridSelEnabled(CursorTool tool)
  {
    return (tool.isKeyPressed(KeyEvent.VK_G));
  }

  @Override
  public void selectSingle(CursorTool tool, MouseEvent e, Point2d viewPoint,
      GeomPicker picker)
  {
    // The single-point search returns intersection records, so they are unwrapped to their objects
    // before grid mapping; the rectangle path below gets objects directly and only needs the grid
    // mapping.
    Collection<IsectInfo> isects = ISelectionLogic.find(tool, picker, viewPoint,
        getSelectionFilter(tool));

    d_selLogic.handleSelectionSingle(e, tool.getPressedKeys(),
        transformGrids(transformIsects(isects)));
  }

  @Override
  public void selectMultiple(CursorTool tool, MouseEvent e, Point2d point1,
      Point2d point2, GeomPicker picker)
  {
    Collection<Object> objects = ISelectionLogic.find(tool, picker, point1,
        point2, getSelectionFilter(tool));

    d_selLogic.handleSelectionMultiple(e, tool.getPressedKeys(),
        transformGrids(objects));
  }

  /**
   * Changes any snappers to grids (selection deals with grids).
   */
  private static Collection<Object> transformGrids(Collection<Object> objs)
  {
    Function<Object, Object> transformer = new Function<Object, Object>()
    {
      @Override
      public Object apply(Object obj)
      {
        // Objects that are not snappers pass through unchanged.
        return obj instanceof ModelGridSnapper ? ((ModelGridSnapper) obj)
            .getGrid() : obj;
      }
    };

    return (theUtil.map(objs, transformer));
  }

  /**
   * Extracts the matched objects from IsectInfos encountered in search.
   */
  private static Collection<Object> transformIsects(
      Collection<IsectInfo> isects)
  {
    return (theUtil.map(isects, new Function<IsectInfo, Object>()
    {
      @Override
      public Object apply(IsectInfo obj)
      {
        return obj.obj;
      }
    }));
  }
}
