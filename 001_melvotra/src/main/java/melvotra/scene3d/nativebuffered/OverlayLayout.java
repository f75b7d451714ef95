package melvotra.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.List;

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
        addInset,
        clear
    }

    private final List<ANativeObject> d_comps = new ArrayList<>();

    public OverlayLayout() {}

    @Override
    public Class<?> resolveNativeClass() {
        return OverlayLayout.class;
    }

    public void add( ANativeObject comp ) {
        d_comps.add( comp );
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
        d_comps.add( comp );
        Native.manager.execMethod( OverlayLayout.class, this, Methods.addInset, comp, percentSize, x, y );
    }

    public List<ANativeObject> getComponents() {
        return new ArrayList<>( d_comps );
    }

    public void clear() {
        d_comps.clear();
        Native.manager.execMethod( OverlayLayout.class, this, Methods.clear );
    }
}
