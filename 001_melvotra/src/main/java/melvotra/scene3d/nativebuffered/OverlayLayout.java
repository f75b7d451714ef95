package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;

/**
 * Draws its components one over the other, in the order added, each over the whole panel or in a
 * square inset.
 */
public class OverlayLayout
    extends Object3D
{
    private enum Methods {
        add,
        addInset
    }

    public OverlayLayout() {}

    @Override
    public Class<?> resolveNativeClass() {
        return OverlayLayout.class;
    }

    public void add( ANativeObject comp ) {
        Native.manager.execMethod( OverlayLayout.class, this, Methods.add, comp );
    }

    /**
     * Adds a component drawn in an inset square.
     *
     * @param percentSize side of the square in percent of the smaller panel side
     * @param x centre of the inset, fraction of the panel width from the left
     * @param y centre of the inset, fraction of the panel height from the bottom
     */
    public void add( ANativeObject comp, int percentSize, float x, float y ) {
        Native.manager.execMethod( OverlayLayout.class, this, Methods.addInset, comp, percentSize, x, y );
    }
}
