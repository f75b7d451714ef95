package melvotra.scene3d.manip;

import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.node.IGeomNode;

/**
 * A change of a manipulation.
 */
public class ManipEvent
{
    public enum Type {
        /** A handle was grabbed. */
        MANIP_STARTED,
        /** The set of handles changed. */
        HANDLES_MODIFIED,
        /** Another handle became the selected one. */
        ACTIVE_HANDLE_CHANGED,
        /** The handle was let go (see isCommitted). */
        MANIP_ENDED
    }

    /**
     * Fields that do not apply to the type hold whatever the creator passed.
     */
    private final Type d_type;
    private final IHandle d_oldHandle;
    private final boolean d_committed;
    private final IGeomNode d_newNode;

    public ManipEvent( Type type, IHandle oldHandle, boolean committed, IGeomNode newNode ) {
        d_type = type;
        d_oldHandle = oldHandle;
        d_committed = committed;
        d_newNode = newNode;
    }

    public Type getType() {
        return d_type;
    }

    /** For ACTIVE_HANDLE_CHANGED: the handle selected before. */
    public IHandle getOldHandle() {
        return d_oldHandle;
    }

    /** For MANIP_ENDED: whether the change is to be kept. */
    public boolean isCommitted() {
        return d_committed;
    }

    /** For MANIP_ENDED: the manipulated geometry. */
    public IGeomNode getNewNode() {
        // May be null when the manipulation was not committed.
        return d_newNode;
    }
}
