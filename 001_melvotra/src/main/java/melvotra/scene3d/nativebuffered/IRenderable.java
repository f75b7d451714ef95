package melvotra.scene3d.nativebuffered;

import melvotra.util.Keyable;

/**
 * Something a renderer draws: a scene, a native renderer or a tool; the native side finds it by
 * its key.
 */
public interface IRenderable
    extends Keyable
{
}
