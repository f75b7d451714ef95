package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/**
 * A curve of straight segments through points.
 */
public interface ILinearCurve extends ICurve
{
    int getNumVerts();

    /**
     * ix runs from 0 to getNumVerts() - 1.
     */
    Point3d getVert(int ix);
}
