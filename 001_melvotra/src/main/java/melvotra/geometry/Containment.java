package melvotra.geometry;

/**
 * Integer codes of a containment test, for the older int based API.
 */
public class Containment
{
    public static final int OUTSIDE = 0;
    public static final int INTERSECTS = 1;
    public static final int INSIDE = 2;

    /**
     * Any value but INSIDE and INTERSECTS maps to OUTSIDE; null throws NullPointerException.
     */
    public static int convert(melvotra.geometry.search.Containment c)
    {
        switch (c) {
            case INSIDE:
                return INSIDE;
            case INTERSECTS:
                return INTERSECTS;
            default:
                return OUTSIDE;
        }
    }
}
