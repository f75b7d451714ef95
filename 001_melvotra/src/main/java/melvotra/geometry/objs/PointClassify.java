package melvotra.geometry.objs;

/**
 * Where a point lies relative to a face; positive is true when it is on the face (inside or on
 * its boundary).
 */
public enum PointClassify
{
    INSIDE(true),
    ON_BOUNDARY(true),
    OUTSIDE(false);

    public final boolean positive;

    PointClassify(boolean positive)
    {
        this.positive = positive;
    }
}
