package melvotra.scene3d.navtools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import melvotra.animate.IAnimSession;
import melvotra.animate.IAnimator;
import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomUtil;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiUtil;
import melvotra.gui.tool.IDeviceManager;
import melvotra.gui.tool.IToolListener;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolAdapter;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.INativelyMirrored;
import melvotra.io.nativexfer.NativelyMirroredHelper;
import melvotra.scene3d.SceneColors;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.picking.CompositeIsectFilter;
import melvotra.scene3d.picking.ConstraintUtil;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.units.UnitDouble;
import melvotra.util.FilteredCollection;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;
import melvotra.util.theUtil;

/**
 * Base class for mouse-tools.
 */
public class CursorTool extends ToolAdapter implements Tool, IRenderable, INativelyMirrored, IAnimator {
  public static final int TOLMODE_X_OR_Y = 0; // screen drag should be above
  // tolerance in one of x or y
  public static final int TOLMODE_X_AND_Y = 1; // ...in both x and y
  public static final double PIXEL_TOL = 2; // default drag tolerance
  public static final double SNAP_PIXEL_TOL = 10; // default pixel tolerance to
  // find snap points
  private static final int CURSOR_SIZE = 4; // visible size of custom cursors
  // should fit in
  private static final Cursor INVIS_CURSOR = guiUtil.createTeciCursor("Blank", "blank16.gif", 0, 0); // invisible cursor

  private IToolFunction d_toolFunc;
  private Pair<SnapMode, IIsectFilter> d_snapInfo; // for getSnapInfo()
  private ISnapConstraint d_setConstraint; // for getSnapConstraint()
  private Pair<Future<SnapResult>, PointSnapper> d_snapTask;
  private SnapInfo d_p0;
  private SnapInfo d_p1;
  private ISnapConstraint d_lockedConstraint;

  private boolean d_mouseIn;
  public static final int CANCEL_KEY = KeyEvent.VK_ESCAPE;
  public static final int FINISH_KEY = KeyEvent.VK_ENTER;
  public static final int DISABLE_SNAP_KEY = KeyEvent.VK_ALT;
  public static final int MODIFIER_KEY = KeyEvent.VK_CONTROL;
  public static final int CONSTRAIN_KEY = KeyEvent.VK_SHIFT;

  protected boolean showDragGuides() {
    return (d_toolFunc != null ? d_toolFunc.showDragGuides(this) : false);
  }

  protected boolean enableZoomAboutPoint() {
    return (d_toolFunc != null ? d_toolFunc.enableZoomAboutPoint(this) : true);
  }

  private boolean d_active = false; // is this tool active?
  private boolean d_cancelOnRightClick = true; // should we cancel if right
  // mouse clicked?
  private Set<Integer> d_pressedKeys = new HashSet<Integer>(4); // key codes
  // of the pressed
  // keys
  private Set<Integer> d_pressedBtns = new HashSet<Integer>(3); // indices
  // of the pressed
  // buttons
  private final IToolController d_controller;
  private final List<IToolListener> d_toolListeners = new ArrayList<IToolListener>();
  private View d_view; // view to work with.
  private Cursor d_toolCursor;
  private boolean d_pointerVisible = true;
  private boolean d_guidesVisible = true;
  private static NumberFormat d_numFormat = NumberFormat.getNumberInstance();
  private final AltDisabler d_altDisabler = new AltDisabler();
  private boolean d_consumeEvents;
  private final GenericActor d_snapDisplay3d;
  private final List<GenericActor> d_constraintDisplays;
  // helper object for dealing with native mirroring.
  private NativelyMirroredHelper d_nativeHelper = new NativelyMirroredHelper(this);
  private final char d_separator;

  public CursorTool(IToolController mv) {
    this(mv, null);
  }

  public CursorTool(IToolController mv, IToolFunction toolFunc) {
    this(mv, toolFunc, false);
  }

  /**
   * @param delayInit
   *          if true, init() is not called during construction.
   */
  public CursorTool(IToolController mv, IToolFunction toolFunc, boolean delayInit) {
    d_nativeHelper.createPeer();

    d_controller = mv;
    d_toolFunc = toolFunc;
    d_snapDisplay3d = new GenericActor();
    d_constraintDisplays = new ArrayList<GenericActor>();
    d_snapInfo = null;
    d_p0 = d_p1 = new SnapInfo();
    d_consumeEvents = false; // don't consume key events by default.
    d_toolCursor = null; // default to system cursor

    // get list separator in use at this locale...
    DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
    DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
    char localeSep = symbols.getDecimalSeparator();
    // The locale's decimal separator is avoided between coordinates. When the decimal mark is ',',
    // points are joined with ';' instead.
    d_separator = localeSep != ',' ? ',' : ';';

    updateMouseProps();

    // clear the status message...
    updateStatusMessage(" ");

    if (!delayInit)
      init();
  }

  protected void init() {
    nativeConstructed(CursorTool.class);
  }

  public boolean update(IAnimSession session) {
    if (getFunction() != null) {
      return getFunction().animate(this, session);
    } else {
      return true;
    }
  }

  public void beginAnimation() {
    IAnimSession session = d_controller.getAnimSession();
    if (session != null) {
      session.addAnimator(this);
      session.wakeUp();
    }
  }

  public void endAnimation() {
    IAnimSession session = d_controller.getAnimSession();
    if (session != null)
      session.removeAnimator(this);
  }

  public void dispose() {
    // nothing to do
  }

  public void addToolListener(IToolListener listener) {
    d_toolListeners.add(listener);
  }

  public void removeToolListener(IToolListener listener) {
    d_toolListeners.remove(listener);
  }

  private void notifyFinished(boolean cancelled) {
    // Listeners are called on a copy, so a listener may remove itself from inside toolEnded.
    List<IToolListener> toNotify = new ArrayList<IToolListener>(d_toolListeners);
    for (IToolListener listener : toNotify) {
      listener.toolEnded(this, cancelled);
    }
  }

  public IToolFunction getFunction() {
    return d_toolFunc;
  }

  /**
   * Set true if you want this tool to consume keyboard events.
   */
  public void setConsumeEvents(boolean consume) {
    d_consumeEvents = consume;
  }

  /**
   * Called to update the tool cursor from getCursor().
   */
  public void updateMouseProps() {
    // use the mouse cursor that should be used by the active tool. If not
    // set, and this tool doesn't want to show the pointer,
    // show an "invisible" cursor. Otherwise, use the desired cursor.
    Cursor desiredCursor = getCursor();
    if (desiredCursor == INVIS_CURSOR)
      desiredCursor = null;
    if (desiredCursor == null && !d_pointerVisible) {
      setToolCursor(INVIS_CURSOR);
    } else {
      setToolCursor(desiredCursor);
    }
  }

  /**
   * Returns the cursor that this tool should use: the tool function's cursor,
   * or the current tool cursor if there is no tool function. May return null.
   */
  protected Cursor getCursor() {
    return d_toolFunc != null ? d_toolFunc.getCursor(this) : d_toolCursor;
  }

