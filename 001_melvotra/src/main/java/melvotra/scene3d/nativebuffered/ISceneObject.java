package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativelyMirrored;
import melvotra.io.nativexfer.NativeMirroredHelper;

/**
 * A scene object whose state is mirrored to its native peer (see INativelyMirrored); it can be
 * shown and selected.
 */
public abstract class ISceneObject
    extends Object3D
    implements INativelyMirrored
{
    /**
     * One helper per object. The dirty, clean, pause and resume calls all go through it, so they
     * share its state.
     */
    private final NativeMirroredHelper d_mirrorHelper = new NativeMirroredHelper( this );

    /**
     * Selection is left to each subclass; nothing here records it.
     */
    public abstract void setSelected( boolean selected );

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
}
