/*
 * Keeps the object being manipulated, the handles generated from its IManipulatable leaf geometry,
 * the selected handle and the state of one drag. Calls run in order: setSource, setSelectedHandle,
 * begin, modify any number of times, then end. begin and modify use the selected handle without a
 * null check, so a handle must be selected first. The source is taken out of the display manager's
 * scene for the drag and put back on end, and listeners receive HANDLES_MODIFIED,
 * ACTIVE_HANDLE_CHANGED, MANIP_STARTED and MANIP_ENDED events.
 */
package melvotra.scene3d.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.picking.ISnapConstraint;

/**
 * Manipulation of one object through the handles of its geometry: the source's handles, the
 * selected one, and a drag of it (begin, modify, end). While it is dragged the source's display
 * is hidden; listeners hear of every change.
 */
public class ManipMgr
{
    private final IDisplayMgr<? super IMutableGeomSrc> d_dispMgr;
    private final List<IManipListener> d_listeners = new ArrayList<>();

    private IMutableGeomSrc d_src;
    private List<IHandle> d_handles = Collections.emptyList();
    private IHandle d_selected;
    private boolean d_manipulating = false;
    private boolean d_modified = false;
    /**
     * Both points are copies of the points passed to begin and modify, so a caller may reuse its
     * own Point3d objects.
     */
    private Point3d d_begin, d_last;
    private ISnapConstraint d_constraint;

    public ManipMgr( IDisplayMgr<? super IMutableGeomSrc> dispMgr ) {
        d_dispMgr = dispMgr;
    }

    /**
     * Whether the object's geometry has handles.
     */
    public static boolean canManipulate( IMutableGeomSrc src ) {
        IGeomNode node = src.getGeom();
        // Only a leaf node, one without children, whose local geometry is IManipulatable has
        // handles.
        return node != null && node.getChildren().isEmpty() && node.getLocalGeom() instanceof IManipulatable;
    }

    public void addListener( IManipListener l ) {
        d_listeners.add( l );
    }

    private void fire( ManipEvent evt ) {
        // Iterates over a copy, so a listener may add listeners while an event is being delivered
        // without a ConcurrentModificationException.
        for( IManipListener l : new ArrayList<>( d_listeners ) )
            l.manipChanged( evt );
    }

    /**
     * Makes the object the one manipulated (null for none); a drag in progress is dropped.
     */
    public void setSource( IMutableGeomSrc src ) {
        if( src == d_src )
            return;
        // The drag is ended uncommitted first. This returns the old source to the scene and clears
        // d_manipulating, which lets the setSelectedHandle call below take effect.
        if( d_manipulating )
            end( false );
        d_src = src;
        // The old selection belongs to the old geometry's handles, so it is cleared before new
        // handles are made.
        setSelectedHandle( null );
        makeHandles();
    }

    /**
     * The source changed: its handles are made again.
     */
    public void updateSource( IMutableGeomSrc src ) {
        // Handles are not rebuilt during a drag, because the selected handle is in use.
        if( src == d_src && !d_manipulating )
            makeHandles();
    }

    private void makeHandles() {
        d_handles = d_src != null && canManipulate( d_src )
            ? new ArrayList<>( ((IManipulatable) d_src.getGeom().getLocalGeom()).generateManipHandles() )
            : Collections.emptyList();
        fire( new ManipEvent( ManipEvent.Type.HANDLES_MODIFIED, null, false, null ) );
    }

    public IMutableGeomSrc getCurrentManipObj() {
        return d_src;
    }

    public Collection<IHandle> getCurrentHandles() {
        return d_handles;
    }

    public boolean canManipulate() {
        return d_src != null && !d_handles.isEmpty();
    }

    public IHandle getSelectedHandle() {
        return d_selected;
    }

    public void setSelectedHandle( IHandle handle ) {
        // The selection stays fixed while a drag is in progress.
        if( handle == d_selected || d_manipulating )
            return;
        IHandle old = d_selected;
        d_selected = handle;
        fire( new ManipEvent( ManipEvent.Type.ACTIVE_HANDLE_CHANGED, old, false, null ) );
    }

    public boolean isManipulating() {
        return d_manipulating;
    }

    public boolean isManipulating( Object obj ) {
        return d_manipulating && obj == d_src;
    }

    public boolean isModified() {
        return d_modified;
    }

    public Point3d getManipBegin() {
        return d_begin;
    }

    public Point3d getManipLast() {
        return d_last;
    }

    public ISnapConstraint getManipConstraint() {
        return d_constraint;
    }

    /**
     * Grabs the selected handle at the given point.
     */
    public void begin( Point3d loc ) {
        d_begin = new Point3d( loc );
        d_last = new Point3d( loc );
        // The constraint comes from the handle at the grab point; it is passed to the handle's
        // begin and kept for getManipConstraint.
        d_constraint = d_selected.getConstraint( loc );
        d_selected.begin( loc, d_constraint );
        d_manipulating = true;
        d_modified = false;
        // The display manager may be null; in that case the source is not hidden.
        if( d_dispMgr != null )
            d_dispMgr.removeFromScene( Collections.singletonList( d_src ) );
        fire( new ManipEvent( ManipEvent.Type.MANIP_STARTED, null, false, null ) );
    }

    /**
     * Moves the grabbed handle to the point.
     */
    public void modify( Point3d loc ) throws ManipException {
        // If the handle throws, d_last and d_modified keep their earlier values.
        d_selected.modify( loc );
        d_last = new Point3d( loc );
        d_modified = true;
    }

    /**
     * Lets the handle go; with commit the listeners get the new geometry to keep.
     */
    public void end( boolean commit ) {
        // Calling end again or without a drag fires nothing, which makes the call in setSource
        // harmless.
        if( !d_manipulating )
            return;
        Object result = d_selected.end();
        d_manipulating = false;
        if( d_dispMgr != null )
            d_dispMgr.addToScene( Collections.singletonList( d_src ) );
        IGeomNode newNode = null;
        // The handle may return a whole node or a bare geometry. A bare geometry is wrapped in a
        // node that keeps the old transform and elements; any other result leaves newNode null.
        if( result instanceof IGeomNode ) {
            newNode = (IGeomNode) result;
        } else if( result instanceof IGeom ) {
            IGeomNode old = d_src.getGeom();
            newNode = GeomNodeUtil.newNode( old.getLocalTransform(), (IGeom) result, old.getLocalElements() );
        }
        // Committed requires all three conditions; for example, end(true) after a begin with no
        // modify sends committed false.
        fire( new ManipEvent( ManipEvent.Type.MANIP_ENDED, null, commit && d_modified && newNode != null, newNode ) );
    }
}
