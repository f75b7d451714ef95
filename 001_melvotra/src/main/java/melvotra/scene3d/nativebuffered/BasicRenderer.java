package melvotra.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    private final List<IRenderable> d_renderables = new ArrayList<>();

    public BasicRenderer() {}

    public BasicRenderer( Scene scene ) {
        this( scene.getCamera(), scene );
    }

    public BasicRenderer( Camera camera, IRenderable... renderables ) {
        Native.manager.execMethod( BasicRenderer.class, this, Methods.setCamera, camera );
        for( IRenderable r : renderables )
            add( r );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return BasicRenderer.class;
    }

    public void add( IRenderable r ) {
        d_renderables.add( r );
        Native.manager.execMethod( BasicRenderer.class, this, Methods.add, r );
    }

    public void remove( IRenderable r ) {
        d_renderables.remove( r );
        Native.manager.execMethod( BasicRenderer.class, this, Methods.remove, r );
    }

    public void clear() {
        d_renderables.clear();
        Native.manager.execMethod( BasicRenderer.class, this, Methods.clear );
    }

    public List<IRenderable> getRenderables() {
        return new ArrayList<>( d_renderables );
    }

    public void setMode( Mode mode ) {
        Native.manager.execMethod( BasicRenderer.class, this, Methods.setMode, mode.ordinal() );
    }
}
