/*
 * Base for geometry nodes: keeps the transform, local geometry and element set given at
 * construction and returns them from the getters, leaving children to subclasses. Equality
 * requires the same runtime class plus equal transform, geometry, elements and children.
 */
package melvotra.geometry.objs.node;

import java.util.Objects;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.IPropertySet;

/**
 * Base of the geometry nodes.
 */
abstract class AGeomNode implements IGeomNode
{
    static final long serialVersionUID = 1L;

    private final ITransform d_xform;
    private final IGeom d_geom;
    private final IPropertySet d_elements;

    AGeomNode(ITransform xform, IGeom geom, IPropertySet elements)
    {
        d_xform = xform;
        d_geom = geom;
        d_elements = elements;
    }

    @Override
    public ITransform getLocalTransform()
    {
        return d_xform;
    }

    @Override
    public IGeom getLocalGeom()
    {
        return d_geom;
    }

    @Override
    public IPropertySet getLocalElements()
    {
        return d_elements;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        final AGeomNode n = (AGeomNode) obj;
        // Elements go through Objects.equals, so a null element set is allowed; transform and
        // geometry must be non-null here.
        return d_xform.equals(n.d_xform) && d_geom.equals(n.d_geom)
                && Objects.equals(d_elements, n.d_elements) && getChildren().equals(n.getChildren());
    }

    @Override
    public int hashCode()
    {
        // Elements are left out of the hash, so nodes that are equal still hash alike.
        return Objects.hash(d_xform, d_geom, getChildren());
    }
}
