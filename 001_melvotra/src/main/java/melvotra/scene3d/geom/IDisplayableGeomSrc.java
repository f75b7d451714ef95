package melvotra.scene3d.geom;

import java.awt.Color;

import melvotra.geometry.AABox;

/**
 * A model object that can be shown in a 3D view.
 */
public interface IDisplayableGeomSrc
{
    /** Plain props (black, unit edge width and point size) for geometry drawn or picked without its own. */
    IPropsSrc DEF_PROPS = new IPrimProps.GenericProps( Color.BLACK, null, 1.0, IPrimProps.DEF_STIPPLE, 1.0, 0 );

    /**
     * The geometry to show, cut as finely as props asks.
     */
    DisplayGeom getDisplayGeom( IDisplayProps props );

    /**
     * Bounds of the object.
     */
    AABox getBounds();

    /** Visible unless the source says otherwise. */
    default boolean isVisible() {
        return true;
    }

    /** Sources that cannot be hidden ignore this. */
    default void setVisible( boolean visible ) {}
}
