/*
 * Scene object that shows a NativeImage as a raster with opacity, selection, visibility and a 4x4
 * transform. Each setter forwards one named call through Native.manager to the native peer, and
 * getImage reads the current image back.
 */
package melvotra.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;

import melvotra.geometry.GeomConstants;
import melvotra.io.nativexfer.Native;

public class RasterObj
    extends Object3D
    implements IRenderable
{
    private enum Methods {
        setImage,
        getImage,
        setOpacity,
        setSelected,
        setVisible,
        setTransform
    }

    static {
        // Runs nb3dUtil.registerTypes once at class initialization, before any constructor sends a
        // NativeImage or Matrix4d.
        nb3dUtil.registerTypes();
    }

    /**
     * Pushes a full default state to the native peer: no image, visible, not selected, identity
     * transform and opacity 1.
     */
    public RasterObj() {
        setImage( null );
        setVisible( true );
        setSelected( false );
        setTransform( GeomConstants.IDENTITY4d );
        setOpacity( 1f );
    }

    @Override
    public Class resolveNativeClass() {
        return RasterObj.class;
    }

    private void exec( Methods method,
                       Object...args ) {
        Native.manager.execMethod( RasterObj.class, this,
                                   method, args );
    }

    public void setSelected( boolean selected ) {
        exec( Methods.setSelected, selected );
    }

    @Override
    public void setVisible( boolean visible ) {
        exec( Methods.setVisible, visible );
    }

    public void setImage( NativeImage image ) {
        exec( Methods.setImage, image );
    }

    public NativeImage getImage() {
        // Round trip that returns the image the native side currently holds.
        return Native.manager.execGet
            ( RasterObj.class, this, Methods.getImage, NativeImage.class );
    }

    public void setTransform( Matrix4d xform ) {
        exec( Methods.setTransform, xform );
    }

    public void setOpacity(float opacity) {
        exec( Methods.setOpacity, opacity );
    }
}
