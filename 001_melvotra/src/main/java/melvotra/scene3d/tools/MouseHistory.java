package melvotra.scene3d.tools;

import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.scene3d.navtools.CursorTool;

/**
 * The points a drawing tool has been given: committed ones (clicked, or entered) and a trailing
 * uncommitted one that follows the cursor. A press starts a point, a release commits it; listeners
 * hear of every point, the trailing ones too (a tool previews with them and finishes on committed ones).
 */
public class MouseHistory
{
    /**
     * One point of the history.
     */
    public static class Point
    {
        public final Point3d p;
        public final boolean committed;
        /** True when the point was placed by dragging rather than clicking. */
        public final boolean dragged;
        /** The snap the point was taken from. */
        public final CursorTool.SnapInfo snap;

        public Point( Point3d p, boolean committed, boolean dragged, CursorTool.SnapInfo snap ) {
            this.p = p;
            this.committed = committed;
            this.dragged = dragged;
            this.snap = snap;
        }
    }

    public interface IListener
    {
        void pointAdded( MouseHistory history, Point p );
    }

    /**
     * There is at most one uncommitted point, and it is always the last element. setTrailing and
     * commit both drop it before adding.
     */
    private final Deque<Point> d_points = new ArrayDeque<>();
    private final List<IListener> d_listeners = new ArrayList<>();
    private boolean d_duplicatesAllowed = true;
    private boolean d_pressed = false;
    private boolean d_dragged = false;

    public MouseHistory() {}

    public void addListener( IListener l ) {
        d_listeners.add( l );
    }

    /**
     * Whether a committed point may equal the one committed before it.
     */
    public void setDuplicatesAllowed( boolean allowed ) {
        d_duplicatesAllowed = allowed;
    }

    /**
     * Listeners and the duplicates setting are kept.
     */
    public void reset() {
        d_points.clear();
        d_pressed = false;
        d_dragged = false;
    }

    private static Point3d location( CursorTool.SnapInfo si ) {
        // The last constrained point, or the reference snap when no constraint applied.
        return si.constrained.isEmpty() ? si.referenceSnap : si.constrained.getLast();
    }

    private void setTrailing( CursorTool.SnapInfo si, boolean dragged ) {
        if( !d_points.isEmpty() && !d_points.getLast().committed )
            d_points.removeLast();
        // The location is copied, so later changes to si do not move the stored point.
        Point pt = new Point( new Point3d( location( si ) ), false, dragged, si );
        d_points.addLast( pt );
        fire( pt );
    }

    /**
     * Adds a point, committed or as the trailing one; either is reported to the listeners. A null
     * point is ignored.
     */
    public void addPoint( CursorTool.SnapInfo si, boolean commit ) {
        if( si == null )
            return;
        if( !commit ) {
            setTrailing( si, false );
            return;
        }
        commit( si, false );
    }

    private void commit( CursorTool.SnapInfo si, boolean dragged ) {
        Point3d p = location( si );
        // The trailing point is dropped before the duplicate check. A rejected duplicate therefore
        // leaves no trailing point and fires nothing.
        if( !d_points.isEmpty() && !d_points.getLast().committed )
            d_points.removeLast();
        Point3d last = getLastCommitted();
        if( !d_duplicatesAllowed && last != null && last.epsilonEquals( p, 1e-9 ) )
            return;
        Point pt = new Point( new Point3d( p ), true, dragged, si );
        d_points.addLast( pt );
        fire( pt );
    }

    private void fire( Point pt ) {
        // Iterates over a copy, so a listener may add listeners while being notified.
        for( IListener l : new ArrayList<>( d_listeners ) )
            l.pointAdded( this, pt );
    }

    public void mouseMoved( CursorTool tool, MouseEvent e, CursorTool.SnapInfo si ) {
        if( si != null )
            setTrailing( si, false );
    }

    public void mousePressed( CursorTool tool, MouseEvent e, CursorTool.SnapInfo si ) {
        // Only the first button starts a point. The press only moves the trailing point; the
        // release commits it.
        if( e.getButton() != MouseEvent.BUTTON1 )
            return;
        d_pressed = true;
        d_dragged = false;
        if( si != null )
            setTrailing( si, false );
    }

    public void mouseDragged( CursorTool tool, MouseEvent e, CursorTool.SnapInfo si ) {
        // Drags without a first-button press seen by this history are ignored.
        if( !d_pressed )
            return;
        d_dragged = true;
        if( si != null )
            setTrailing( si, true );
    }

    public void mouseReleased( CursorTool tool, MouseEvent e, CursorTool.SnapInfo si ) {
        if( e.getButton() != MouseEvent.BUTTON1 || !d_pressed )
            return;
        // Cleared even when si is null, in which case nothing is committed. The dragged flag set
        // during the press goes with the commit.
        d_pressed = false;
        if( si != null )
            commit( si, d_dragged );
    }

    /**
     * Drops the trailing uncommitted point, leaving the committed ones.
     */
    public void finalizePoints() {
        if( !d_points.isEmpty() && !d_points.getLast().committed )
            d_points.removeLast();
    }

    public Deque<Point> getHistory() {
        // The live deque, not a copy.
        return d_points;
    }

    public boolean isEmpty() {
        return d_points.isEmpty();
    }

    /** All points, the trailing one included. */
    public int size() {
        return d_points.size();
    }

    public int committedSize() {
        int n = 0;
        for( Point p : d_points )
            if( p.committed )
                n++;
        return n;
    }

    public Point3d getLastCommitted() {
        // Returns the stored point itself, not a copy; null when nothing is committed.
        for( java.util.Iterator<Point> it = d_points.descendingIterator(); it.hasNext(); ) {
            Point p = it.next();
            if( p.committed )
                return p.p;
        }
        return null;
    }

    public List<Point3d> getAllPoints() {
        List<Point3d> l = new ArrayList<>();
        for( Point p : d_points )
            l.add( p.p );
        return l;
    }

    public List<Point3d> getCommittedPoints() {
        List<Point3d> l = new ArrayList<>();
        for( Point p : d_points )
            if( p.committed )
                l.add( p.p );
        return l;
    }
}
