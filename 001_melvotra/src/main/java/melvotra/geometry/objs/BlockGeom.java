package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/**
 * An axis aligned block whose faces' texture axes are swapped as given by the swizzle bits.
 */
public class BlockGeom extends AABoxGeom
{
    static final long serialVersionUID = 1L;

    public BlockGeom(Point3d min, Point3d max, short swizzle)
    {
        super(min, max, swizzle);
    }

    @Override
    protected AABoxGeom newBox(Point3d a, Point3d b)
    {
        final AABoxGeom box = super.newBox(a, b);
        // The box is wrapped again as a BlockGeom, so a transform keeps the subclass and its
        // swizzle.
        return new BlockGeom(box.min, box.max, swizzle);
    }
}
