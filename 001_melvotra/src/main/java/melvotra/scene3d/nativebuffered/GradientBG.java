package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.Native;

/**
 * A background shaded from one colour to another along a direction, with the blend centred at an
 * offset.
 */
public class GradientBG
    extends Object3D
{
    private enum Methods {
        setDirection,
        setColors
    }

    /**
     * @param dx x of the gradient direction
     * @param dy y of the gradient direction
     * @param offset position of the blend centre along the direction
     */
    public GradientBG( float dx, float dy, float offset ) {
        // Direction and offset go out in a single call and no Java copy is kept, so they cannot be
        // read back.
        Native.manager.execMethod( GradientBG.class, this, Methods.setDirection, dx, dy, offset );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return GradientBG.class;
    }

    public void setColors( Color c1, Color c2 ) {
        // The colours are not kept on the Java side either.
        Native.manager.execMethod( GradientBG.class, this, Methods.setColors, c1, c2 );
    }
}
