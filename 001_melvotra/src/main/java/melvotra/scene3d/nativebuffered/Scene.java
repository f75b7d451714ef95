/*
 * Holds a native scene's camera. setCamera keeps it locally, so getCamera needs no native call,
 * and then forwards it to the native object.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;

/**
 * A native scene seen through a camera.
 */
public class Scene
    extends ANativeObject
    implements IRenderable
{
    private enum Methods {
        setCamera
    }

    private Camera d_camera;

    public Scene() {}

    @Override
    public Class<?> resolveNativeClass() {
        return Scene.class;
    }

    public Camera getCamera() {
        return d_camera;
    }

    public void setCamera( Camera camera ) {
        d_camera = camera;
        Native.manager.execMethod( Scene.class, this, Methods.setCamera, camera );
    }
}
