package melvotra.geometry.search;

/**
 * How a searched volume relates to the search region.
 */
public enum Containment
{
    // entirely outside the region
    OUTSIDE(false),
    // partly inside the region
    INTERSECTS(true),
    // entirely inside the region
    INSIDE(true);

    // true when some part is inside the region
    public final boolean positive;

    /**
     * Only OUTSIDE is not positive.
     */
    Containment(boolean positive)
    {
        this.positive = positive;
    }
}
