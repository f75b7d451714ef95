package melvotra.io.nativexfer;

/**
 * A native object whose state is mirrored to its peer (see INativelyMirrored).
 */
public abstract class ANativelyMirrored
    extends ANativeObject
    implements INativelyMirrored
{
    private NativeMirroredHelper d_mirrorHelper = new NativeMirroredHelper( this );

    protected ANativelyMirrored() {}

    protected ANativelyMirrored( Integer key, long cptr ) {
        super( key, cptr );
    }

    @Override
    public void markNativeDirty() {
        d_mirrorHelper.markNativeDirty();
    }

    @Override
    public void markNativeClean() {
        d_mirrorHelper.markNativeClean();
    }

    public void pauseUpdates() {
        d_mirrorHelper.pauseUpdates();
    }

    public void resumeUpdates() {
        d_mirrorHelper.resumeUpdates();
    }

    /**
     * A copy with a peer and a mirror helper of its own.
     */
    @Override
    public ANativelyMirrored clone() {
        ANativelyMirrored copy = (ANativelyMirrored) super.clone();
        copy.d_mirrorHelper = new NativeMirroredHelper( copy );
        return copy;
    }
}
