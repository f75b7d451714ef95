/*
 * Contract for a keyed render surface: sizing, the root RenderPanel layout, the render pause and
 * resume calls, integer-keyed properties, and queries for OpenGL info, the GPU adapter and tested
 * render features. It also holds the value types those queries return, the YesNoAuto setting and
 * two property constants. ARenderSurface implements it by forwarding to native code, and
 * RenderComponent by delegating to a helper RenderWindow.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.util.BitOptions;
import melvotra.util.IPropertySet;
import melvotra.util.Keyable;

// See ARenderSurface for implementation
public interface IRenderSurface
    extends Keyable
{
    /**
     * Order matters: ARenderSurface.setProp sends this enum as its ordinal, NO 0, YES 1, AUTO 2,
     * so reordering changes the value sent.
     */
    enum YesNoAuto {
        NO,
        YES,
        AUTO,
    }

    // 4 byte enum
    IPropertySet.Prop<YesNoAuto> PROP_COMPRESS_SIZE4 =
        new IPropertySet.Prop<>( 633075,
                                 YesNoAuto.AUTO );

    /**
     * Integer key with a Double default of 16.0; ARenderSurface.setProp passes its value on
     * unconverted.
     */
    IPropertySet.Prop<Double> PROP_MAX_TEXTURE_ANISOTROPY =
        new IPropertySet.Prop<>( 717615, 16.0 );


    // Backend GPU
    enum Adapter {
        /**
         * Order is part of the contract: ARenderSurface.getAdapter maps the native int by index, 0
         * AMD, 1 NVIDIA, 2 INTEL, 3 UNKNOWN.
         */
        AMD,
        NVIDIA,
        INTEL,
        UNKNOWN
    };

    void setSize( int width, int height );
    int getWidth();
    int getHeight();

    void setRootPanel( RenderPanel rootPanel );
    RenderPanel getRootPanel();
    void updateLayout();
    
    void repaint();
    
    void pauseRender();
    void render();
    void render( Viewport clippingVP );
    void resumeRender();
    void resumeRender( boolean render );

    <T> void setProp( IPropertySet.Prop<T> prop, T value );

    /**
     * Immutable triple of version numbers read from the native reply.
     */
    class Version {
        public final int major;
        public final int minor;
        public final int release;

        public Version( int major, int minor, int release ) {
            this.major = major;
            this.minor = minor;
            this.release = release;
        }
        /**
         * The no-argument form gives 1.1.0.
         */
        public Version() {
            this( 1, 1, 0 );
        }
    };

    class VersionInfo {
        public final String versionStr;
        public final Version version;
        public final String vendorVer;

        public VersionInfo( String versionStr, Version version, String vendorVer ) {
            this.versionStr = versionStr;
            this.version = version;
            this.vendorVer = vendorVer;
        }
        /**
         * Default holds empty strings and a 1.1.0 version.
         */
        public VersionInfo() {
            this( "", new Version(), "" );
        }
    };
    class OpenGLInfo {
        public final String vendor;
        public final String renderer;
        public final VersionInfo version;
        public final VersionInfo glslVersion;
        public final int build;

        public OpenGLInfo( String vendor,
                           String renderer,
                           VersionInfo version,
                           VersionInfo glslVersion,
                           int build ) {
            this.vendor = vendor;
            this.renderer = renderer;
            this.version = version;
            this.glslVersion = glslVersion;
            this.build = build;
        }
        /**
         * Default holds empty strings, default version blocks and a build of -1.
         */
        public OpenGLInfo() {
            this( "", "", new VersionInfo(), new VersionInfo(), -1 );
        }
    };

    OpenGLInfo getOpenGLInfo();
    /**
     * Joins vendor and renderer with one space; each call runs a full getOpenGLInfo query.
     */
    default String getRenderID() {
        OpenGLInfo info = getOpenGLInfo();
        return info.vendor + " " + info.renderer;
    }

    Adapter getAdapter();

    /**
     * The tested render features; read as bits too (VERTEX_BUFFERS, SHADERS, ANISOTROPIC,
     * MULTISAMPLE), always as the fields stand, at the places of the renderer's capability field
     * (4 = vertex buffers, 8 = shaders).
     */
    class SurfPrefs extends BitOptions {
        /**
         * Flag values used by getRaw, getAll and getAny.
         */
        public static final long VERTEX_BUFFERS = 4L, SHADERS = 8L, ANISOTROPIC = 16L, MULTISAMPLE = 32L;

        // Vertex buffers are actually in use
        public boolean vertexBuffers = true;
        // Shaders are actually in use
        public boolean shaders = true;
        // Nan = not supported
        public double anisotropicFiltering = Double.NaN;
        // < 0 = not supported
        public int multisamples = -1;

        /**
         * True when any one reduced setting holds: shaders off, vertex buffers off, anisotropy
         * supported at exactly 1.0, or exactly 0 multisamples; the defaults (true, true, NaN, -1)
         * give false.
         */
        public boolean isSafe() {
            return !shaders
                || !vertexBuffers
                || (!Double.isNaN( anisotropicFiltering ) && anisotropicFiltering == 1.0)
                || multisamples == 0;
        }

        @Override
        public long getRaw() {
            // With both booleans true, anisotropy 16.0 and 4 multisamples this gives 4|8|16|32 =
            // 60; the defaults give 12, since NaN anisotropy and -1 multisamples add no bits.
            return (vertexBuffers ? VERTEX_BUFFERS : 0L)
                | (shaders ? SHADERS : 0L)
                | (!Double.isNaN( anisotropicFiltering ) && anisotropicFiltering > 1.0 ? ANISOTROPIC : 0L)
                | (multisamples > 0 ? MULTISAMPLE : 0L);
        }

        @Override
        public boolean getAll(long options) {
            // True only if every requested bit is set; an empty mask of 0 always gives true, and
            // 12 gives true on the defaults.
            return (getRaw() & options) == options;
        }

        @Override
        public boolean getAny(long options) {
            // True if at least one requested bit is set; 0 always gives false, and 48 gives false
            // on the defaults.
            return (getRaw() & options) != 0L;
        }
    }

    SurfPrefs testRenderPrefs();

    void setMaterialShadersEnabled( boolean enabled,
                                    boolean clearCacheOnDisable );
    boolean getMaterialShadersEnabled();
}
