package melvotra.geometry.objs;

/**
 * Catmull-Rom splines through points.
 */
public class CatmullRomSpline
{
    /** How the knots are spaced: evenly, by the square root of the distance, or by distance. */
    public enum Type
    {
        UNIFORM(0.0),
        /**
         * Knot spacing grows with the square root of the distance. For example, points 4 apart
         * give a knot step of 2.
         */
        CENTRIPETAL(0.5),
        CHORDAL(1.0);

        /** The power of the distance between points that spaces the knots. */
        public final double alpha;

        Type(double alpha)
        {
            this.alpha = alpha;
        }
    }
}
