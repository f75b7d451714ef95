package melvotra.scene3d.nativebuffered;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;

/**
 * A native scene object. Its bounds are those of the Java data it was built from (empty where
 * there is none).
 */
public abstract class Object3D
    extends ANativeObject
    implements IDisplayable
{
    private enum Methods {
        setVisible
    }

    protected Object3D() {}

    protected Object3D( Integer key, long cptr ) {
        super( key, cptr );
    }

    public void setVisible( boolean visible ) {
        // Visibility is not recorded on the Java side.
        Native.manager.execMethod( Object3D.class, this, Methods.setVisible, visible );
    }

    public AABox getBoundingBox() {
        // A new empty box on each call. Subclasses that have Java geometry override this to give
        // real bounds.
        return new AABox();
    }
}
