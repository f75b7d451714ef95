package melvotra.geometry.objs;

/**
 * Catmull-Rom splines through points.
 */
public class CatmullRomSpline
{
    /** How the knots are spaced: evenly, by the square root of the distance, or by distance. */
    public enum Type
    {
        UNIFORM,
        CENTRIPETAL,
        CHORDAL
    }
}
