package melvotra.scene3d.geom;

/**
 * What a view asks of displayed geometry: how finely curves and curved faces are cut.
 */
public interface IDisplayProps
{
    /** Largest distance of a curve from its line segments. */
    default double getCurveError() {
        // Defaults for views without their own values; curves are cut ten times finer than faces.
        return 0.01;
    }

    /** Largest distance of a curved face from its triangles. */
    default double getFaceError() {
        return 0.1;
    }
}
