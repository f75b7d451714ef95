package melvotra.scene3d.nativebuffered;

import melvotra.util.Keyable;

/**
 * An object that can be put into a ModelScene; the native side finds it by its key.
 */
public interface IDisplayable
    extends Keyable
{
    /**
     * Releases the native peer; the object is not used afterwards.
     */
    void dispose();
}