  /**
   * Returns true if we should repaint the 3D canvas if a mouse moved event just
   * occured
   */
  protected boolean repaintDuringMove(MouseEvent evt) {
    return isDrawable();
  }

  /**
   * Returns true if we should repaint the 3D canvas if a mouse dragged event
   * just occured
   */
  protected boolean repaintDuringDrag(MouseEvent evt) {
    return isDrawable();
  }

  /**
   * If visible is true, we will use current mouse cursor. Otherwise, hide the
   * cursor.
   */
  public void setPointerVisible(boolean visible) {
    d_pointerVisible = visible;
    updateMouseProps();
  }

  public boolean isPointerVisible() {
    return d_pointerVisible;
  }

  /**
   * If visible is true, draw guide lines.
   */
  public void setGuidesVisible(boolean visible) {
    d_guidesVisible = visible;
    markNativeDirty();
  }

  public boolean areGuidesVisible() {
    return d_guidesVisible;
  }

  /**
   * Each tool gets a view to work with.
   */
  public void setView(View view) {
    d_view = view;
  }

  public View getView() {
    return d_view;
  }

  public Component getAttachedComponent() {
    return d_controller.getRenderComp();
  }

  public ColorMgr getColors() {
    return d_controller.getColors();
  }

  /**
   * Set the mouse pointer to use for this tool. Set to null to use system
   * cursor.
   */
  protected void setToolCursor(Cursor toolCursor) {
    d_toolCursor = toolCursor;
  }

  protected Cursor getToolCursor() {
    return d_toolCursor;
  }

  public void setCancelOnRightClick(boolean cancel) {
    d_cancelOnRightClick = cancel;
  }

  public boolean getCancelOnRightClick() {
    return d_cancelOnRightClick;
  }

  public static class Ray {
    public final Point3d begin;
    public final Vector3d dir;

    // build a "default" ray.
    public Ray() {
      begin = new Point3d();
      dir = new Vector3d();
    }

    public Ray(Point3d begin, Vector3d dir) {
      this.begin = begin;
      this.dir = dir;
    }
  }

  /**
   * Returns true if the specified point in world coord is visible from the
   * camera
   */
  protected boolean isPointVisible(Point3d p) {
    if (getAttachedComponent() instanceof RenderComponent) {
      RenderComponent rc = (RenderComponent) getAttachedComponent();
      Point3d screenLoc = getView().worldToScreen(p);
      float z_existing = rc.getZValue((int) screenLoc.x, (int) screenLoc.y);
      // A point counts as visible when its depth is within 1e-4 of the stored depth value or
      // nearer. Without a RenderComponent, every point is visible.
      return Math.abs(screenLoc.z - z_existing) < .0001 || screenLoc.z < z_existing;
    } else {
      return true;
    }
  }

  /**
   * Returns a "pick ray" to use when mouse moving to the specified point.
   */
  protected void getPickRay(Point3d worldPickPoint, Point3d p, Vector3d dir) {
    Camera cam = getView().getCamera();
    p.set(getView().worldToScreen(worldPickPoint));
    // Setting screen z to 0 moves the ray start onto the near end of the view. The direction is
    // then taken from the camera toward the world point.
    p.z = 0;
    p.set(getView().screenToWorld(p));
    dir.set(cam.getViewVector(worldPickPoint));
    dir.normalize();
  }

  public Ray getPickRay(Point3d worldPickPoint) {
    Ray ray = new Ray();
    getPickRay(worldPickPoint, ray.begin, ray.dir);
    return ray;
  }

  public Ray getPickRay() {
    return getPickRay(getP1().referenceSnap);
  }

  /**
   * Converts a length (in the user's preffered units) to a string
   */
  public String toString(double val) {
    Unit[] lengthUnits = d_controller.getLengthUnits();
    // lengthUnits[0] is the unit the value is stored in, and lengthUnits[1] is the display unit
    // the text is converted to and labelled with.
    double valu = UnitDouble.convert(val, lengthUnits[0], lengthUnits[1]);
    return d_numFormat.format(valu) + " " + lengthUnits[1];
  }

  /**
   * Converts a point (in the user's preffered units) to a sting
   */
  public String toString(Point3d p) {
    // use parentheses and the locale's list separator to delimit...
    return pointToString(p, "(", d_separator + " ", ")");
  }

  /**
   * Converts a point (in the user's preffered units) to a string, using the
   * specified seperator (typically ",")
   */
  public String pointToString(Point3d p, String openBracket, String seperator, String closeBracket) {
    // defensive stuff...
    assert (d_controller != null);
    assert (p != null);
    if (d_controller == null || p == null)
      return "";
    Unit[] lengthUnits = d_controller.getLengthUnits();
    Unit lengthUnit = lengthUnits[1];
    double x = UnitDouble.convert(p.x, lengthUnits[0], lengthUnit), y = UnitDouble.convert(p.y, lengthUnits[0],
        lengthUnit), z = UnitDouble.convert(p.z, lengthUnits[0], lengthUnit);
    return openBracket + format(x) + seperator + format(y) + seperator + format(z) + closeBracket + " " + lengthUnit;
  }

  /**
   * Format a double (in internal units) so it can be displayed to the user.
   */
  public String format(double val) {
    return d_numFormat.format(val);
  }

  /**
   * Returns the indices of the pressed buttons. This may be faster/easier than
   * isDragging
   */
  public Set<Integer> getPressedButtons() {
    return d_pressedBtns;
  }

  protected static boolean testBit(int mask, int bit) {
    return (mask & bit) == bit;
  }

  /**
   * Given a masked of modifiers, update pressed keys and buttons.
   */
  protected void updatePressedModifiers(InputEvent e) {
    int mask = e.getModifiersEx();

    // extract mouse state..
    int mouseButtons[][] = {{InputEvent.BUTTON1_DOWN_MASK, 1}, {InputEvent.BUTTON2_DOWN_MASK, 2},
        {InputEvent.BUTTON3_DOWN_MASK, 3},};

    // learn which mouse buttons are down...
    for (int[] button : mouseButtons) {
      // Each button is set from the modifier mask every time, so a release missed outside the
      // component is corrected by the next event.
      if (testBit(mask, button[0])) {
        d_pressedBtns.add(button[1]);
      } else {
        d_pressedBtns.remove(button[1]);
      }
    }

    // extract key state..
    int[][] keys = {
        {InputEvent.SHIFT_DOWN_MASK, CONSTRAIN_KEY},
        {InputEvent.CTRL_DOWN_MASK, MODIFIER_KEY},
        {InputEvent.ALT_DOWN_MASK, DISABLE_SNAP_KEY},
        {InputEvent.META_DOWN_MASK, KeyEvent.VK_META}};

    // what keys are pressed?
    for (int[] key : keys) {
      if (testBit(mask, key[0])) {
        d_pressedKeys.add(key[1]);
      } else {
        d_pressedKeys.remove(key[1]);
      }
    }
  }

