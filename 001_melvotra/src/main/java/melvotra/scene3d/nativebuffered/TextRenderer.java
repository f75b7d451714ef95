package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.Native;

/**
 * Draws labels (StringRenderers) in a common font and style.
 */
public class TextRenderer
    extends Object3D
    implements IRenderable
{
    private enum Methods {
        setFontSize,
        setCamera,
        setPadding,
        setFontColor,
        setRenderType,
        setLeaderEnabled,
        setMode
    }

    public TextRenderer() {}

    @Override
    public Class<?> resolveNativeClass() {
        return TextRenderer.class;
    }

    /**
     * Every setter just forwards its value; nothing is kept on the Java side, which is why this
     * class has no getters.
     */
    private void exec( Methods m, Object... args ) {
        Native.manager.execMethod( TextRenderer.class, this, m, args );
    }

    public void setFontSize( float size ) {
        exec( Methods.setFontSize, size );
    }

    public void setCamera( Camera cam ) {
        exec( Methods.setCamera, cam );
    }

    /**
     * Space around the text in pixels: left, right, bottom, top.
     */
    public void setPadding( int[] padding ) {
        // The array is sent as it is, so it must hold the four values in the order above.
        exec( Methods.setPadding, padding );
    }

    public void setFontColor( Color c ) {
        exec( Methods.setFontColor, c );
    }

    /**
     * type and mode go over as plain ints with no range check here.
     */
    public void setRenderType( int type ) {
        exec( Methods.setRenderType, type );
    }

    /**
     * Draws a line from the label to its anchor point.
     */
    public void setLeaderEnabled( boolean enabled ) {
        exec( Methods.setLeaderEnabled, enabled );
    }

    public void setMode( int mode ) {
        exec( Methods.setMode, mode );
    }
}
