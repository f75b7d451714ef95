package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.Native;

/**
 * A render component drawing renderables through a camera: a scene through its own camera, or a
 * list of renderables through a given camera.
 */
public class BasicRenderer
    extends Object3D
{
    public enum Mode {
        /** Draws, fitting the depth range first. */
        NORMAL,
        /** Only fits the depth range to the renderables; draws nothing. */
        Z_FIT_ONLY
    }

    private enum Methods {
        setCamera,
        add,
        remove,
        clear,
        setMode
    }

    /**
     * No camera is set here.
     */
    public BasicRenderer() {}

    public BasicRenderer( Scene scene ) {
        this( scene.getCamera(), scene );
    }

    public BasicRenderer( Camera camera, IRenderable... renderables ) {
        // The camera is set before any renderable is added.
        Native.manager.execMethod( BasicRenderer.class, this, Methods.setCamera, camera );
        for( IRenderable r : renderables )
            add( r );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return BasicRenderer.class;
    }

    public void add( IRenderable r ) {
        Native.manager.execMethod( BasicRenderer.class, this, Methods.add, r );
    }

    public void remove( IRenderable r ) {
        Native.manager.execMethod( BasicRenderer.class, this, Methods.remove, r );
    }

    public void clear() {
        Native.manager.execMethod( BasicRenderer.class, this, Methods.clear );
    }

    public void setMode( Mode mode ) {
        // The ordinal is sent, so the order of the Mode constants is part of the native interface.
        Native.manager.execMethod( BasicRenderer.class, this, Methods.setMode, mode.ordinal() );
    }
}
