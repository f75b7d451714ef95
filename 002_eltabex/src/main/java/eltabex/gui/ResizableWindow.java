/*
 * Gives an undecorated window a bevelled border and a mouse handler on its root pane. The handler
 * turns the cursor into a resize arrow near the right or bottom edge and resizes the window while
 * such an edge is dragged. Pressing records which edges are grabbed, the start point and the start
 * bounds; dragging sets the size from those, so the window's location never moves.
 */
package eltabex.gui;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JWindow;

/**
 * An undecorated window the user can resize by dragging its right and bottom
 * edges.
 */
public class ResizableWindow extends JWindow {
    private static final long serialVersionUID = -6826059930402155735L;

    /** the width of the edge band that resizes, in pixels */
    private static final int EDGE = 5;

    public ResizableWindow() {
        init();
    }

    public ResizableWindow(Frame parent) {
        super(parent);
        init();
    }

    public ResizableWindow(Window parent) {
        super(parent);
        init();
    }

    private void init() {
        getRootPane().setBorder(BorderFactory.createRaisedBevelBorder());
        MouseAdapter resizer = new MouseAdapter() {
            private boolean d_right, d_bottom;
            private int d_startX, d_startY;
            private Rectangle d_startBounds;

            private void updateEdges(MouseEvent e) {
                // An edge counts as grabbed when the pointer is within EDGE pixels of it, e.g. x
                // of 195 or more on a 200-pixel-wide root pane.
                d_right = e.getX() >= getRootPane().getWidth() - EDGE;
                d_bottom = e.getY() >= getRootPane().getHeight() - EDGE;
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                updateEdges(e);
                int type = d_right && d_bottom ? Cursor.SE_RESIZE_CURSOR
                        : d_right ? Cursor.E_RESIZE_CURSOR : d_bottom ? Cursor.S_RESIZE_CURSOR : Cursor.DEFAULT_CURSOR;
                getRootPane().setCursor(Cursor.getPredefinedCursor(type));
            }

            @Override
            public void mousePressed(MouseEvent e) {
                updateEdges(e);
                d_startX = e.getXOnScreen();
                d_startY = e.getYOnScreen();
                // Each drag sizes the window from these start values plus the total pointer
                // movement since the press, rather than adding up step by step.
                d_startBounds = getBounds();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (d_startBounds == null || (!d_right && !d_bottom))
                    return;
                int w = d_startBounds.width + (d_right ? e.getXOnScreen() - d_startX : 0);
                int h = d_startBounds.height + (d_bottom ? e.getYOnScreen() - d_startY : 0);
                // The size never goes below 2*EDGE (10 pixels) on either side, so the edge bands
                // stay reachable; e.g. a start width of 300 dragged 50 to the left gives 250.
                setSize(Math.max(w, 2 * EDGE), Math.max(h, 2 * EDGE));
                // Lays out the content again for the new size.
                validate();
            }
        };
        getRootPane().addMouseListener(resizer);
        getRootPane().addMouseMotionListener(resizer);
    }
}
