package melvotra.scene3d.picking;

import melvotra.geometry.ConvexHull;

/**
 * One pass of a pick: the region its objects are visible in.
 */
public interface IPickConfig
{
    /**
     * Hits are kept only inside this region for the pass.
     */
    ConvexHull getClippingRegion();
}
