package melvotra.geometry;

import java.io.Serializable;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * Axis aligned bounding box with single precision bounds, for large search trees.
 */
public class AABoxf implements Serializable, ITest<AABoxf>
{
    static final long serialVersionUID = 1L;

    private final float d_minx;
    private final float d_miny;
    private final float d_minz;
    private final float d_maxx;
    private final float d_maxy;
    private final float d_maxz;

    public AABoxf(float minx, float miny, float minz, float maxx, float maxy, float maxz)
    {
        // There is no check that min is at most max; such a box is not reported infinite.
        d_minx = minx;
        d_miny = miny;
        d_minz = minz;
        d_maxx = maxx;
        d_maxy = maxy;
        d_maxz = maxz;
    }

    public float getMinX() { return d_minx; }
    public float getMinY() { return d_miny; }
    public float getMinZ() { return d_minz; }
    public float getMaxX() { return d_maxx; }
    public float getMaxY() { return d_maxy; }
    public float getMaxZ() { return d_maxz; }

    /** @return how the given bounds relate to this box */
    @Override
    public Containment test(AABoxf bb)
    {
        // The comparisons are strict, so boxes that only touch are not OUTSIDE.
        if (bb.d_maxx < d_minx || bb.d_minx > d_maxx || bb.d_maxy < d_miny || bb.d_miny > d_maxy
                || bb.d_maxz < d_minz || bb.d_minz > d_maxz) {
            return Containment.OUTSIDE;
        }
        // Shared faces still count as INSIDE.
        final boolean inside = bb.d_minx >= d_minx && bb.d_maxx <= d_maxx && bb.d_miny >= d_miny
                && bb.d_maxy <= d_maxy && bb.d_minz >= d_minz && bb.d_maxz <= d_maxz;
        return inside ? Containment.INSIDE : Containment.INTERSECTS;
    }

    /** @return true if a bound reaches infinity; an empty box (min above max) does not */
    public boolean isInfinite()
    {
        // A NaN bound fails the min-max comparison, so such a box is never reported infinite.
        return d_minx <= d_maxx && d_miny <= d_maxy && d_minz <= d_maxz
                && (Float.isInfinite(d_minx) || Float.isInfinite(d_miny) || Float.isInfinite(d_minz)
                || Float.isInfinite(d_maxx) || Float.isInfinite(d_maxy) || Float.isInfinite(d_maxz));
    }

    /**
     * @return the same bounds in double precision (exactly)
     */
    public AABox toAABox()
    {
        // Widening float to double is exact, so the bounds do not change.
        return new AABox(d_minx, d_miny, d_minz, d_maxx, d_maxy, d_maxz);
    }

    @Override
    public String toString()
    {
        return "AABoxf{" + d_minx + ", " + d_miny + ", " + d_minz + " --> " + d_maxx + ", "
                + d_maxy + ", " + d_maxz + "}";
    }
}
