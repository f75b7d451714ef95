/*
 * Java peer of the native axes inset. Each setter forwards its argument to the native object
 * through Native.manager, naming the target method by a Methods constant, so the native side holds
 * the camera and colours.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.Native;

/**
 * The small axes inset, turned with a base camera.
 */
public class AxesScene
    extends Object3D
{
    /**
     * Each constant identifies one native method for exec; the setters use only these.
     */
    private enum Methods {
        setBaseCamera,
        setAxisColor,
        setBoxColor,
        setTextColor,
        setBackgroundColor
    }

    public AxesScene() {}

    @Override
    public Class<?> resolveNativeClass() {
        return AxesScene.class;
    }

    private void exec( Methods m, Object... args ) {
        Native.manager.execMethod( AxesScene.class, this, m, args );
    }

    public void setBaseCamera( Camera cam ) {
        exec( Methods.setBaseCamera, cam );
    }

    public void setAxisColor( Color c ) {
        exec( Methods.setAxisColor, c );
    }

    public void setBoxColor( Color c ) {
        exec( Methods.setBoxColor, c );
    }

    public void setTextColor( Color c ) {
        exec( Methods.setTextColor, c );
    }

    public void setBackgroundColor( Color c ) {
        exec( Methods.setBackgroundColor, c );
    }
}
