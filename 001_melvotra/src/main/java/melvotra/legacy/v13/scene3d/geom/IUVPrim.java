package melvotra.legacy.v13.scene3d.geom;

import javax.vecmath.Point2d;

import melvotra.geometry.objs.elem.IElemSource;

/**
 * Old (version 13) serialized texture coordinate generators; each converts to the current UV
 * element source.
 */
public interface IUVPrim
{
    /**
     * The current element source for the texture coordinates this old form stands for.
     */
    IElemSource<Point2d> convert();
}
