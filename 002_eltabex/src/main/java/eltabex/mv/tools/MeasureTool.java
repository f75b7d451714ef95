/*
 * Measures straight-line distances between points clicked in the 3D view. It shows the running
 * result in a hover window and draws green segments through the click history. Each new mouse
 * point refreshes the hover window. When a drag commits the second point, the tool offers to copy
 * that segment's length to the clipboard and finishes; otherwise the drawn path is rebuilt and the
 * surface repainted. The context menu can copy the total path length at any time. Clipboard text
 * is converted from the first to the second of the view's length units.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.gui.MenuBuilder;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.GridBagHelper;
import melvotra.gui.HoverWindow;
import melvotra.gui.ValueEditor;
import melvotra.gui.guiAction;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.units.UnitDouble;

/**
 * Tool which measures the distance between clicks.
 */
public class MeasureTool extends ADrawTool
{
  private MeasureWindow d_popupWindow;

  public MeasureTool(IToolController mv, DrawProps toolProps)
  {
    super(mv, toolProps, DrawProps.GeomSpace.S1D);
    setSnapInfo(SnapMode.ANY, null);
    // The click history accepts duplicate points, so repeated clicks on one spot give zero-length
    // segments; a zero distance skips the clipboard prompt in pointAdded.
    getClickHistory().setDuplicatesAllowed(true);
  }

  @Override
  protected boolean getSnapToWorkingPlane()
  {
    // Returning false keeps picked points from being constrained to the working plane, so snapped
    // points anywhere in the scene can be measured.
    return false;
  }

  /**
   * Creates the hover window lazily on first use, binding it to whatever component is attached at
   * that moment; activate, deactivate and pointAdded all reach it through here.
   */
  protected MeasureWindow getPopupWindow()
  {
    if (d_popupWindow == null)
      d_popupWindow = new MeasureWindow();
    return d_popupWindow;
  }

  @Override
  public Class<? extends IGeom> getGeomType()
  {
    return IGeom.class;
  }

  @Override
  protected void initValueEditor(ValueEditor editor)
  {
  }

  @Override
  public void activate()
  {
    super.activate();
    // The window is attached after base activation and detached before base deactivation, so its
    // lifetime nests inside the tool's.
    getPopupWindow().attach();
  }

  @Override
  public void deactivate()
  {
    getPopupWindow().detach();
    super.deactivate();
  }

  @Override
  public Point3d getAngledSnapBasis()
  {
    // Angle snapping is measured from the last committed click, so constrained directions run from
    // the previous measurement point.
    return getClickHistory().getLastCommitted();
  }

  @Override
  public void pointAdded(MouseHistory history, MouseHistory.Point p)
  {
    getPopupWindow().update(history);

    // Ending requires a committed, dragged point that makes exactly two committed points, so
    // press-drag-release measures one segment and stops, while separate clicks keep extending the
    // path.
    if (p.committed && p.dragged && history.committedSize() == 2)
    {
      double dist = getLastSegDist(getClickHistory().getCommittedPoints());
      // A zero distance (both points on the same spot) skips the prompt but still finishes.
      if (dist > 0)
      {
        int option = JOptionPane.showConfirmDialog(SwingUtilities
            .getWindowAncestor(getAttachedComponent()), Intl.intl("Would you like to copy the distance to the clipboard?"),
            Intl.intl("Copy to Clipboard?"), JOptionPane.YES_NO_OPTION);
        
        if (option==JOptionPane.YES_OPTION)
          copyToClipboard(dist);
      }
      finish();
    }
    else
    {
      updateDisplay();
      repaintSurface();
    }
  }

  /**
   * Rebuilds the preview from getAllPoints rather than only the committed points, as one 3-pixel
   * green edge per consecutive pair; with fewer than two points an empty group is sent.
   */
  protected void updateDisplay()
  {
    List<IGeom> geoms = new ArrayList<IGeom>();
    PropsBuilder props = new PropsBuilder();

    IPrimProps eprops = new IPrimProps.Edge(Color.GREEN, 3.0, IPrimProps.DEF_STIPPLE, 0);
    List<Point3d> points = getClickHistory().getAllPoints();
    for (int m = 0; m < points.size() - 1; m++)
    {
      Point3d p1 = points.get(m);
      Point3d p2 = points.get(m + 1);
      geoms.add(new LineSeg(p1, p2));
      // One props entry is added per segment, keeping the props aligned by index with the geometry
      // list.
      props.add(eprops);
    }

    fireUpdate(0, GeomNodeUtil.newNode(GeomUtil.group(geoms)), props.finalizeProps());
  }

