package melvotra.io.nativexfer;

/**
 * Dirty tracking of a natively mirrored object: marks are queued with Native.manager, or held
 * back while updates are paused (pauses nest).
 */
public class NativeMirroredHelper
{
    protected final INativelyMirrored d_owner;
    private int d_pauseCount = 0;
    /**
     * Kept while paused, so that resumeUpdates knows whether to queue.
     */
    private boolean d_dirty = false;

    public NativeMirroredHelper( INativelyMirrored owner ) {
        d_owner = owner;
    }

    public void markNativeDirty() {
        d_dirty = true;
        if( d_pauseCount == 0 )
            Native.manager.markDirty( d_owner );
    }

    public void markNativeClean() {
        d_dirty = false;
    }

    public void pauseUpdates() {
        d_pauseCount++;
    }

    public void resumeUpdates() {
        d_pauseCount--;
        // A mark made while paused is queued here once.
        if( d_pauseCount == 0 && d_dirty )
            Native.manager.markDirty( d_owner );
    }
}
