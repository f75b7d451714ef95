/*
 * Node with no children: getChildren returns an empty list, so isLeaf is true and tree walks stop
 * here.
 */
package melvotra.geometry.objs.node;

import java.util.Collection;
import java.util.Collections;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.IPropertySet;

/**
 * A geometry node without children.
 */
public class GeomNodeLeaf extends AGeomNode
{
    static final long serialVersionUID = 1L;

    public GeomNodeLeaf(ITransform xform, IGeom geom, IPropertySet elements)
    {
        super(xform, geom, elements);
    }

    @Override
    public Collection<? extends IGeomNode> getChildren()
    {
        // Shared immutable empty list, so nothing is allocated per call.
        return Collections.emptyList();
    }
}
