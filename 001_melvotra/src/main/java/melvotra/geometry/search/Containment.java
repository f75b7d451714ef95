package melvotra.geometry.search;

/**
 * How a searched volume relates to the search region.
 */
public enum Containment
{
    // entirely outside the region
    OUTSIDE,
    // partly inside the region
    INTERSECTS,
    // entirely inside the region
    INSIDE
}
