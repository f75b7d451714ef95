package melvotra.cad.in;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.DisplayGeomBuilder;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;

/**
 * Splits imported display geometry into its faces and its other primitives (lines, points).
 */
public class CadSplitter
{
    public CadSplitter() {}

    /**
     * The faces and the other primitives of the geometry, each with its props and elements, in a
     * flattened node; a part without primitives is null.
     */
    public Pair<DisplayGeom, DisplayGeom> splitDisplay( DisplayGeom dg ) {
        // Primitives are read from the flattened node, so position ix matches the indexes used for
        // props and elements.
        IGeomNode flat = GeomNodeUtil.flatten( dg.node, 0 );
        IPropertySet elems = flat.getLocalElements();
        DisplayGeomBuilder faces = new DisplayGeomBuilder();
        DisplayGeomBuilder others = new DisplayGeomBuilder();
        boolean hasFaces = false, hasOthers = false;
        int ix = 0;
        for( IPrimitive prim : GeomUtil.explode( flat.getLocalGeom(), IPrimitive.class ) ) {
            boolean face = prim instanceof IFace;
            (face ? faces : others).add( prim, dg.props.subset( ix, 1 ), Elements.subset( elems, ix, 1 ) );
            hasFaces |= face;
            hasOthers |= !face;
            ix++;
        }
        // finish is called only for a part that received primitives. An empty part is null rather
        // than empty geometry.
        return new Pair<>( hasFaces ? faces.finish().toDisplay() : null,
                           hasOthers ? others.finish().toDisplay() : null );
    }
}
