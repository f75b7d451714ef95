/*
 * Handle for a native origin marker. Colour and transform go straight to the native side as method
 * calls and nothing is kept in Java, so there are no getters.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Matrix4d;

import melvotra.io.nativexfer.Native;

/**
 * The origin marker.
 */
public class OriginDisp
    extends Object3D
    implements IRenderable
{
    private enum Methods {
        setColor,
        setTransform
    }

    public OriginDisp() {}

    @Override
    public Class<?> resolveNativeClass() {
        return OriginDisp.class;
    }

    public void setColor( Color c ) {
        Native.manager.execMethod( OriginDisp.class, this, Methods.setColor, c );
    }

    public void setTransform( Matrix4d xform ) {
        Native.manager.execMethod( OriginDisp.class, this, Methods.setTransform, xform );
    }
}
