/*
 * Collects pieces of geometry, each with its per-primitive elements and props, and joins them into
 * one Rep while keeping the three in step. Each added geometry reports its primitive count, and
 * the elements and props builders receive that count, so their data lines up with the primitives
 * in the order the pieces were added. finish groups the geometries, or uses a lone one as it is,
 * and merge runs the whole sequence over a collection.
 */
package melvotra.scene3d.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.ElementsBuilder;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.util.IPropertySet;

/**
 * Joins pieces of geometry, each with its props and elements, into one group.
 */
public class DisplayGeomBuilder
{
    /**
     * A piece: geometry, its per primitive elements and props.
     */
    public static class Rep
    {
        public final IGeom geom;
        public final IPropertySet elements;
        public final IPropsSrc props;

        public Rep( IGeom geom, IPropertySet elements, IPropsSrc props ) {
            this.geom = geom;
            this.elements = elements;
            this.props = props;
        }

        public DisplayGeom toDisplay() {
            // Both EMPTY_REP and any rep holding the empty geometry map to the shared empty
            // display geometry.
            if( this == EMPTY_REP || geom == EmptyGeom.INSTANCE )
                return DisplayGeom.EMPTY;
            return new DisplayGeom( GeomNodeUtil.newNode( geom, elements ), props );
        }
    }

    public static final Rep EMPTY_REP = new Rep( EmptyGeom.INSTANCE, Elements.NONE, IPrimProps.DEF );

    private final List<IGeom> d_geoms = new ArrayList<>();
    private final ElementsBuilder d_elements = new ElementsBuilder();
    private final PropsBuilder d_props = new PropsBuilder();

    public DisplayGeomBuilder() {}

    public void add( IGeom geom, IPropsSrc props, IPropertySet elements ) {
        // Empty geometry adds no primitives, so it is skipped before either builder sees it.
        if( geom == EmptyGeom.INSTANCE )
            return;
        int n = geom.getNumPrims( IGeom.PRIM_ALL );
        d_geoms.add( geom );
        d_elements.add( elements, n );
        d_props.add( props, n );
    }

    public void add( Rep rep ) {
        if( rep != EMPTY_REP )
            add( rep.geom, rep.props, rep.elements );
    }

    /**
     * The joined pieces, or EMPTY_REP when none was added.
     */
    public Rep finish() {
        if( d_geoms.isEmpty() )
            return EMPTY_REP;
        // Example: three added pieces are joined into one group, while a single piece is returned
        // without a group around it.
        IGeom geom = d_geoms.size() == 1 ? d_geoms.get( 0 ) : GeomUtil.group( d_geoms );
        return new Rep( geom, d_elements.finish(), d_props.finalizeProps() );
    }

    public static Rep merge( Collection<Rep> reps ) {
        DisplayGeomBuilder b = new DisplayGeomBuilder();
        for( Rep r : reps )
            b.add( r );
        return b.finish();
    }
}