  /**
   * Any in-flight snap is cancelled first. The current p1 then also becomes p0, so the drag
   * measures from the press location.
   */
  public final void mousePressed(MouseEvent e) {
    cancelSnapTask();
    pauseRepaint();

    // learn which mouse buttons are down, and which keys are pressed
    updatePressedModifiers(e);
    setSnap(new SnapInfo(System.currentTimeMillis(), d_p1.referenceSnapSc, d_p1.referenceSnap, d_p1.snaps,
        d_p1.constrained), true);
    if (d_toolFunc != null)
      d_toolFunc.mousePressed(this, e);
    resumeRepaint();
  }

  /**
   * Is this tool "active".
   */
  public boolean isActive() {
    return d_active;
  }

  /**
   * If mouse is in the attached component, get its location relative to the
   * component. Otherwise, return null.
   */
  protected Point getComponentMousePos(MouseEvent e) {
    // getLocationOnScreen requires the component to be showing.
    if (!getAttachedComponent().isShowing())
      return null;

    Point compCoords = getAttachedComponent().getLocationOnScreen();
    Dimension compSize = getAttachedComponent().getSize();

    // Get mouse location... if null use current pointer info.
    Point mloc = null;
    if (e != null)
      mloc = e.getPoint();
    else {
      // With no event, the screen pointer position is converted to component coordinates using the
      // component's screen location.
      mloc = MouseInfo.getPointerInfo().getLocation();
      mloc = new Point(mloc.x - compCoords.x, mloc.y - compCoords.y);
    }

    // if mouse not in the component, return..
    if (mloc.x < 0 || mloc.y < 0 || mloc.x >= compSize.width || mloc.y >= compSize.height)
      return null;
    else
      return mloc;
  }

  public IDeviceManager getDevices() {
    return d_controller.getDevices();
  }

