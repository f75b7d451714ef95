/*
 * Provides the shared input handling for drawing tools: mouse events and typed values both turn
 * into points recorded in a MouseHistory, and a ValueEditor shows or accepts the next point.
 * ToolFunc sends each mouse event to the history with a snapped point, then calls
 * mouseEventProcessed, which refreshes the editor and status. Values typed into the editor come
 * back through valueEditorChanged, are constrained by nextEditorPoint and are added to the same
 * history. Snapping uses an explicitly set constraint if there is one, otherwise the constraint
 * generator. Pressing and releasing Ctrl without typing a key in between notifies the toggle
 * listeners.
 */
package eltabex.mv.tools;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.gui.MenuBuilder;
import eltabex.mv.ModelView;
import eltabex.mv.gui.ValueEditorUtil;
import eltabex.mv.tools.constraint.IConstraintGen;
import eltabex.mv.tools.constraint.WorkingPlaneConstraintGen;
import eltabex.mv.tools.popupmenu.IPopupMenuBuilder;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.gui.ValueEditor;
import melvotra.gui.guiAction;
import melvotra.scene3d.gui.IOffset;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public abstract class APyroTool extends CursorTool implements IPyroTool, MouseHistory.IListener
{    
    /**
     * Committed and preview points for the current operation; getMouseHistory and getClickHistory
     * both return this one instance.
     */
    private final MouseHistory d_history;
    private DrawProps d_toolProps;
    /**
     * Created lazily by initValueEditor, so it is null until activate, getValueEditor or reset
     * first runs.
     */
    private ValueEditor d_valueEditor;
    private IPopupMenuBuilder d_menuBuilder;
    /**
     * Falls back to WorkingPlaneConstraintGen.INSTANCE; getSnapConstraint uses it only when no
     * constraint was set directly.
     */
    private IConstraintGen d_constraintGen;
    private final List<IToggleListener> d_toggleListeners;
   
    public APyroTool(IToolController mv, final DrawProps toolProps)
    {
        this(mv, toolProps, new ToolFunc<APyroTool>());
    }

    public APyroTool(IToolController mv, final DrawProps toolProps, IToolFunction func)
    {
        super(mv, func);
        d_toggleListeners = new ArrayList<IToggleListener>(3);
        d_toolProps = toolProps;
        d_constraintGen = WorkingPlaneConstraintGen.INSTANCE;
        d_history = new MouseHistory();
        d_history.addListener(this);
        // Right-click no longer cancels the tool; cancelling is offered through CancelAction in
        // the context menu instead.
        super.setCancelOnRightClick(false);
    }

    public MouseHistory getMouseHistory()
    {
        return d_history;
    }

    @Override
    public void addToggleListener(IToggleListener l)
    {
        // A duplicate registration is ignored, so each listener is called at most once per toggle.
        if (!d_toggleListeners.contains(l))
            d_toggleListeners.add(l);
    }

    @Override
    public void removeToggleListener(IToggleListener l)
    {
        d_toggleListeners.remove(l);
    }

    @Override
    public IToggleListener[] getToggleListeners()
    {
        return theUtil.toArray(d_toggleListeners, IToggleListener.class);
    }

    protected void fireToggleEvent()
    {
        // The listener list is copied first, so a listener may add or remove listeners while being
        // notified without disturbing this loop.
        final List<IToggleListener> listeners =
            new ArrayList<>(d_toggleListeners);
        for (final IToggleListener listener : listeners)
        {
            listener.toolToggled(this);
        }
    }

    @Override
    public void setMenuBuilder(final IPopupMenuBuilder menuIt)
    {
        d_menuBuilder = menuIt;
    }

    @Override
    public IPopupMenuBuilder getMenuBuilder()
    {
        return d_menuBuilder;
    }

    @Override
    public void setConstraintGen(final IConstraintGen cgen)
    {
        d_constraintGen = cgen;
    }

    @Override
    public IConstraintGen getConstraintGen()
    {
        return d_constraintGen;
    }


    @Override
    protected boolean isAltMenuAccessEnabled()
    {
        return false;
    }
    
    /**
     * Runs once: later calls return early. A subclass that implements ValueEditor.IListener is
     * registered automatically, and its initValueEditor(ValueEditor) hook then configures the new
     * editor.
     */
    private void initValueEditor()
    {
        if (d_valueEditor != null)
            return;
        d_valueEditor = new ValueEditor(getAttachedComponent());
        if (this instanceof ValueEditor.IListener)
            d_valueEditor.addListener((ValueEditor.IListener)this);
        initValueEditor(d_valueEditor);
    }

    public ValueEditor getValueEditor()
    {
        initValueEditor();
        return d_valueEditor;
    }
    
    @Override 
    public void activate()
    {
        super.activate();
        initValueEditor();
        d_valueEditor.attach();
    }
    
    /**
     * Relies on activate (or getValueEditor) having already created the editor; d_valueEditor is
     * not initialised here.
     */
    @Override
    public void deactivate()
    {
        d_valueEditor.detach();
        super.deactivate();
    }

    protected MouseHistory getClickHistory()
    {
        return d_history;
    }

    public void setToolProps(final DrawProps tp)
    {
        d_toolProps = tp;
    }

    @Override
    public DrawProps getProps()
    {
        return d_toolProps;
    }


    @Override
    public void reset()
    {
        d_history.reset();
        // getValueEditor is used rather than the field, so reset works even before the editor has
        // been created.
        getValueEditor().clear();
        super.reset();
    }


    /**
     * Only acts when the event is the platform popup trigger. That may be the press on some
     * platforms and the release on others, so both handlers call this method. The menu holds the
     * subclass actions, Cancel, and the model view's tool-props action if it is enabled.
     */
    protected void showContextMenu(MouseEvent e)
    {
        if (!e.isPopupTrigger())
            return;
        final MenuBuilder mb = new MenuBuilder();
        addContextMenuActions(mb);
        mb.addSeparator();
        mb.add(new CancelAction());
        final Action tpAction =
                ((ModelView) getModelView()).getToolPropsAction();
        if (tpAction.isEnabled())
        {
            mb.addSeparator();
            mb.add(tpAction);
        }
        final JPopupMenu pu = mb.buildPopupMenu();
        if (pu != null)
        {
            // All mouse and motion listeners are removed from the component while the menu is
            // open, so the tool does not record clicks or moves meant for the menu. They are put
            // back when the menu becomes invisible, which happens whether an item is chosen or the
            // menu is dismissed.
            final MouseMotionListener[] motionListeners =
                getAttachedComponent().getListeners(MouseMotionListener.class);
            for (final MouseMotionListener motionListener : motionListeners)
            {
                getAttachedComponent().removeMouseMotionListener(motionListener);
            }
            final MouseListener[] mouseListeners =
                getAttachedComponent().getListeners(MouseListener.class);
            for (final MouseListener mouseListener : mouseListeners)
            {
                getAttachedComponent().removeMouseListener(mouseListener);
            }
            pu.addPopupMenuListener(new PopupMenuListener(){
                @Override
                public void popupMenuWillBecomeVisible(PopupMenuEvent e)
                {
                }
                @Override
                public void popupMenuCanceled(PopupMenuEvent e)
                {
                }
                @Override
                public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
                {
                    for (final MouseMotionListener motionListener :
                             motionListeners)
                    {
                        getAttachedComponent().addMouseMotionListener(motionListener);
                    }
                    for (final MouseListener mouseListener : mouseListeners)
                    {
                        getAttachedComponent().addMouseListener(mouseListener);
                    }
                }
            });
            pu.show(getAttachedComponent(), e.getX(), e.getY());
        }
    }

    protected class CancelAction extends guiAction
    {
        private static final long serialVersionUID = -8734444625166746831L;

        public CancelAction()
        {
            super(Intl.intl("&Cancel"));
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            APyroTool.this.cancel();
        }
    }

    protected void addContextMenuActions(MenuBuilder mb) {
        if (d_menuBuilder != null) {
            d_menuBuilder.buildMenu(this, mb);
        }
    }

    /**
     * With a perspective camera this returns a horizontal plane through the first recorded point,
     * but only once a point is committed and snapping to the working plane is enabled; otherwise
     * it returns null. With any other camera it returns a plane facing the viewer, with the
     * negated view vector as its normal, through (z, z, z), where z is the LOCATION property in LU
     * units.
     */
    protected Plane3d getWorkingPlane()
    {
        final DrawProps dp = getProps();
        final double z =
            dp.get(DrawProps.LOCATION).getValue(Geometry.LU);

        if (getView().getCamera() instanceof PerspectiveCamera)
        {
            if (getSnapToWorkingPlane() && getClickHistory().committedSize() > 0) {
                return new Plane3d(new Vector3d(0,0,1), ((MouseHistory.Point)(getClickHistory().getHistory().getFirst())).p);
            }
            return null;
        }
        final Vector3d view = getView().getCamera().getViewVector();
        view.normalize();
        view.negate();
        return new Plane3d(view, new Point3d(z, z, z));
    }

    protected class WorkingPlaneConstraint implements ISnapConstraint
    {
        @Override
        public Point3d snapPoint(Point3d pw)
        {
            return null;
        }

        @Override
        public Pair<Point3d, Point3d> snapRay(Point3d pw, Vector3d dw)
        {
            return null;
        }

        @Override
        public ISnapConstraint transform(Matrix4d m)
        {
            return null;
        }

        /**
         * Wraps the current working plane in a PlanarConstraint, or returns null when
         * getWorkingPlane has no plane.
         */
        protected ISnapConstraint getBaseConstraint()
        {
            final Plane3d wp = getWorkingPlane();
            return wp != null ? new PlanarConstraint(wp) : null;
        }
    }

    /**
     * Returns only the constraint set directly on the tool, without the generator fallback that
     * getSnapConstraint adds.
     */
    public ISnapConstraint getSetSnapConstraint()
    {
        return super.getSnapConstraint();
    }

    @Override
    public ISnapConstraint getSnapConstraint()
    {
        final ISnapConstraint ic = super.getSnapConstraint();
        if (ic != null)
            return ic;
        return d_constraintGen != null
                    ? d_constraintGen.getConstraint(this)
                    : null;
    }

    /**
     * A horizontal plane at the LOCATION height; for example, LOCATION 5 gives the coefficients
     * (0, 0, 1, -5).
     */
    @Override
    public ISnapConstraint getDefaultConstraint() {
        final double z =
            getProps().get(DrawProps.LOCATION).getValue(Geometry.LU);
        final Plane3d plane = new Plane3d(0.0, 0.0, 1.0, -z);
        return new PlanarConstraint(plane);
    }

    /**
     * Turns a typed value into a history point. With LOCATION the point is taken as an absolute
     * position. With a distance offset, the point keeps the direction from the last committed
     * point to the preview point and takes the typed length. For example, committed (0,0,0),
     * preview (3,4,0) and distance 10 give (6,8,0). A relative direction offset is added to the
     * last committed point. An absolute one is used as it stands.
     */
    public void valueEditorChanged(ValueEditor ed,
                                   boolean enter)
    {
        final String key = ed.getCurrentValueType();
        if (key.equals("LOCATION"))
        {
            final UnitDouble[] loc =
                (UnitDouble[])ed.getValue();
            if (loc != null)
            {
                final Point3d p =
                    new UnitPoint3D(loc).getPoint3dValue(Geometry.LU);
                getClickHistory().addPoint(nextEditorPoint(p), enter);
            }
        }
        else
        if (key.equals("OFFSET"))
        {
            final MouseHistory history = getClickHistory();
            final IOffset io = ValueEditorUtil.getOffset(ed);
            if (io instanceof IOffset.Distance)
            {
                final IOffset.Distance dist = (IOffset.Distance)io;
                // A distance needs a direction, so it is applied only when an uncommitted preview
                // point follows the last committed one.
                if (history.committedSize() < history.size())
                {
                    final Point3d p1 = history.getLastCommitted();
                    Point3d p2 = ((MouseHistory.Point)history.getHistory().getLast()).p;
                    final Vector3d v = Util3D.vector(p1, p2);
                    // When the two points coincide, normalising is skipped; the zero vector stays
                    // zero after scaling, so the new point is p1 itself.
                    if (v.lengthSquared() > 0.0)
                        v.normalize();
                    v.scale(dist.dist.getValue(Geometry.LU));
                    p2 = Util3D.add(p1, v);
                    getClickHistory().addPoint(nextEditorPoint(p2), enter);
                }
            }
            else
            if (io instanceof IOffset.DirOffset)
            {
                final IOffset.DirOffset doffset = (IOffset.DirOffset)io;
                final Point3d p =
                    doffset.offset.getPoint3dValue(Geometry.LU);
                // A relative offset with nothing committed has no base point and is dropped; only
                // an absolute offset is used in that case.
                if (doffset.relative && history.committedSize() >= 1)
                {
                    final Point3d prev = history.getLastCommitted();
                    final Point3d next = Util3D.add(prev, p);
                    getClickHistory().addPoint(nextEditorPoint(next), enter);
                }
                else
                if (!doffset.relative)
                {
                    getClickHistory().addPoint(nextEditorPoint(p), enter);
                }
            }
        }
        // Passes false so the choice the user is typing into is not overwritten by the new point.
        updateEditorState(false);
    }

    protected void mouseEventProcessed(final MouseEvent e)
    {
        updateEditorState(true);
        updateStatusMessage();
    }

    /**
     * Before any point is committed the editor asks for a LOCATION; after that it shows three
     * OFFSET forms of the current preview point. Choice 0 is the distance, choice 1 the offset
     * relative to the last committed point, and choice 2 the absolute position. For example,
     * committed (1,1,0) and preview (4,5,0) give 5, (3,4,0) and (4,5,0). When the update does not
     * come from the mouse, the choice currently being edited is skipped.
     */
    protected void updateEditorState(final boolean useMouse)
    {
        final ValueEditor ed = getValueEditor();
        final MouseHistory history = getClickHistory();
        if (history.committedSize() == 0 && history.size() >= 1)
        {
            ed.setValueType("LOCATION");
            if (useMouse)
            {
                final Point3d p = ((MouseHistory.Point)history.getHistory().getLast()).p;
                ValueEditorUtil.setLocation(ed, p);
            }
        }
        else
        if (history.committedSize() > 0)
        {
            ed.setValueType("OFFSET");
            final int currChoice = ed.getCurrentChoiceId(); 
            if (useMouse || currChoice != 0)
            {
                double dist = 0.0;
                // With no preview point after the last committed one, the distance and relative
                // offset show zero.
                if (history.committedSize() < history.size())
                {
                    final Point3d p1 = history.getLastCommitted();
                    final Point3d p2 = ((MouseHistory.Point)history.getHistory().getLast()).p;
                    dist = p1.distance(p2);
                }
                ValueEditorUtil.setOffset
                    (ed, new IOffset.Distance(new UnitDouble(dist, Geometry.LU)), false);
            }
            if (useMouse || currChoice != 1)
            {
                Point3d relative = new Point3d(0,0,0);
                if (history.committedSize() < history.size())
                {
                    final Point3d p1 = history.getLastCommitted();
                    final Point3d p2 = ((MouseHistory.Point)history.getHistory().getLast()).p;
                    relative = Util3D.sub(p2, p1);
                }
                ValueEditorUtil.setOffset
                    (ed, new IOffset.DirOffset(new UnitPoint3D(relative, Geometry.LU), true), false);
            }
            if (useMouse || currChoice != 2)
            {
                // committedSize is at least 1 here, so the history is not empty and getLast has a
                // point to return.
                final Point3d p = ((MouseHistory.Point)history.getHistory().getLast()).p;
                ValueEditorUtil.setOffset
                    (ed, new IOffset.DirOffset(new UnitPoint3D(p, Geometry.LU), false), false);
            }
        }
    }

    /**
     * Constrains a typed point with the active snap constraint and wraps it in a SnapInfo with its
     * screen position and the current time. The result goes through the snapPoint hook. A
     * ConstraintException gives null instead of a point.
     */
    protected CursorTool.SnapInfo nextEditorPoint(final Point3d p)
    {
        Point3d p2;
        try
        {
            p2 = constrain(getSnapConstraint(), p);
        }
        catch (ConstraintException e)
        {
            return null;
        }
        final Point2d p2d = toScreen(p2);
        final CursorTool.SnapInfo si = new CursorTool.SnapInfo
           (System.currentTimeMillis(), p2d, p2, Collections.EMPTY_LIST, p2);
        return snapPoint(si);
    }

    protected CursorTool.SnapInfo nextMousePoint(final CursorTool.SnapInfo p)
    {
        // Returns null when the pick produced no constrained candidates; otherwise the subclass
        // snapPoint hook decides the point.
        if (p.constrained.isEmpty())
        return null;
        return snapPoint(p);
    }
    
    /**
     * Set when a key is typed while Ctrl is held; it then stops the Ctrl release from firing a
     * toggle.
     */
    private boolean t_modifierConsumed = false;
    
    @Override
    public void keyPressed(final KeyEvent e)
    {
        pauseRepaint();
        super.keyPressed(e);
        // Each Ctrl press starts a new toggle gesture by clearing the consumed flag.
        if (e.getKeyCode() == KeyEvent.VK_CONTROL)
            t_modifierConsumed = false;
        resumeRepaint();
    }

    @Override
    public void keyTyped(final KeyEvent e)
    {
        super.keyTyped(e);
        int mask = 0;
        switch (KeyEvent.VK_CONTROL) {
            case KeyEvent.VK_SHIFT:
                mask = InputEvent.SHIFT_DOWN_MASK;
                break;
            case KeyEvent.VK_CONTROL:
                mask = InputEvent.CTRL_DOWN_MASK;
                break;
            case KeyEvent.VK_ALT:
                mask = InputEvent.ALT_DOWN_MASK;
                break;
            case KeyEvent.VK_META:
                mask = InputEvent.META_DOWN_MASK;
                break;
        }
        // The flag is only ever set here and cleared on a Ctrl press, so one Ctrl-combination
        // cancels the toggle for the rest of that press.
        t_modifierConsumed |= mask != 0 && testBit(e.getModifiersEx(), mask);
    }
    
    @Override
    public void keyReleased(final KeyEvent e)
    {
        pauseRepaint();
        super.keyReleased(e);
        // Releasing Ctrl fires the toggle only if no key was typed with Ctrl held, so shortcuts
        // such as Ctrl+key do not toggle.
        if (e.getKeyCode() == KeyEvent.VK_CONTROL &&
                !t_modifierConsumed) {
            fireToggleEvent();
        }
        resumeRepaint();
    }
    
    /**
     * Hook for subclasses to change or reject a snapped point; the default passes it through
     * unchanged.
     */
    protected SnapInfo snapPoint(final CursorTool.SnapInfo p) {
        return p;
    }

    protected boolean getSnapToWorkingPlane() {
        return true;
    }

    protected void initValueEditor(final ValueEditor ed) {
        
    }
    
    public PlanarConstraint getWorkingPlaneConstraint() {
        final Plane3d wp = getWorkingPlane();
        return wp != null ? new PlanarConstraint(wp) : null;
    }
    
    /**
     * Each mouse handler first records the snapped point in the tool's history, then refreshes the
     * editor and status message. Press and release also offer the context menu.
     */
    protected static class ToolFunc<T extends APyroTool> extends AToolFunction<T>
    {
        @Override
        public Cursor getCursor(T tool) {
            // Returns null, leaving the cursor choice to whatever handles a missing cursor.
            return null;
        }

        @Override
        public void mouseMoved(T tool, MouseEvent me) {
            tool.getMouseHistory().mouseMoved
                (tool, me, tool.nextMousePoint(tool.getP1()));
            tool.mouseEventProcessed(me);
        }

        @Override
        public void mousePressed(T tool, MouseEvent me) {
            tool.getMouseHistory().mousePressed
                (tool, me, tool.nextMousePoint(tool.getP1()));
            tool.mouseEventProcessed(me);
            tool.showContextMenu(me);
        }

        @Override
        public void mouseReleased(T tool, MouseEvent me) {
            tool.getMouseHistory().mouseReleased
                (tool, me, tool.nextMousePoint(tool.getP1()));
            tool.mouseEventProcessed(me);
             tool.showContextMenu(me);
       }

        @Override
        public void mouseDragged(T tool, MouseEvent me) {
            tool.getMouseHistory().mouseDragged
                (tool, me, tool.nextMousePoint(tool.getP1()));
            tool.mouseEventProcessed(me);
        }
    }
}
