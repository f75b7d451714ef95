/*
 * Handle for a native grid display: each setter forwards its arguments to the matching native
 * method. Only the spacing is also kept in a field, so that getSpacing can answer without asking
 * the native side.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.Native;

/**
 * The sketch grid of the plan views: lines every spacing units and points at their crossings.
 */
public class GridSnapperDisp
    extends Object3D
    implements IRenderable
{
    private enum Methods {
        setSpacing,
        setColors,
        setVisibility
    }

    private double d_spacing;

    public GridSnapperDisp( double spacing ) {
        // Goes through setSpacing so that the field and the native side start with the same value.
        setSpacing( spacing );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return GridSnapperDisp.class;
    }

    public double getSpacing() {
        return d_spacing;
    }

    public void setSpacing( double spacing ) {
        d_spacing = spacing;
        Native.manager.execMethod( GridSnapperDisp.class, this, Methods.setSpacing, spacing );
    }

    public void setColors( Color lineColor, Color pointColor ) {
        Native.manager.execMethod( GridSnapperDisp.class, this, Methods.setColors, lineColor, pointColor );
    }

    public void setVisibility( boolean lines, boolean points ) {
        Native.manager.execMethod( GridSnapperDisp.class, this, Methods.setVisibility, lines, points );
    }
}