  public void activate() {
    pauseRepaint();

    // set the pointer properties.
    showToolCursor();

    // synthesize enter/move events if the mouse is already over the component
    checkMouseIn();

    // if tool listens to us, notify it
    d_active = true;
    if (d_toolFunc != null)
      d_toolFunc.activate(this);

    d_altDisabler.activate();
    resumeRepaint(); // unpause

    // request keyboard focus asynchronously.
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        getAttachedComponent().requestFocusInWindow();

      }
    });
  }

  /**
   * Sends synthetic mouseEntered/mouseMoved events if the mouse is currently
   * over the attached component.
   */
  protected boolean checkMouseIn() {
    // Get mouse location.. If null, the mouse isn't over the component.
    Point mousePos = getComponentMousePos(null);
    if (mousePos != null) {
      MouseEvent evt = new MouseEvent(getAttachedComponent(), 0, 0, 0, mousePos.x, mousePos.y, 0,
          false);
      mouseEntered(evt);
      mouseMoved(evt);
      return true;
    } else {
      return false;
    }
  }

  public void deactivate() {
    pauseRepaint();
    d_altDisabler.deactivate();
    restoreSystemCursor();

    // Deactivating may have occurred because user clicked on a dialog or
    // other thing... Update our mouse pos just in case.
    Point mousePos = getAttachedComponent().getMousePosition();
    if (mousePos != null) {
      MouseEvent evt = new MouseEvent(getAttachedComponent(), 0, 0, 0, mousePos.x, mousePos.y, 0,
          false);
      mouseExited(evt);
    }

    // The tool function is told about the exit before the tool is marked inactive, and reset()
    // runs after, clearing its snaps.
    d_active = false;
    // if tool listens to us, notify it
    if (d_toolFunc != null)
      d_toolFunc.deactivate(this);

    reset();
    resumeRepaint(); // unpause
  }

  /**
   * Cancels the tool function, if any, and notifies listeners that the tool
   * ended as cancelled.
   */
  public void cancel() {
    if (d_toolFunc != null) {
      d_toolFunc.cancel(this);
    }

    notifyFinished(true);
  }

  /**
   * Notifies listeners that the tool ended without being cancelled.
   */
  public void finish() {
    notifyFinished(false);
  }

  /**
   * Pause any repainting...
   */
  public void pauseRepaint() {
    d_view.getSurface().pauseRender();
  }

  /**
   * Unpause any paused repainting...
   */
  public void resumeRepaint() {
    d_view.getSurface().resumeRender();
  }

  /**
   * Unpause and possibly repaint...
   */
  public void resumeRepaint(boolean repaint) {
    d_view.getSurface().resumeRender(repaint);
  }

  /**
   * Causes an immediate repaint of the surface
   */
  public void repaintSurface() {
    if (d_view != null) {
      getView().getSurface().render();
    }
  }

  /**
   * "Reset" the tool to an empty state.
   * 
   * A tool should reset() itself after mouseRelease() when it is done with it's
   * task. reset() is also called when the tool is deactivated.
   */
  public void reset() {
    cancelSnapTask();
    // Both points are replaced by one SnapInfo that keeps the last timestamp and position but has
    // no isects and no constraint history, so nothing stays shown as snapped.
    d_p0 = d_p1 = new SnapInfo(d_p1.timestamp, d_p1.referenceSnapSc, d_p1.referenceSnap, Collections.<IsectInfo>emptyList());
    updateDisplay3d(d_p1);
    d_lockedConstraint = null;
  }

  public final void mouseReleased(MouseEvent e) {
    cancelSnapTask();
    pauseRepaint();
    updateStatusMessage();
    updatePressedModifiers(e);
    if (isDrawable())
      repaintSurface();
    if (d_toolFunc != null)
      d_toolFunc.mouseReleased(this, e);

    // right-click cancels the tool (unless still pressing
    // another button!)
    if (e.getButton() == MouseEvent.BUTTON3 && getCancelOnRightClick() && !isDragging()) {
      cancel();
    }

    markNativeDirty();
    resumeRepaint();
  }

  public final void mouseClicked(MouseEvent e) {
  }

  public final void mouseDragged(final MouseEvent e) {
    // always make sure we're in the component.
    d_mouseIn = true;
    updateMovement(e, new Runnable() {
      public void run() {
        if (d_toolFunc != null)
          d_toolFunc.mouseDragged(CursorTool.this, e);
      }
    });
  }

  // Locks the first constraint while the constrain key is held.
  protected void updateLockedConstraint() {

    if (d_pressedKeys.contains(CONSTRAIN_KEY)) {
      // anchor down the constraint (to keep things stable)
      if (d_lockedConstraint == null) {
        d_lockedConstraint = getFirstConstraint(d_p1);
      }
    } else {
      d_lockedConstraint = null;
    }
  }

  /**
   * @returns true if the location of d_p0 and d_p1 are sufficiently far apart.
   */
  protected boolean wasDragged(int tolMode) {
    return aboveTolerance(tolMode);
  }

  public final void mouseMoved(final MouseEvent e) {

    // always make sure we're in the component.
    d_mouseIn = true;
    updateMovement(e, new Runnable() {
      public void run() {
        if (d_toolFunc != null)
          d_toolFunc.mouseMoved(CursorTool.this, e);
      }
    });
  }

  public final void mouseWheelMoved(MouseWheelEvent e) {
    updatePressedModifiers(e);
    if (d_toolFunc != null)
      d_toolFunc.mouseWheelMoved(this, e);
  }

  protected void cancelSnapTask() {
    if (d_snapTask != null) {
      d_snapTask.v2.cancel();
      d_snapTask = null;
    }
  }

  /**
   * The snap is computed right away on the calling thread. Any pending background snap is
   * cancelled first so it cannot overwrite this newer result.
   */
  private void updateMovement(MouseEvent e, final Runnable moveFunc) {
    pauseRepaint();
    updateLockedConstraint();
    cancelSnapTask();

    Point2d viewPoint = getView().windowScreenToViewScreen(e.getPoint());
    PointSnapper task = new PointSnapper(this, viewPoint);
    try {
      SnapResult result = task.call();
      // Accepting immediate results...
      setSnap(snapConstraint(viewPoint, result), false);
      moveFunc.run(); // do the actual 'mouse move', drag, pressed, or whatever
      // operation
    } catch (Exception exc) {
      exc.printStackTrace();
    } catch (OutOfMemoryError ex) {
      ex.printStackTrace();
    }

    resumeRepaint();
  }

  private Runnable getCompleteTask(final Point2d viewPoint, final Future<SnapResult> snapTask, final Runnable moveTask) {
    // wire up...
    Runnable completeFunc = new Runnable() {
      public void run() {

        // we are now in worker thread, which needs to
        // A) get the result
        // B) update the GUI safely back on the event thread!
        final SnapResult result;
        try {
          result = snapTask.get(); // wait for completion here.
        } catch (ExecutionException e) {
          // A cancelled task is expected and is not logged. Either way, no result is applied.
          if (!(e.getCause() instanceof CancellationException))
            e.printStackTrace();
          return;
        } catch (Throwable t) {
          t.printStackTrace();
          return;
        }
        Runnable eventFunc = new Runnable() {
          public void run() {
            // A result is applied only if its task is still the current one. A later move or
            // cancel clears or replaces d_snapTask, so stale results are dropped.
            if (d_snapTask != null && snapTask == d_snapTask.v1) {
              d_snapTask = null;
              pauseRepaint();
              setSnap(snapConstraint(viewPoint, result), false);
              moveTask.run();
              resumeRepaint();
            }
          }
        };
        EventQueue.invokeLater(eventFunc); // execute result on event thread.

      }
    };
    return completeFunc;
  }

  private void setSnap(SnapInfo snap, boolean p0) {
    if (p0) {
      d_p0 = snap;
    }

    d_p1 = snap;
    updateDisplay3d(d_p1);
    markNativeDirty();

    if (isDrawable())
      repaintSurface();

    updateStatusMessage();
  }

  public void updateStatusMessage() {
    if (d_controller.getStatusMessage() != null)
      d_controller.getStatusMessage().setMessage(getStatusMessage());
  }

  protected void updateStatusMessage(String message) {
    if (d_controller.getStatusMessage() != null)
      d_controller.getStatusMessage().setMessage(message);
  }

  /**
   * Gets the status message; to be derived by subclasses as needed. Typically,
   * should return some sort of snapping information or instructions.
   */
  protected String getStatusMessage() {
    String msg = d_toolFunc != null ? d_toolFunc.getStatusMessage(this) : null;
    return msg == null ? "" : msg;
  }

  public final void mouseEntered(final MouseEvent e) {

    // always make sure we're in the component.
    d_mouseIn = true;
    updateMovement(e, new Runnable() {
      public void run() {
        if (d_toolFunc != null)
          d_toolFunc.mouseEntered(CursorTool.this, e);
      }
    });

    // put up the tool cursor again
    showToolCursor();
  }

  public final void mouseExited(MouseEvent e) {
    cancelSnapTask();
    boolean wasDrawable = isDrawable();

    pauseRepaint();

    // as long as the mouse stays down, we can get mouse drags- however,
    // we are no longer "in the view"
    d_mouseIn = false;
    updatePressedModifiers(e);
    if (d_toolFunc != null)
      d_toolFunc.mouseExited(this, e);
    updateStatusMessage(" ");
    showToolCursor();

    markNativeDirty();
    if (wasDrawable) {
      repaintSurface();
    }
    resumeRepaint();
  }

  public boolean dragAboveTolerance(int mode) {
    // Both a delay and a distance are required. The delay is more than 200 ms between the p0 and
    // p1 timestamps. For example, a press at t=1000 with a move at t=1150 is not a drag, however
    // far the mouse moved.
    return (d_p1.timestamp - d_p0.timestamp > 200) && aboveTolerance(mode);
  }

  /**
   * Returns whether the reference points for the tool are sufficently far apart
   * or not. This is likely a better metric than comparing d_p0 to d_p1.
   * 
   * @param mode
   *          1 if both x and y tol must be met.
   */
  public boolean aboveTolerance(int mode) {
    return aboveTolerance(mode, getP0().referenceSnapSc, getP1().referenceSnapSc);
  }

  /**
   * Returns whether two screen-coordinate points are sufficently far apart or
   * not.
   * 
   * @param mode
   *          1 if both x and y tol must be met.
   */
  public static boolean aboveTolerance(int mode, Point2d p1s, Point2d p2s) {
    // In X_AND_Y mode, a move of (3, 1) pixels fails because delY is below PIXEL_TOL of 2. In
    // X_OR_Y mode the same move passes. Any other mode value always counts as above tolerance.
    double delX = Math.abs(p1s.x - p2s.x);
    double delY = Math.abs(p1s.y - p2s.y);
    if (mode == TOLMODE_X_AND_Y) {
      return delX >= PIXEL_TOL && delY >= PIXEL_TOL;
    } else if (mode == TOLMODE_X_OR_Y) {
      return delX >= PIXEL_TOL || delY >= PIXEL_TOL;
    } else {
      return true;
    }
  }

  /**
   * Accessor to the ModelView
   */
  public IToolController getModelView() {
    return d_controller;
  }

  /**
   * Distance in world-space coordinates which describes the snap tolorance
   */
  public double getTolWorld() {
    // take a guess as to tool tolerance screen coordinates...
    return d_view.screenToWorld(SNAP_PIXEL_TOL);
  }

  /**
   * Is this button currently being dragged? (only works when user is actually
   * dragging!)
   */
  public boolean isDragging(int button) {
    return d_pressedBtns.contains(button);
  }

  /**
   * Returns true if any mouse button is pressed.
   */
  public boolean isDragging() {
    return !d_pressedBtns.isEmpty();
  }

  public boolean isKeyPressed(int key) {
    return d_pressedKeys.contains(key);
  }

  public Set<Integer> getPressedKeys() {
    return d_pressedKeys;
  }

  /**
   * @return true if this keyboard event should be swallowed.
   */
  protected boolean consumeKeyEvent(KeyEvent e) {
    return d_consumeEvents;
  }

  public void keyPressed(KeyEvent e) {
    pauseRepaint();
    if (consumeKeyEvent(e))
      e.consume();

    // standard key handling.
    switch (e.getKeyCode()) {
      case CANCEL_KEY:
        cancel();
        break;
    }
    updatePressedModifiers(e);
    // The key itself is recorded after the modifier refresh. Otherwise updatePressedModifiers
    // could drop a modifier key whose mask bit is not yet set on its own press.
    d_pressedKeys.add(e.getKeyCode());
    updateStatusMessage();
    if (d_toolFunc != null) {
      d_toolFunc.keyPressed(this, e);
    }
    resumeRepaint();
  }

  public void keyTyped(KeyEvent e) {
    if (consumeKeyEvent(e))
      e.consume();
  }

  public void keyReleased(KeyEvent e) {
    pauseRepaint();

    if (consumeKeyEvent(e))
      e.consume();
    updatePressedModifiers(e);
    d_pressedKeys.remove(e.getKeyCode());
    updateStatusMessage();
    if (d_toolFunc != null)
      d_toolFunc.keyReleased(this, e);
    resumeRepaint();
  }

  public boolean isMouseIn() {
    return d_mouseIn;
  }

  /**
   * Show the tool cursor on the attached component
   */
  public void showToolCursor() {
    getAttachedComponent().setCursor(d_toolCursor);
  }

  /**
   * Restore system cursors
   */
  protected void restoreSystemCursor() {
    getAttachedComponent().setCursor(null);
  }

  /**
   * Allow the end user to dynamically stop drawing.
   * 
   * Defaults to: true if dragging, or mouse currently in tool area, and the
   * tool function (if any) agrees.
   */
  protected boolean isDrawable() {
    return (isDragging() || d_mouseIn) && (d_toolFunc == null || d_toolFunc.isDrawable(this));
  }

  /**************************************************************************
    INativelyMirrored implementation
   **************************************************************************/

  private void write(INativeStream writer, Point2d p) {
    writer.writeDoubles(p.x, p.y);
  }

  private void write(INativeStream writer, Point3d p) {
    writer.writeDoubles(p.x, p.y, p.z);
  }

  @Override
  public void writeNativeData(INativeStream writer) {
    writer.writeBoolean(isDrawable());
    SnapInfo p0 = getP0();
    // The field order written here forms the native record layout. Adding, removing or reordering
    // writes must match the reader on the native side.
    write(writer, p0.referenceSnapSc); // p0 is startpoint. Will always be set...

    // transmit the view screen mouse pos used for snap task,
    // not the window location given by the equivalent JAVA event mouse pos.
    if (d_snapTask != null) {
      write(writer, ((PointSnapper) d_snapTask.v2).d_viewScr);
      writer.writeBoolean(false);
    } else {
      SnapInfo p1 = getP1();
      write(writer, p1.referenceSnapSc);
      writer.writeBoolean(p1.isSnapped());
    }
    float guidesColor[] = getColors().getColor(SceneColors.TOOL_GUIDES_COLOR).getComponents(new float[4]);
    writer.writeFloats(guidesColor);

    float toolColor[] = getColors().getColor(SceneColors.TOOL_COLOR).getComponents(new float[4]);
    writer.writeFloats(toolColor);

    float snapColor[] = getColors().getColor(SceneColors.SNAP_POINT_COLOR).getComponents(new float[4]);
    writer.writeFloats(snapColor);

    writer.writeBooleans(areGuidesVisible(), showDragGuides(), isDragging());
  }

  public Class resolveNativeClass() {
    return CursorTool.class;
  }

  public void markNativeClean() {
    d_nativeHelper.markNativeClean();
  }

  public void markNativeDirty() {
    d_nativeHelper.markNativeDirty();
  }

  /**
   * Note the order of this construction method with respect to the peer key!!
   * Just call this after the peer has been spawned.
   */
  public void nativeConstructed(Class clazz) {
    d_nativeHelper.nativeConstructed(clazz);
  }

  /**
   * Accessor to the peer key generated for this nativemirror object.
   */
  public Integer getKey() {
    return d_nativeHelper.getKey();
  }

  /**
   * Convenience method
   */
  public Point2d toScreen(Point3d p) {
    Point3d sc = getView() != null ? getView().worldToScreen(p) : new Point3d();
    return new Point2d(sc.x, sc.y);
  }

  /**
   * Gets the location where the current drag started... Typically, this is the
   * location where the mouse button was pressed, or a location snapped to
   * off-of.
   */
  public SnapInfo getP0() {
    return d_p0;
  }

  /**
   * Gets the location of the tool position... For 'press' tools, this is
   * location where a mouse button or a keyboard key is pressed. Typically,
   * press tools must listen for release events to update their state. For
   * 'move' tools, this can be the location where the cursor is currently at.
   */
  public SnapInfo getP1() {
    return d_p1;
  }

  @Deprecated
  protected final void snapP1(MouseEvent e) {
  }

  @Deprecated
  protected final void snapP0(MouseEvent e) {
  }

  protected void isect(Point3d pAll, Vector3d dAll, Plane3d plane, List<Double> isects) {
    double isectT = Inter3D.linePlaneIntersectionT(pAll, dAll, plane, 1e-9);
    if (Double.isNaN(isectT))
      return; // -> no intersect...
    isects.add(isectT);
  }

  protected Point3d[] clipInfLine(Box3d frustum, Point3d pAll, Vector3d dAll) {
    // clip the line anywhere it crosses the frustum
    // determine intersection with side planes:
    final int nearFace = 0, farFace = 1;
    final int sideFaces[] = {2, 3, 4, 5};
    List<Double> isects = new ArrayList<Double>();
    for (int face : sideFaces) {
      Plane3d plane = frustum.getPlanes()[face];
      isect(pAll, dAll, plane, isects);
    }

    // if we have an odd number of intersections, we definitely
    // encountered a corner case...
    if (isects.size() % 2 == 1) {
      isect(pAll, dAll, frustum.getPlanes()[nearFace], isects);
      if (isects.size() % 2 == 1) {
        isect(pAll, dAll, frustum.getPlanes()[farFace], isects);
        // if still odd, then an intersection is ambiguous!
        if (isects.size() % 2 == 1) {
          // The crossings still cannot be paired into inside and outside intervals, so no segment
          // is returned and the caller draws nothing for this line.
          return null;
        }
      }
    }
    ConvexHull ch = new ConvexHull(frustum.getPlanes()[sideFaces[0]], frustum.getPlanes()[sideFaces[1]],
        frustum.getPlanes()[sideFaces[2]], frustum.getPlanes()[sideFaces[3]]);

    // since we have an even number of intersections, every interval
    // is completely inside or outside.
    // clipping resolves down to testing one interval at a time
    // (in order), and using the first inside interval as the clipped
    // segment.
    Collections.sort(isects);
    // The t values are sorted, so each neighbouring pair bounds an interval that lies wholly
    // inside or wholly outside. Testing the midpoint of each interval decides which, and the first
    // inside interval is used as the segment.
    for (int m = 0; m < isects.size() - 1; ++m) {
      double t1 = isects.get(m), t2 = isects.get(m + 1);

      // skip degenerate intervals
      if (theUtil.eq(t1, t2, 1e-9))
        continue;
      Point3d p1 = Util3D.linePoint(pAll, dAll, t1), p2 = Util3D.linePoint(pAll, dAll, t2), mid = Util3D
          .getMidPoint(p1, p2);

      if (ch.contains(mid, 1e-9)) {
        return new Point3d[] {p1, p2};
      }
    }
    return null;
  }

  /**
   * Returns the first constraint, if any, near this tool.
   */
  protected ISnapConstraint getFirstConstraint(SnapInfo snap) {
    Iterator<IsectInfo> filteredIt = snap.snaps.iterator();
    if (!filteredIt.hasNext())
      return null; // no isect info, no constraint

    // Select the first isect info...
    IsectInfo first = filteredIt.next(); // current chosen snap...

    // When the top hit is itself a constraint, it wins outright. Otherwise a constraint hit at the
    // same screen spot is searched for among the unfiltered hits, and only one the original filter
    // accepts is returned.
    if (first.obj instanceof ISnapConstraint)
      return (ISnapConstraint) first.obj;

    // otherwise, return a constraint snapped at the same screen location
    // (if any)
    Point2d refPt = toScreen(first.isectPoint);

    // Get the unfiltered snaps
    Predicate<IsectInfo> filter = null;
    Collection<IsectInfo> isects = snap.snaps;
    if(isects instanceof FilteredCollection) {
      FilteredCollection fc = (FilteredCollection) isects;
      filter = fc.getFilter();
      isects = fc.getUnfiltered();
    }
    
    for (IsectInfo unfilteredII : isects) {
      if (unfilteredII.obj instanceof ISnapConstraint) {
        Point2d p2d = toScreen(unfilteredII.isectPoint);
        // The match is by screen position (within 1e-9 pixels), not by world position, so a
        // constraint that projects onto the same pixel counts even at a different depth.
        if (p2d.epsilonEquals(refPt, 1e-9) && (filter==null || filter.test(unfilteredII)))
          return (ISnapConstraint) unfilteredII.obj;
      }
    }
    return null;
  }

  /**
   * Updates the 3 dimensional display of snap points
   */
  protected void updateDisplay3d(SnapInfo snap) {
    Color color = getColors().getColor(SceneColors.TOOL_GUIDES_COLOR);

    // The previous constraint actors are copied before the list is cleared, so they can be removed
    // from the scene after the new ones are built.
    List<GenericActor> oldconstraintDisps = new ArrayList<GenericActor>(d_constraintDisplays);

    d_constraintDisplays.clear();

    // draw snapped constraint..
    Box3d frustum = null;
    // see if we have a constraint in play with this guy.
    ISnapConstraint constraints[] = {d_lockedConstraint, getFirstConstraint(snap)};

    for (int m = 0; m < constraints.length; ++m) {
      ISnapConstraint constraint = constraints[m];
      if (constraint instanceof LineConstraint) {
        if (frustum == null) {
          // lazy build... Done once for all the lines..
          int width = getView().getSurface().getWidth();
          int height = getView().getSurface().getHeight();

          frustum = getView().toFrustum(new Point2d(0, 0), new Point2d(width, height));
        }
        LineConstraint lc = (LineConstraint) constraint;

        Point3d ls[] = clipInfLine(frustum, lc.p, lc.dir);
        if (ls != null) {
          GenericActor constraintDisplay = new GenericActor();
          constraintDisplay.setLineStipplePattern(1, (short) 0xF0F0);
          double lwidth = constraint == d_lockedConstraint ? 2.0f : 1.0f;
          constraintDisplay.setLineWidth(lwidth);
          constraintDisplay.setEdgeColor(color);
          constraintDisplay.resetData();
          constraintDisplay.addLine(ls[0], ls[1]);
          constraintDisplay.finalizeData();

          d_constraintDisplays.add(constraintDisplay);
        }
      }
    }
    boolean oldEmpty = d_snapDisplay3d.isEmpty();
    d_snapDisplay3d.setLineStipplePattern(1, (short) 0xFF00);
    d_snapDisplay3d.setLineWidth(2);
    d_snapDisplay3d.setEdgeColor(color);
    d_snapDisplay3d.setPointSize(5);
    d_snapDisplay3d.setVertexColor(color);
    d_snapDisplay3d.resetData();
    if (snap.isSnapped()) {
      // add line segments.
      Point3d prevPt = snap.referenceSnap;
      for (Point3d p : snap.constrained) {
        // Constraint steps that did not move the point are skipped, so no zero-length segments or
        // duplicate vertices are drawn.
        if (!p.epsilonEquals(prevPt, 1e-9)) {
          d_snapDisplay3d.addLine(prevPt, p);
          d_snapDisplay3d.addPoint(p);
          prevPt = p;
        }
      }

    }
    d_snapDisplay3d.finalizeData();

    // add the display objects
    ModelScene scene3d = d_controller.getToolScenes()[0];
    if (scene3d != null) {
      scene3d.removeObjects(oldconstraintDisps);
      scene3d.addObjects(d_constraintDisplays);
      if (!d_snapDisplay3d.isEmpty())
        scene3d.addObjects(d_snapDisplay3d);
      else
        scene3d.removeObjects(d_snapDisplay3d);

      // The surface is repainted only when constraint lines existed before or exist now, or when
      // the snap display changed between empty and non-empty.
      if (!oldconstraintDisps.isEmpty() || !d_constraintDisplays.isEmpty() || oldEmpty != d_snapDisplay3d.isEmpty())
        repaintSurface();
    }
  }

  /**
   * Update's a tool's snap points by constrainting the input SnapInfo. This
   * attempts to constrain any published constraints (via getSnapConstraint). If
   * this fails, then a default view-based constraint is applied.
   */
  private SnapInfo snapConstraint(Point2d viewPoint, SnapResult sr) {

    Collection<IsectInfo> snapIsects = sr.snappedInfos;
    Collection<IsectInfo> searchIsects = sr.searchedInfos;
    // Results from the filtered search take priority. The broad snap results are used only when
    // the filtered search found nothing.
    Collection<IsectInfo> si = !searchIsects.isEmpty() ? searchIsects : snapIsects;

    // take non-null snap info as the constrain point.
    Iterator<IsectInfo> it = si.iterator();
    // A null here means nothing was snapped. The pick point is then the unprojected screen point
    // at z = 0, and each constraint is applied by ray instead of by point.
    Point3d constrainPt = it.hasNext() ? it.next().isectPoint : null;

    // compute snap point if there wasn't one.
    Point3d snapPt = constrainPt == null ? getView().screenToWorld(new Point3d(viewPoint.x, viewPoint.y, 0.0))
        : constrainPt;

    // constraint system.
    List<Point3d> constrained = new ArrayList<Point3d>();
    try {

      // the locked constraint is applied first for stability.

      // build up a set of constraints to try to apply.
      List<ISnapConstraint> constraints = Arrays.asList(d_lockedConstraint, getSnapConstraint());

      for (ISnapConstraint constraint : constraints) {
        if (constraint == null)
          continue;
        if (constrainPt == null) {
          Ray ray = getPickRay(snapPt);
          Pair<Point3d, Point3d> result = constrain(constraint, ray);
          snapPt = result.v1;
          searchIsects = Collections.emptyList();
          constrainPt = result.v2;
        } else {
          // With an orthographic camera, the point is re-projected along the view ray and not
          // moved straight onto the constraint. That keeps the constrained point under the cursor.
          if (getView().getCamera() instanceof OrthoCamera) {
            Ray ray = getPickRay(constrainPt);
            Pair<Point3d, Point3d> result = constrain(constraint, ray);
            constrainPt = result.v2;
          } else {
            constrainPt = constrain(constraint, constrainPt);
          }
        }
        constrained.add(constrainPt);
      }
    } catch (ConstraintException exc) {
      // a constraint could not be applied.
      return new SnapInfo(System.currentTimeMillis(), toScreen(snapPt), snapPt, searchIsects);
    }

    // if nobody had a say about constraint, let's apply the default one.
    if (constrainPt == null) {
      try {
        ISnapConstraint defConstraint = getDefaultConstraint();
        Pair<Point3d, Point3d> result = constrain(defConstraint, getPickRay(snapPt));
        snapPt = result.v1;
        searchIsects = Collections.emptyList();
        constrainPt = result.v2;
      } catch (ConstraintException exc) {
        constrainPt = snapPt;
      }

    }

    // cannonize snap if no constraint states where recorded
    // also this works when no changes needed to be made.
    if (constrained.isEmpty()) {
      constrained.add(constrainPt);
    }

    return new SnapInfo(System.currentTimeMillis(), toScreen(snapPt), snapPt, searchIsects, constrained);

  }

  protected static class ConstraintException extends Exception {

  };

  /**
   * Applies the constraint.
   *
   * @arg constraint the snap constraint.
   * @arg ray the ray to use
   * @returns the [pickpoint, constrained point]
   * @throws ConstraintException if the constraint can't snap the ray
   */
  protected Pair<Point3d, Point3d> constrain(ISnapConstraint constraint, Ray pickRay) throws ConstraintException {
    if (constraint == null) {
      return new Pair<Point3d, Point3d>(pickRay.begin, pickRay.begin);
    }
    Pair<Point3d, Point3d> result = constraint.snapRay(pickRay.begin, pickRay.dir);
    if (result == null) {
      throw new ConstraintException();
    }
    return result;
  }

  /**
   * As above, but just constrains one point.
   */
  protected Point3d constrain(ISnapConstraint constraint, Point3d snapLoc) throws ConstraintException {
    if (constraint != null) {
      Point3d result = constraint.snapPoint(snapLoc);
      if (result == null) {
        throw new ConstraintException();
      }
      return result;
    }
    return snapLoc;
  }

  /**
   * Accessor to get this tool's current snapper.
   */
  public GeomPicker getSnapper() {
    return getModelView().getSnapper();
  }

  /**
   * Container for a snapping result....
   */
  protected static class SnapResult {
    public Collection<IsectInfo> snappedInfos = Collections.emptyList();
    public Collection<IsectInfo> searchedInfos = Collections.emptyList();
  }

  /**
   * Returns a filter rejecting constraints that conflict with the set or locked
   * constraint, or null if there is neither.
   */
  private IIsectFilter getConstraintSnapFilter() {
    final ISnapConstraint setConstraint = getSnapConstraint();
    List<ISnapConstraint> constraints = new ArrayList<ISnapConstraint>(2);

    if (setConstraint != null)
      constraints.add(setConstraint);
    if (d_lockedConstraint != null)
      constraints.add(d_lockedConstraint);
    if (!constraints.isEmpty()) {
      return new DefaultFilter() {
        public boolean acceptPickObject(Object obj) {
          if (obj instanceof ISnapConstraint) {
            for (ISnapConstraint constraint : constraints) {
              if (ConstraintUtil.conflict(constraint, (ISnapConstraint) obj))
                return false;
            }
          }
          return true; // no conflict
        }
      };
    }
    return null;
  }

  /**
   * Task responsible for snapping a point and returning a snapping result.
   */
  private static class PointSnapper implements Callable<SnapResult> {

    private final GeomPicker d_snapper;
    private final View d_view;
    private final Point2d d_viewScr;
    private final IIsectFilter d_constraintFilter;
    private final Pair<SnapMode, IIsectFilter> d_snapInfo;
    private final TaskProgress d_progress;

    public PointSnapper(CursorTool tool, Point2d viewScr) {
      d_viewScr = viewScr;
      d_snapper = tool.getSnapper();
      d_view = tool.getView();
      d_constraintFilter = tool.getConstraintSnapFilter();
      d_snapInfo = tool.getSnapInfo();
      d_progress = new TaskProgress();
    }

    public void cancel() {
      d_progress.cancel();
    }

    /**
     * Implementation of the callable interface.
     */
    public SnapResult call() throws Exception {
      // do the actual snap.
      SnapResult sr = new SnapResult();
      IIsectFilter anyFilter = d_constraintFilter != null ? d_constraintFilter : GeomPicker.ACCEPT_ALL;
      IIsectFilter snapFilter = d_constraintFilter != null && d_snapInfo.v2 != null ? new CompositeIsectFilter(
          d_constraintFilter, d_snapInfo.v2) : d_snapInfo.v2;

      switch (d_snapInfo.v1) {
        case ANY:
          sr.snappedInfos = sr.searchedInfos = d_snapper.pick(d_progress, GeomPicker.Mode.SNAP, d_viewScr,
              SNAP_PIXEL_TOL, anyFilter);
          break;
        case FILTERED_ONE_PASS:
          assert (d_snapInfo.v2 != null);
          sr.searchedInfos = d_snapper.pick(d_progress, GeomPicker.Mode.SNAP, d_viewScr, SNAP_PIXEL_TOL, snapFilter);
          break;

        case FILTERED_TWO_PASS:
          // search everything. If anything is found, try to snap to
          // something specific.
          sr.snappedInfos = d_snapper.pick(d_progress, GeomPicker.Mode.SNAP, d_viewScr, SNAP_PIXEL_TOL, anyFilter);
          if (!sr.snappedInfos.isEmpty()) {
            assert (d_snapInfo.v2 != null);
            IsectInfo s1 = sr.snappedInfos.iterator().next();
            Point3d viewScr3d = d_view.worldToScreen(s1.isectPoint);
            Point2d newViewScr = new Point2d(viewScr3d.x, viewScr3d.y);
            // The second pass searches only 0.5 pixels around the projected first hit, so the
            // filtered result stays at the same spot.
            sr.searchedInfos = d_snapper.pick(d_progress, GeomPicker.Mode.SNAP, newViewScr, .5, snapFilter);
          }
          break;
      }
      return sr;
    }

  }

  /**
   * Tests if snapping is even enabled.
   */
  protected boolean isSnapEnabled() {
    // snapping is disabled while the disable-snap key is held.
    return !d_pressedKeys.contains(DISABLE_SNAP_KEY);
  }

  /**
   * Gets the current snap info.
   * @returns the snap info for the tool at this time; SnapMode.NONE if
   *   snapping is disabled.
   * @see SnapMode
   */
  protected Pair<SnapMode, IIsectFilter> getSnapInfo() {
    // Holding the disable-snap key, or having no snapper, forces NONE even if a mode was set
    // explicitly.
    if (isSnapEnabled() && getSnapper() != null) {
      if (d_snapInfo != null) {
        return d_snapInfo; // use explicitly set snap info
      } else if (d_toolFunc != null) {
        return d_toolFunc.getSnapInfo(this); // default to function published
        // info
      } else {
        return new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
      }
    } else {
      return new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
    }
  }

  /**
   * Allows snapping behavior ot be attached.
   */
  public void setSnapInfo(SnapMode mode, IIsectFilter filter) {
    d_snapInfo = new Pair<SnapMode, IIsectFilter>(mode, filter);
  }

  /**
   * Enables explicit setting of a constraint.
   * 
   * @param constraint
   *          the constraint. May be null.
   */
  public void setSnapConstraint(ISnapConstraint constraint) {
    d_setConstraint = constraint;
  }

  /**
   * Gets any published snap constraint information. Order of precidence for
   * returned constraint is: 1) Explictly set via setSnapConstraint 2) The tool
   * function, if any. 3) null.
   */
  public ISnapConstraint getSnapConstraint() {
    if (d_setConstraint != null)
      return d_setConstraint;
    else if (d_toolFunc != null)
      return d_toolFunc.getSnapConstraint(this);
    else
      return null;
  }

  /**
   * Gets the 'defalt' constraint at a point.
   */
  public ISnapConstraint getDefaultConstraint() {
    if (d_toolFunc != null) {
      ISnapConstraint constraint = d_toolFunc.getDefaultConstraint(this);
      if (constraint != null)
        return constraint;
    }

    // the below code really should go into the view..
    Vector3d pnorm = null;
    // An orthographic view uses a plane facing the camera. Any other view uses the z = 0 ground
    // plane. Both planes pass through the origin.
    if (getView().getCamera() instanceof OrthoCamera) {
      pnorm = new Vector3d(getView().getCamera().getViewVector());
      pnorm.normalize();
      pnorm.negate();
    } else {
      pnorm = new Vector3d(0.0, 0.0, 1.0);
    }

    return new PlanarConstraint(new Plane3d(pnorm, new Point3d(0, 0, 0)));
  }

  public PlanarConstraint suggestPlanarContraint(Point3d p) {
    Vector3d dir;
    if (getView().getCamera() instanceof OrthoCamera) {
      dir = Util3D.normalize(getView().getCamera().getViewVector());
      dir.negate();
    } else {
      dir = Util3D.normalize(getView().getCamera().getViewVector(p));
      dir.negate();
      // With perspective, the plane normal snaps to the nearest axis, so the suggested plane is
      // axis-aligned and passes through p.
      dir = GeomUtil.getClosestAxis(dir);
    }
    return new PlanarConstraint(new Plane3d(dir, p));
  }

  /**
   * Allow or ban keyboard access to the alt menu - i.e., if this returns
   * false, ALT key presses are redirected to the attached component. Default
   * to true.
   */
  protected boolean isAltMenuAccessEnabled() {
    if (d_toolFunc != null) {
      return d_toolFunc.isAltMenuAccessEnabled();
    } else {
      return true;
    }
  }

  private class AltDisabler implements FocusListener {
    public void activate() {
      getAttachedComponent().addFocusListener(this);
      // are we already owner?
      if (getAttachedComponent().isFocusOwner()) {
        attach();
      }
    }

    public void focusGained(FocusEvent e) {
      attach();
    }

    protected void attach() {
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(altDisabler);
    }

    public void deactivate() {
      getAttachedComponent().removeFocusListener(this);
      detach();
    }

    public void focusLost(FocusEvent e) {
      detach();
    }

    public void detach() {
      KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(altDisabler);
    }

    private final KeyEventDispatcher altDisabler = new KeyEventDispatcher() {
      public boolean dispatchKeyEvent(KeyEvent e) {
        // With alt-menu access disabled, ALT presses are sent to the component and consumed, so
        // the menu bar never sees them.
        if (e.getKeyCode() == DISABLE_SNAP_KEY && !isAltMenuAccessEnabled()) {
          KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(getAttachedComponent(), e);
          return true;
        } else {
          return false;
        }
      }
    };

  }

  /**
   * Context abour snapping.
   */
  public static class SnapInfo {

    public final long timestamp;

    /**
     * The "geometric" snap location
     */
    public final Point3d referenceSnap;

    /**
     * The screen coordinates of snapped object
     */
    public final Point2d referenceSnapSc;

    /**
     * The isects found while snapping.
     */
    public final Collection<IsectInfo> snaps;

    /**
     * The constrained history; the last point is the final answer.
     */
    public final Deque<Point3d> constrained;

    public SnapInfo() {
      // A timestamp of Long.MAX_VALUE makes any later SnapInfo's timestamp minus this one
      // negative. That keeps dragAboveTolerance false until a real press sets p0.
      this(Long.MAX_VALUE, new Point2d(), new Point3d(), Collections.<IsectInfo>emptyList(), new Point3d());
    }

    public SnapInfo(long timestamp, Point2d referenceSnapSc, Point3d referenceSnap, Collection<IsectInfo> referenceSnaps,
        Point3d... args) {
      this(timestamp, referenceSnapSc, referenceSnap, referenceSnaps, Arrays.asList(args));
    }

    public SnapInfo(long timestamp, Point2d referenceSnapSc, Point3d referenceSnap, Collection<IsectInfo> referenceSnaps,
        Collection<Point3d> args) {
      // Keeps the given points in order; the last point is the final constrained location. When
      // that last point lands within 1e-9 of referenceSnap, the history collapses to referenceSnap
      // alone, so constraints that did not move the point leave a single entry.
      this.timestamp = timestamp;
      this.constrained = new ArrayDeque<Point3d>(args);

      // if the end point equals the reference point, collapse the history
      // to the reference point alone.
      if (!constrained.isEmpty() && constrained.getLast().epsilonEquals(referenceSnap, 1e-9)) {
        constrained.clear();
        constrained.push(referenceSnap);
      }

      this.referenceSnapSc = referenceSnapSc; // screen coords
      this.referenceSnap = referenceSnap;
      this.snaps = referenceSnaps;
    }
    
    public boolean isSnapped() { 
      // The reference check is by identity, not by value. After the collapse in the constructor,
      // the last point is referenceSnap itself, so a point counts as snapped only if a constraint
      // moved it or some isects were found.
      return !constrained.isEmpty() && (constrained.getLast()!=referenceSnap || !snaps.isEmpty());
    }
  }

}
