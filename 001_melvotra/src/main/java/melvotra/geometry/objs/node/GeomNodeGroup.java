/*
 * Node whose children are fixed at construction. The given collection is copied into a list and
 * wrapped unmodifiable, so later changes to the caller's collection do not reach the node.
 */
package melvotra.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.IPropertySet;

/**
 * A geometry node with children.
 */
public class GeomNodeGroup extends AGeomNode
{
    static final long serialVersionUID = 1L;

    private final List<IGeomNode> d_children;

    public GeomNodeGroup(ITransform xform, IGeom geom, IPropertySet elements,
            Collection<? extends IGeomNode> children)
    {
        super(xform, geom, elements);
        // The copy keeps the caller's iteration order.
        d_children = Collections.unmodifiableList(new ArrayList<>(children));
    }

    @Override
    public Collection<? extends IGeomNode> getChildren()
    {
        return d_children;
    }
}
