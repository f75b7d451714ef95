package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;

/**
 * The root of what a render surface draws: a viewport and the layout of render components in
 * it.
 */
public class RenderPanel
    extends Object3D
{
    private enum Methods {
        setLayoutManager,
        setViewport,
        layoutComponents,
        add
    }

    /**
     * Null until setLayoutManager or the first add.
     */
    private OverlayLayout d_layout;
    /**
     * An empty viewport until setViewport is called.
     */
    private Viewport d_viewport = new Viewport( 0, 0, 0, 0 );

    public RenderPanel() {}

    protected RenderPanel( Integer key, long cptr ) {
        super( key, cptr );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return RenderPanel.class;
    }

    public void setLayoutManager( OverlayLayout layout ) {
        d_layout = layout;
        Native.manager.execMethod( RenderPanel.class, this, Methods.setLayoutManager, layout );
    }

    /**
     * Adds a component to the panel's layout (a new overlay layout when it has none).
     */
    public void add( ANativeObject comp ) {
        // The first add creates and sends a default layout, and later adds reuse it.
        if( d_layout == null )
            setLayoutManager( new OverlayLayout() );
        d_layout.add( comp );
    }

    public void setViewport( int x, int y, int w, int h ) {
        d_viewport = new Viewport( x, y, w, h );
        Native.manager.execMethod( RenderPanel.class, this, Methods.setViewport, x, y, w, h );
    }

    public Viewport getViewport() {
        return d_viewport;
    }

    public void layoutComponents() {
        // Layout runs only on the native side; nothing in Java changes.
        Native.manager.execMethod( RenderPanel.class, this, Methods.layoutComponents );
    }
}
