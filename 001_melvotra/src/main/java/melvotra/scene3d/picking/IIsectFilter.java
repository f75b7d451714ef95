package melvotra.scene3d.picking;

/**
 * Decides what a pick may hit: kinds of objects, objects, kinds of geometry and single hits.
 */
public interface IIsectFilter
{
    /**
     * Whether objects of the type (or its subtypes) may be hit; false lets a search skip them.
     */
    boolean acceptPickObjType( Class type );

    /**
     * IPickable's helpers call this before fetching an object's geometry.
     */
    boolean acceptPickObject( Object obj );

    /**
     * @param source the object hit, or null to ask about the type in general
     */
    boolean acceptGeomType( Object source, GeomType type );

    /**
     * Asked for single hits, after the type and object checks.
     */
    boolean acceptIntersection( IsectInfo info );
}
