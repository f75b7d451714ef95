/*
 * Forwards every tool-function callback to whichever of the given functions is current, so one
 * tool slot can change behaviour at run time. The function records the tool it was activated for,
 * and setCurrentFunc uses that record to deactivate the old function and activate the new one.
 * This keeps an active tool attached only to the function now in use. The record is right only
 * while activate and deactivate are called in pairs.
 */
package eltabex.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import melvotra.animate.IAnimSession;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolFunction;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * A tool function that passes everything to one of several functions; which
 * one is chosen at run time (e.g. 3D orbit or Smokeview-style navigation).
 */
public class SwitchingToolFunc<T extends CursorTool> implements IToolFunction<T> {
    private final IToolFunction<T>[] d_funcs;
    /**
     * Index into d_funcs; nothing checks its range, so an index outside the array throws
     * ArrayIndexOutOfBoundsException at the next forwarded call rather than when it is set.
     */
    private int d_current;
    /** the tool the function is active for, or null */
    private T d_activeTool;

    @SafeVarargs
    public SwitchingToolFunc(int current, IToolFunction<T>... funcs) {
        // The array is stored as passed and current is not checked, so new SwitchingToolFunc(1,
        // orbit) builds but fails on its first getCurrentFunc.
        d_funcs = funcs;
        d_current = current;
    }

    public IToolFunction<T> getCurrentFunc() {
        return d_funcs[d_current];
    }

    /** Switches to the function of the given index, moving an active tool over to it. */
    public void setCurrentFunc(int ix) {
        // Switching to the current index returns early, so an active tool is not deactivated and
        // reactivated on the same function.
        if (ix == d_current)
            return;
        T tool = d_activeTool;
        // The old function must be deactivated before d_current changes, because getCurrentFunc
        // reads d_current.
        if (tool != null)
            getCurrentFunc().deactivate(tool);
        d_current = ix;
        // With no active tool only the index changes; the new function gets its activate call when
        // the tool is next activated.
        if (tool != null)
            getCurrentFunc().activate(tool);
    }

    @Override
    public void activate(T tool) {
        // Recorded so that a later setCurrentFunc knows which tool to move to the new function.
        d_activeTool = tool;
        getCurrentFunc().activate(tool);
    }

    @Override
    public void deactivate(T tool) {
        // Cleared after forwarding, so a switch made while inactive changes only the index and
        // activates nothing.
        getCurrentFunc().deactivate(tool);
        d_activeTool = null;
    }

    @Override
    public Cursor getCursor(T tool) { return getCurrentFunc().getCursor(tool); }

    @Override
    public boolean showDragGuides(T tool) { return getCurrentFunc().showDragGuides(tool); }

    @Override
    public boolean isDrawable(T tool) { return getCurrentFunc().isDrawable(tool); }

    @Override
    public boolean isAltMenuAccessEnabled() { return getCurrentFunc().isAltMenuAccessEnabled(); }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) { return getCurrentFunc().getSnapInfo(tool); }

    @Override
    public ISnapConstraint getSnapConstraint(T tool) { return getCurrentFunc().getSnapConstraint(tool); }

    @Override
    public ISnapConstraint getDefaultConstraint(T tool) { return getCurrentFunc().getDefaultConstraint(tool); }

    @Override
    public String getStatusMessage(T tool) { return getCurrentFunc().getStatusMessage(tool); }

    @Override
    public void cancel(T tool) { getCurrentFunc().cancel(tool); }

    @Override
    public void mousePressed(T tool, MouseEvent e) { getCurrentFunc().mousePressed(tool, e); }

    @Override
    public void mouseReleased(T tool, MouseEvent e) { getCurrentFunc().mouseReleased(tool, e); }

    @Override
    public void mouseMoved(T tool, MouseEvent e) { getCurrentFunc().mouseMoved(tool, e); }

    @Override
    public void mouseDragged(T tool, MouseEvent e) { getCurrentFunc().mouseDragged(tool, e); }

    @Override
    public void mouseEntered(T tool, MouseEvent e) { getCurrentFunc().mouseEntered(tool, e); }

    @Override
    public void mouseExited(T tool, MouseEvent e) { getCurrentFunc().mouseExited(tool, e); }

    @Override
    public void mouseWheelMoved(T tool, MouseWheelEvent e) { getCurrentFunc().mouseWheelMoved(tool, e); }

    @Override
    public void keyPressed(T tool, KeyEvent e) { getCurrentFunc().keyPressed(tool, e); }

    @Override
    public void keyReleased(T tool, KeyEvent e) { getCurrentFunc().keyReleased(tool, e); }

    @Override
    public boolean animate(T tool, IAnimSession session) { return getCurrentFunc().animate(tool, session); }

    @Override
    public boolean enableZoomAboutPoint(T tool) { return getCurrentFunc().enableZoomAboutPoint(tool); }
}
