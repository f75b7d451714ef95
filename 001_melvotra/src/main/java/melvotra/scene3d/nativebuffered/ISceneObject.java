package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;

/**
 * A natively mirrored scene object, put into a ModelScene with addSceneObjects.
 */
public abstract class ISceneObject
    extends ANativelyMirrored
    implements IDisplayable
{
    public abstract void setVisible( boolean visible );

    public abstract void setSelected( boolean selected );
}
