/*
 * Java peer of a native render component that clears buffers: the constructor sends which buffers
 * to clear, and setColor sends the clear colour, both as native method calls.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.Native;

/**
 * A render component that clears the colour and/or depth buffer.
 */
public class ClearableBackground
    extends Object3D
{
    private enum Methods {
        setClear,
        setColor
    }

    public ClearableBackground( boolean clearColor, boolean clearDepth ) {
        Native.manager.execMethod( ClearableBackground.class, this, Methods.setClear, clearColor, clearDepth );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return ClearableBackground.class;
    }

    public void setColor( Color c ) {
        Native.manager.execMethod( ClearableBackground.class, this, Methods.setColor, c );
    }
}
