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
        return new BlockGeom(a, b, swizzle);
    }
}
