package melvotra.geometry;

import melvotra.geometry.objs.node.IGeomNode;

/**
 * A model object whose geometry can be replaced, as by the manipulation handles.
 */
public interface IMutableGeomSrc
{
    IGeomNode getGeom();

    /**
     * Replaces the geometry that getGeom returns.
     */
    void setGeom(IGeomNode geom);
}
