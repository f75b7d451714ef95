package melvotra.legacy.v13.scene3d.geom;

import java.io.Serializable;

import javax.vecmath.Point2d;

import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;

/**
 * Old (version 13) serialized form of texture coordinates that are the same everywhere; converts
 * to no UV coordinates.
 */
public class UVUniform
    implements IUVPrim, Serializable
{
    /**
     * Fixed, so that streams written with this class can still be read.
     */
    static final long serialVersionUID = 1L;

    @Override
    public IElemSource<Point2d> convert() {
        // Coordinates that are the same everywhere need no per vertex values.
        return Elements.NO_UV;
    }
}
