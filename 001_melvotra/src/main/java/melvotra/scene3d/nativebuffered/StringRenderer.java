package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.io.nativexfer.Native;

/**
 * A text label at a world point, drawn by a TextRenderer.
 */
public class StringRenderer
    extends Object3D
    implements IRenderable
{
    private enum Methods {
        setRenderer,
        setString,
        setColor,
        setLocation
    }

    public StringRenderer() {}

    @Override
    public Class<?> resolveNativeClass() {
        return StringRenderer.class;
    }

    private void exec( Methods m, Object... args ) {
        Native.manager.execMethod( StringRenderer.class, this, m, args );
    }

    public void setRenderer( TextRenderer renderer ) {
        exec( Methods.setRenderer, renderer );
    }

    public void setString( String s ) {
        exec( Methods.setString, s );
    }

    /**
     * The text colour; null for the renderer's font colour.
     */
    public void setColor( Color c ) {
        // Always two arguments: the flag tells whether a colour was given, and black fills the
        // colour argument when it was not, so the call's layout never changes.
        exec( Methods.setColor, c != null, c == null ? Color.BLACK : c );
    }

    /**
     * @param offset screen offset of the text from the point in pixels; null for none
     */
    public void setLocation( Point3d p, Point2d offset ) {
        // A null offset is sent as (0, 0), so the call always carries a 2D offset.
        Point2d off = offset == null ? new Point2d() : offset;
        exec( Methods.setLocation, p, off );
    }
}
