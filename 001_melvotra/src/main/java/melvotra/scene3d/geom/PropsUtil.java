/*
 * Collects the materials used by the props of a geometry node and its whole subtree, stepping
 * through primitive indices by runs of uniform props rather than one by one.
 */
package melvotra.scene3d.geom;

import java.util.Collection;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.IGeomNode;

/**
 * Helpers for the props of displayed geometry.
 */
public final class PropsUtil
{
    private PropsUtil() {}

    /**
     * Adds the materials that the props of the node's primitives refer to.
     */
    public static void getReferencedMaterials( IGeomNode node, IPropsSrc props,
                                               Collection<? super IMaterial> result ) {
        int n = countPrims( node );
        for( int i = 0; i < n; ) {
            IPrimProps p = props.get( i );
            if( p.getMaterial() != null )
                result.add( p.getMaterial() );
            // Stepping by at least one keeps the loop moving even if the count is zero; for
            // example, n = 10 with runs of 4 visits 0, 4 and 8.
            i += Math.max( 1, props.getUniformCount( i, n - i ) );
        }
    }

    private static int countPrims( IGeomNode node ) {
        int n = node.getLocalGeom().getNumPrims( IGeom.PRIM_ALL );
        for( IGeomNode child : node.getChildren() )
            n += countPrims( child );
        return n;
    }
}
