/*
 * Java-side proxy for a native render surface: each call is named by a constant of the Methods
 * enum and sent through Native.manager to the native object, and getters read the reply back from
 * the same channel. Render requests (render, pauseRender, resumeRender) do not go native directly.
 * They go to an ARenderCounter, whose callbacks reach the subclass's forceRender with either the
 * given clipping viewport or a full viewport built from getWidth and getHeight. Subclasses supply
 * forceRender and inherit the forwarding for size, root panel, properties, OpenGL info, adapter
 * and render-preference queries.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Dimension;
import java.util.function.Supplier;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.FPSTimer;
import melvotra.util.IPropertySet;

public abstract class ARenderSurface
    extends ANativeObject
    implements IRenderSurface
{
    /**
     * Exposed through getFPSTimer so callers can time frames; no method of this class starts or
     * stops it.
     */
    private FPSTimer d_fpsTimer = new FPSTimer();

    private Thread d_animatingThread = null;
    /**
     * Receives the pause, render and resume calls below; its two callbacks route back into this
     * surface, to forceRender for drawing and to the native size for the full viewport.
     */
    private ARenderCounter d_renderCounter = new ARenderCounter() {
            @Override
            protected void forceRender(Viewport clippingVP) {
                ARenderSurface.this.forceRender( clippingVP );
            }

            @Override
            protected Viewport getFullVP() {
                // Builds the viewport from origin 0,0; getWidth and getHeight each query the
                // native size, so building it costs two round trips.
                return new Viewport( 0,0,
                                     ARenderSurface.this.getWidth(),
                                     ARenderSurface.this.getHeight() );
            }
        };


    protected abstract void forceRender(Viewport clippingVP);
        
    /**
     * Sends a new RenderPanel as the root panel as soon as the native object exists.
     */
    public ARenderSurface() {
        setRootPanel( new RenderPanel() );
    }

    /**
     * Wraps an already existing native object by key and pointer; unlike the default constructor
     * it sends no root panel.
     */
    protected ARenderSurface(Integer key, long cptr) {
        super(key,cptr);
    }

    @Override
    public Class resolveNativeClass() {
        // Returns this base class rather than the runtime class, matching the class that exec and
        // the getters pass to Native.manager.
        return ARenderSurface.class;
    }

    /**
     * Each constant identifies one forwarded call; the code passes it with ARenderSurface.class to
     * Native.manager.
     */
    private enum Methods {
        updateLayout,
        setRootPanel,
        getRootPanel,
        setSize,
        getSize,
        setProp,
        getOpenGLInfo,
        getAdapter,
        testRenderPrefs,
        setMaterialShadersEnabled,
        getMaterialShadersEnabled
    }

    /**
     * Used for calls whose result is not read back.
     */
    private void exec( Methods method,
                       Object...args ) {
        Native.manager.execMethod( ARenderSurface.class, this,
                                   method, args );
    }

    @Override
    public void setRootPanel( RenderPanel rootPanel ) {
        exec( Methods.setRootPanel, rootPanel );
    }

    @Override
    public RenderPanel getRootPanel() {
        return Native.manager.execGet( ARenderSurface.class, this,
                                       Methods.getRootPanel, RenderPanel.class );
    }

    @Override
    public void updateLayout() {
        exec( Methods.updateLayout );
    }

    @Override
    public void setSize( int width, int height ) {
        exec( Methods.setSize, width, height );
    }

    @Override
    public int getWidth() {
        // Each of getWidth and getHeight runs a full getSize query; call getSize once when both
        // values are needed.
        return getSize().width;
    }
    @Override
    public int getHeight() {
        return getSize().height;
    }

    public Dimension getSize() {
        // The reply is parsed by nb3dUtil::readDimension into a Dimension.
        return Native.manager.exec( ARenderSurface.class, this,
                                    Methods.getSize, nb3dUtil::readDimension );
    }

    public FPSTimer getFPSTimer() {
        return d_fpsTimer;
    }

    @Override
    public void pauseRender() {
        d_renderCounter.pauseRender();
    }

    @Override
    public void render() {
        d_renderCounter.render();
    }

    @Override
    public void render( Viewport clippingVP ) {
        d_renderCounter.render( clippingVP );
    }

    @Override
    public void resumeRender() {
        d_renderCounter.resumeRender();
    }

    @Override
    public void resumeRender( boolean render ) {
        d_renderCounter.resumeRender( render );
    }

    @Override
    public <T> void setProp( IPropertySet.Prop<T> prop,
                             T value ) {
        // Properties whose key is not an Integer are dropped silently, with no error.
        if( !(prop.key instanceof Integer) )
            return;
        Object v = value;
        // Compared by identity with the shared constant; its YesNoAuto value is sent as an
        // ordinal, so AUTO goes as 2, while other values such as the Double of
        // PROP_MAX_TEXTURE_ANISOTROPY are sent unchanged.
        if( prop == PROP_COMPRESS_SIZE4 ) {
            v = ((YesNoAuto) value).ordinal();
        }
        exec( Methods.setProp, prop.key, v );
    }

    @Override
    public OpenGLInfo getOpenGLInfo() {
        // Holding the write buffer across the call, the flush and every read keeps other writers
        // from mixing their commands into this request and reply.
        Native.manager.lockWriteBuffer();
        try {
            Native.manager.execMethod( ARenderSurface.class, this,
                                       Methods.getOpenGLInfo );
            // Flushes so the request reaches the native side before the reads below wait for its
            // answer.
            Native.manager.flush();

            // Read order must match the reply: vendor, renderer, the OpenGL version block, the
            // GLSL version block, then the build int.
            String vendor = Native.manager.readString();
            String renderer = Native.manager.readString();
            // One version block is a version string, major, minor and release ints, then a vendor
            // version string; it is read twice in a row.
            Supplier<VersionInfo> readVersion =
                () -> {
                String vstr = Native.manager.readString();
                int major = Native.manager.readInt();
                int minor = Native.manager.readInt();
                int release = Native.manager.readInt();
                String vendorVer = Native.manager.readString();
                return new VersionInfo( vstr,
                                        new Version( major, minor, release ),
                                        vendorVer );
            };

            VersionInfo version = readVersion.get();
            VersionInfo glslVersion = readVersion.get();
            int build = Native.manager.readInt();
            OpenGLInfo di =
                new OpenGLInfo( vendor,
                                renderer,
                                version,
                                glslVersion,
                                build );

            return di;
        } finally {
            // This unlock runs even if any read throws, so the write buffer is always released.
            Native.manager.unlockWriteBuffer();
        }
    }

    @Override
    public Adapter getAdapter() {
        int ival = Native.manager.execGet( ARenderSurface.class, this,
                                        Methods.getAdapter, Integer.class );
        // The native int indexes Adapter.values(), so 1 gives NVIDIA; a value outside 0 to 3
        // throws ArrayIndexOutOfBoundsException.
        return Adapter.values()[ ival ];
    }

    @Override
    public SurfPrefs testRenderPrefs() {
        // Fields are read in this order: two booleans, a float widened to double for
        // anisotropicFiltering, then an int for multisamples.
        return Native.manager.exec( ARenderSurface.class, this,
                                    Methods.testRenderPrefs, nm -> {
            SurfPrefs prefs = new SurfPrefs();
            prefs.vertexBuffers = nm.readBoolean();
            prefs.shaders = nm.readBoolean();
            prefs.anisotropicFiltering = nm.readFloat();
            prefs.multisamples = nm.readInt();
            return prefs;
        });
    }

    @Override
    public void setMaterialShadersEnabled( boolean enabled,
                                           boolean clearCacheOnDisable ) {
        Native.manager.execMethod
            ( ARenderSurface.class, this,
              Methods.setMaterialShadersEnabled, enabled, clearCacheOnDisable );
    }

    @Override
    public boolean getMaterialShadersEnabled() {
        return Native.manager.execGet
            ( ARenderSurface.class, this,
              Methods.getMaterialShadersEnabled, Boolean.class );
    }
}
