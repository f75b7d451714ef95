package melvotra.scene3d.geom;

import melvotra.geometry.AABox;

/**
 * A model object that can be shown in a 3D view.
 */
public interface IDisplayableGeomSrc
{
    DisplayGeom getDisplayGeom( IDisplayProps props );

    AABox getBounds();

    /** Visible unless the source says otherwise. */
    default boolean isVisible() {
        return true;
    }

    /** Sources that cannot be hidden ignore this. */
    default void setVisible( boolean visible ) {}
}
