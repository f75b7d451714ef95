package melvotra.scene3d.nativebuffered;

import melvotra.util.Keyable;

/**
 * A selectable object of a native session.
 */
public interface IObject
    extends Keyable
{
}