  @Override
  protected void addContextMenuActions(MenuBuilder builder)
  {
    super.addContextMenuActions(builder);

    List<Point3d> points = getClickHistory().getAllPoints();

    double lastSeg = getLastSegDist(points);
    double tot = getTotalDist(points);
    if (tot > 0)
    {
      // The total exceeds the last segment only when an earlier segment has length; for points at
      // 0, 3 and 7 along a line, last is 4 and total is 7, giving the "total" label. Either way
      // the copied value is the total.
      String msg = tot>lastSeg?
          Intl.intl("Copy total distance to clipboard"):Intl.intl("Copy distance to clipboard");
      CopyAction action = new CopyAction(msg, tot);
      builder.add(action);
    }
    builder.addSeparator();
  }

  private void copyToClipboard(double dist)
  {
    try
    {
      // construct value+unit string
      Unit[] lengthUnits = getModelView().getLengthUnits();
      // Converts from lengthUnits[0] to lengthUnits[1] and labels the text with the second unit.
      // Any exception, including an unavailable clipboard, is printed and swallowed.
      double valu = UnitDouble.convert(dist, lengthUnits[0], lengthUnits[1]);
      String sval = Double.toString(valu) + " " + lengthUnits[1].toString();
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
          new StringSelection(sval), null);
    }
    catch (Exception e)
    {
      System.err.println("[23498f] Could not copy to clipboard");
      e.printStackTrace();
    }
  }

  public double getLastSegDist(List<Point3d> history)
  {
    // Fewer than two points yields 0; otherwise the result is the distance between the final two
    // entries.
    if (history.size() < 2)
      return 0;

    Point3d last = history.get(history.size() - 1);
    Point3d nextLast = history.get(history.size() - 2);
    return nextLast.distance(last);
  }

  public double getTotalDist(List<Point3d> history)
  {
    double totDist = 0;
    // The bound size()-1 is zero or negative for empty and one-point lists, so those return 0.
    for (int m = 0; m < history.size() - 1; m++)
    {
      Point3d p1 = history.get(m);
      Point3d p2 = history.get(m + 1);
      totDist += p1.distance(p2);
    }
    return totDist;
  }

  private class CopyAction extends guiAction
  {
    private static final long serialVersionUID = 6997068062523459877L;
    private final double d_dist;

    public CopyAction(String title, double dist)
    {
      super(title);
      d_dist = dist;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      copyToClipboard(d_dist);
      // Copying from the context menu also ends the measurement.
      finish();
    }
  }

  private class MeasureWindow extends HoverWindow
  {
    private static final long serialVersionUID = 5006700539880599966L;

    public MeasureWindow()
    {
      super(MeasureTool.this.getAttachedComponent());
    }

    /**
     * Rebuilds the content pane from scratch on every call and hides the window when there are no
     * points. Location is always shown. With exactly two points the distance is labelled
     * "Distance"; from three points on it becomes "Current Segment Distance" and a total row is
     * added.
     */
    public void update(MouseHistory mhistory)
    {
      List<Point3d> history = mhistory.getAllPoints();
      if (history.isEmpty())
      {
        setVisible(false);
        return;
      }
      
      getContentPane().removeAll();
      
      List<String> messages = new ArrayList<String>();

      Point3d lastLoc = history.get(history.size() - 1);
      messages.add(String.format(Intl.intl("<b>Location:</b> %s"), MeasureTool.this.toString(lastLoc)));

      if (history.size() > 1)
      {
        double dist = getLastSegDist(history);
        String msg = history.size() > 2 ?
            String.format(Intl.intl("<b>Current Segment Distance:</b> %s"), MeasureTool.this.toString(dist)) : String
                .format(Intl.intl("<b>Distance:</b> %s"), MeasureTool.this.toString(dist));
                messages.add(msg);
      }
      if (history.size() > 2)
      {
        double totDist = getTotalDist(history);
        String msg = String.format(Intl.intl("<b>Total Distance:</b> %s"), MeasureTool.this.toString(totDist));
        messages.add(msg);
      }

      GridBagHelper gb = new GridBagHelper(getContentPane());
      gb.d_rowSpace = 1;
      for (String msg : messages)
      {
        // Wrapping each row in html tags lets Swing render the bold labels.
        msg = "<html>" + msg + "</html>";
        gb.addRow(msg, 0);
      }
      gb.finalizeRows();

      // pack resizes the window to the new rows before it is shown.
      pack();
      setVisible(true);
      repaint();
    }
  }
}
