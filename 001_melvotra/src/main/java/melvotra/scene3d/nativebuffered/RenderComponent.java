/*
 * Ties an AWT Canvas to a native rendering context held by a helper RenderWindow. addNotify
 * creates the native resources from the sharing surface and SurfaceProps, and removeNotify flushes
 * and frees them. Render requests pass through an ARenderCounter to forceRender, which runs the
 * one Painter on the AWT event thread; the Painter locks the window, calls the pluggable renderer
 * and unlocks. Layout, size, properties and surface queries are delegated to the helper window,
 * whose key also names the native resources. The d_canRender flag, shared by the notify methods
 * and the Painter, gates every render.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import melvotra.io.nativexfer.Native;
import melvotra.util.IPropertySet;

/** AWT canvas that renders through a helper RenderWindow.
 *
 * @see RenderWindow
 */
public class RenderComponent
    extends Canvas
    implements IConcreteRenderSurface
{
    /**
     * Set once initResources has run, even if it failed, and reset only in removeNotify; while
     * set, init is not retried and setSharingSurface asserts.
     */
    private boolean d_nativeSurfaceCreated = false;
    /**
     * False before addNotify, after removeNotify and while a Painter run is drawing.
     */
    private boolean d_canRender = false; // anti-reentrant render
    /**
     * True only after a successful native init; it decides whether init listeners run now or are
     * queued.
     */
    private boolean d_resourcesValid = false;
    private final SurfaceProps d_props;

    private final RenderWindow d_helperSurface;

    /**
     * Called by the Painter with the helper window and clipping viewport; the default
     * RenderWindow::render calls render(viewport) on that window.
     */
    private BiConsumer<RenderWindow,Viewport> d_renderer;

    private final Painter d_painter;

    /**
     * Listeners waiting for a successful init; they run once and are then cleared.
     */
    private final List<Consumer<RenderComponent>> d_resourceInitListeners;

    /**
     * The pause, render and resume methods below delegate to this counter; its callbacks reach
     * forceRender and build a full-canvas viewport.
     */
    private final ARenderCounter d_renderCounter = new ARenderCounter() {
            @Override
            protected void forceRender( Viewport clippingVP ) {
                RenderComponent.this.forceRender( clippingVP );
            }

            @Override
            protected Viewport getFullVP() {
                return new Viewport( 0,0,
                                     RenderComponent.this.getWidth(),
                                     RenderComponent.this.getHeight() );
            }
        };

    private native void lock( int windowKey );
    private native void unlock( int windowKey );
    private native boolean initResources( int key,
                                          int sharingKey,
                                          int compositionType,
                                          int multisamples,
                                          int nSurfs,
                                          int[] nColorBits, int nAccumBitPlanes, int[] nAccumColorBits, int nDepthBits, int nStencilBits );
    private native void   freeResources( int key );

    /**
     * Each of these helpers hands one native call to Native.invokeAndWait, keyed by the helper
     * window's key.
     */
    private void lock() {
        Native.invokeAndWait( new Runnable() {
                public void run() {
                    lock( getKey() );
                }
            } );
    }
    private void unlock() {
        Native.invokeAndWait( new Runnable() {
                public void run() {
                    unlock( getKey() );
                }
            } );
    }
    private void freeResources() {
        Native.invokeAndWait( new Runnable() {
                public void run() {
                    freeResources( getKey() );
                }
            } );
    }

    /**
     * A null sharing surface is sent as key 0; SurfaceProps fields pass through unchanged, with
     * compType as its ordinal, and the native boolean becomes the result.
     */
    private boolean initResources( final IRenderSurface sharingSurface  ) {
        return Native.invokeAndWait( new Callable<Boolean>() {
                public Boolean call() {
                    int shareKey = (sharingSurface == null)
                        ? 0
                        : sharingSurface.getKey();
                    SurfaceProps p = d_props;
                    return initResources( getKey(),
                                          shareKey,
                                          p.compType.ordinal(),
                                          p.multisamples,
                                          p.nSurfs,
                                          p.nColorBits,
                                          p.nAccumBitPlanes,
                                          p.nAccumColorBits,
                                          p.nDepthBits,
                                          p.nStencilBits );
                } } );
    }

    public RenderComponent() {
        this( new SurfaceProps() );
    }
    public RenderComponent( SurfaceProps props ) {
        this( props, null );
    }
    public RenderComponent( IRenderSurface sharingSurface ) {
        this( new SurfaceProps(), sharingSurface );
    }
    public RenderComponent( SurfaceProps props,
                            IRenderSurface sharingSurface ) {
        // The sharing surface goes to the helper window, where initResources later reads it.
        d_helperSurface = new RenderWindow( sharingSurface );
        d_renderer = RenderWindow::render;
        d_painter = new Painter();
        // A 0x0 minimum size lets layout managers shrink the canvas completely.
        setMinimumSize( new Dimension(0,0) );
        d_resourceInitListeners = new ArrayList<>();
        d_props = props;
    }

    // Runs immediately if resources are already valid, otherwise once they are.
    public void addResourceInitListener( Consumer<RenderComponent> listener ) {
        // Runs on the caller's thread; after a failed init the listener waits until a later
        // successful init, which can only follow removeNotify and a new addNotify.
        if( d_resourcesValid ) {
            listener.accept( this );
        } else {
            d_resourceInitListeners.add( listener );
        }
    }

    /**
     * The Painter reads this field on each run, so a swap takes effect from the next frame.
     */
    public void setRenderer( BiConsumer<RenderWindow,Viewport> renderer ) {
        d_renderer = renderer;
    }
    public void setToDefaultRenderer() {
        d_renderer = RenderWindow::render;
    }

    public RenderWindow getRenderSurface() {
        return d_helperSurface;
    }

    public boolean isInitialized() {
        return d_nativeSurfaceCreated;
    }
    
    public void setSharingSurface( IRenderSurface sharingSurface ) {
        // Checked only with assertions enabled; once the native surface exists the sharing choice
        // is fixed.
        assert( !d_nativeSurfaceCreated );
        d_helperSurface.setSharingSurface( sharingSurface );
    }
    
    @Override
    public Cursor getCursor() {
        // Returns the parent's wait cursor while it is set, so the busy cursor also shows over the
        // canvas.
        Container parent = getParent();
        if( parent != null ) {
            Cursor pcursor = parent.getCursor();
            if( pcursor.equals
                (Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) ) ) {
                return pcursor;
            }
        }
        return super.getCursor();
    }

    public boolean initResources() {
        // Runs at most once per native lifetime; later calls just return the stored result.
        if( !d_nativeSurfaceCreated ) {
            // Check if shared component valid yet.
            IRenderSurface sharingSurf = d_helperSurface.getSharingSurface();
            // If A shares with a B that is not yet initialized, A tells B to share with A and
            // creates its own context unshared (key 0), so B's later init shares A's context.
            if( sharingSurf instanceof RenderComponent ) {
                RenderComponent shareComp = (RenderComponent) sharingSurf;
                if( !shareComp.isInitialized() ) {
                    // Make sure shared component is valid, and use our
                    // context instead.
                    shareComp.setSharingSurface( this );
                    sharingSurf = null;
                }
            }
            d_resourcesValid = initResources( sharingSurf );

            // Set even on failure, so the Painter's defensive call does not retry init on every
            // frame.
            d_nativeSurfaceCreated = true;

            if( d_resourcesValid ) {
                for( Consumer<RenderComponent> listener :
                     d_resourceInitListeners ) {
                    listener.accept(this);
                }
                // Cleared so each queued listener runs exactly once.
                d_resourceInitListeners.clear();
            }
        }
        return d_resourcesValid;
    }

    @Override
    public float getZValue( int sx, int sy ) {
        return d_helperSurface.getZValue( sx, sy );
    }

    @Override
    public void setSize( int width, int height ) {
        // Keeps the helper window the same size as the canvas.
        super.setSize( width, height );
        d_helperSurface.setSize( width, height );
    }

    @Override
    public void setBounds( int x, int y,
                           int width, int height ) {
        super.setBounds( x,y, width,height );
        // Layout managers resize through setBounds, so the helper size is synced here as well.
        d_helperSurface.setSize( width, height );
    }

    @Override
    public void setRootPanel( RenderPanel layout ) {
        d_helperSurface.setRootPanel( layout );
    }

    @Override
    public RenderPanel getRootPanel() {
        return d_helperSurface.getRootPanel();
    }

    @Override
    public void updateLayout() {
        d_helperSurface.updateLayout();
    }

    @Override
    public <T> void setProp( IPropertySet.Prop<T> prop, T value ) {
        d_helperSurface.setProp( prop, value );
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // Rendering is allowed only once the AWT peer exists, before native resources are created
        // below.
        d_canRender = true;

        setVisible( false );
        setVisible( true );

        initResources();
    }

    @Override
    public void removeNotify() {
        // Disabled first, so a Painter run still queued on the event thread returns without
        // drawing.
        d_canRender = false;
        // Make sure all pending operations are flushed on the object
        // about to be dumped out of existence.
        Native.manager.flush();

        // Frees by key, then resets both flags so the next addNotify creates the resources again
        // and runs any waiting listeners.
        freeResources();
        d_nativeSurfaceCreated = false;
        d_resourcesValid = false;
        
        super.removeNotify();
    }

    public void redraw() {
        render();
    }

    @Override
    public void update(Graphics g) {
        // Canvas.update clears the background before painting; calling paint directly skips that
        // clear.
        paint(g);
    }

    @Override
    public void repaint() {
        super.repaint();
    }
    
    @Override
    public void paint(Graphics g) {
        // We don't allow partial updates for OpenGL components; it's all
        // or nothing.
        render( new Viewport( 0,0,getWidth(),getHeight() ) );
    }

    
    /**
     * With one shared Painter, several queued runs each draw with whatever viewport was stored
     * last, because the field is read at run time.
     */
    protected synchronized void forceRender( Viewport clippingVP ) {
        d_painter.d_clippingVP = clippingVP;
        
        if( EventQueue.isDispatchThread() ) {
            d_painter.run();
        } else {
            try {
                EventQueue.invokeLater( d_painter );
            } catch( Exception e ) {
                System.err.println( "Render thread interrupted." );
            }
        }
    }


    private class Painter
        implements Runnable
    {
        /**
         * Volatile because the caller's thread writes it and the event thread reads it.
         */
        private volatile Viewport d_clippingVP;
        
        public void run() {
            // Returns when the canvas is detached or a render is already in progress on this
            // Painter.
            if( !d_canRender ) {
                return;
            }
            // Anti-reentrant
            d_canRender = false;

            // Sends pending native commands before drawing so the frame reflects them.
            Native.manager.flush();

            // Defense
            initResources();

            // The timer covers lock, render and unlock.
            d_helperSurface.getFPSTimer().start();
            lock();
            try {
                d_renderer.accept( d_helperSurface, d_clippingVP );
            } finally {
                // Unlock, the FPS timer stop and the re-enable run even if the renderer
                // throws, so the canvas keeps rendering.
                unlock();
                d_helperSurface.getFPSTimer().stop();

                d_canRender = true;
            }
        }
    }

    /**
     * The helper window's key, used by lock, unlock, init and free and as this component's sharing
     * key.
     */
    public Integer getKey() {
        return d_helperSurface.getKey();
    }

    /**
     * Flips AWT's top-down y to bottom-up: with height 100, a rect at y 10 of height 20 gives y =
     * 100 - 30 - 1 = 69; null gives the full canvas.
     */
    private final Viewport rectToVp( Rectangle r ) {
        if( r == null )
            return new Viewport(0,0,
                                getWidth(),
                                getHeight());
        int width = r.width;
        int height = r.height;
        int x = r.x;
        int y = getHeight() - (r.y + r.height) - 1;
        return new Viewport( x, y, width, height );
    }

    public void pauseRender() {
        d_renderCounter.pauseRender();
    }

    public void render() {
        d_renderCounter.render();
    }

    public void render( Viewport clippingVP ) {
        d_renderCounter.render( clippingVP );
    }

    public void resumeRender() {
        d_renderCounter.resumeRender();
    }
    public void resumeRender( boolean render ) {
        d_renderCounter.resumeRender( render );
    }

    
    /**
     * These queries delegate to the helper window and its native surface.
     */
    @Override
    public OpenGLInfo getOpenGLInfo() {
        return d_helperSurface.getOpenGLInfo();
    }
    @Override
    public Adapter getAdapter() {
        return d_helperSurface.getAdapter();
    }

    @Override
    public SurfPrefs testRenderPrefs() {
        return d_helperSurface.testRenderPrefs();
    }

    @Override
    public boolean getMaterialShadersEnabled() {
        return d_helperSurface.getMaterialShadersEnabled();
    }

    @Override
    public void setMaterialShadersEnabled( boolean enabled,
                                           boolean clearCacheOnDisable ) {
        d_helperSurface.setMaterialShadersEnabled( enabled,
                                                   clearCacheOnDisable );
    }
}
