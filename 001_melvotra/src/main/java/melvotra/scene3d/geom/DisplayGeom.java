package melvotra.scene3d.geom;

import java.io.Serializable;
import java.util.Collections;

import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;

/**
 * Geometry with the props of its primitives (in depth first order of the node tree).
 */
public class DisplayGeom
    implements Serializable
{
    private static final long serialVersionUID = -5127436440390208567L;

    /**
     * Shared. transform() returns it unchanged, which keeps identity checks against EMPTY valid.
     */
    public static final DisplayGeom EMPTY = new DisplayGeom( GeomNodeUtil.EMPTY_NODE, IPrimProps.DEF );

    public final IGeomNode node;
    public final IPropsSrc props;

    public DisplayGeom( IGeomNode node, IPropsSrc props ) {
        this.node = node;
        this.props = props;
    }

    /**
     * The same display under a parent transform.
     */
    public DisplayGeom transform( TransformInfo xform ) {
        // The empty display or an identity transform gives the same object back, with no new node.
        if( this == EMPTY || xform.isIdentity() )
            return this;
        // The old node becomes the only child of a node carrying the transform. The props are kept
        // because the depth first order of the primitives does not change.
        return new DisplayGeom( GeomNodeUtil.newNode( xform.xform, Collections.singletonList( node ) ), props );
    }
}
