package melvotra.scene3d.picking;

/**
 * How close a hit is to the pick ray: its distance along the ray and its distance from the ray on
 * the screen (pixels, 0 on the ray). Nearer on the screen sorts first, then nearer along the ray.
 */
public class RayPointProx
    implements Comparable<RayPointProx>
{
    private final double d_zDist;
    private final double d_rDist;

    public RayPointProx( double zDist, double rDist ) {
        d_zDist = zDist;
        d_rDist = rDist;
    }

    public double getRDist() {
        return d_rDist;
    }

    @Override
    public int compareTo( RayPointProx o ) {
        // Screen distance decides first, so (z 5, r 1) sorts before (z 1, r 2). z only breaks
        // ties.
        int c = Double.compare( d_rDist, o.d_rDist );
        return c != 0 ? c : Double.compare( d_zDist, o.d_zDist );
    }
}
