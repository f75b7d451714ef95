package melvotra.scene3d;

import javax.vecmath.Tuple3d;

/**
 * Orders two corners of a box so the first holds the minima and the second the maxima.
 */
public final class Rectifier
{
    private Rectifier() {}

    /**
     * Each axis is swapped on its own, so the corners may mix. Example: (1,5,0),(3,2,4) become
     * (1,2,0),(3,5,4).
     */
    public static void rectify( Tuple3d min, Tuple3d max ) {
        double t;
        if( min.x > max.x ) { t = min.x; min.x = max.x; max.x = t; }
        if( min.y > max.y ) { t = min.y; min.y = max.y; max.y = t; }
        if( min.z > max.z ) { t = min.z; min.z = max.z; max.z = t; }
    }
}
