package melvotra.scene3d.geom;

import melvotra.geometry.AABox;

/**
 * A model object that can be shown in a 3D view.
 */
public interface IDisplayableGeomSrc
{
    DisplayGeom getDisplayGeom( IDisplayProps props );

    AABox getBounds();

    boolean isVisible();

    void setVisible( boolean visible );
}
