/*
 * Combines two filters so that each question is answered yes only when both agree; because &&
 * short-circuits, the second filter is not asked once the first one refuses.
 */
package melvotra.scene3d.picking;

/**
 * Accepts what both filters accept.
 */
public class CompositeIsectFilter
    implements IIsectFilter
{
    private final IIsectFilter d_f1;
    private final IIsectFilter d_f2;

    public CompositeIsectFilter( IIsectFilter f1, IIsectFilter f2 ) {
        d_f1 = f1;
        d_f2 = f2;
    }

    @Override
    public boolean acceptPickObjType( Class type ) {
        // Example: if the first filter accepts only faces and the second only one object class,
        // only faces of that class pass.
        return d_f1.acceptPickObjType( type ) && d_f2.acceptPickObjType( type );
    }

    @Override
    public boolean acceptPickObject( Object obj ) {
        return d_f1.acceptPickObject( obj ) && d_f2.acceptPickObject( obj );
    }

    @Override
    public boolean acceptGeomType( Object source, GeomType type ) {
        return d_f1.acceptGeomType( source, type ) && d_f2.acceptGeomType( source, type );
    }

    @Override
    public boolean acceptIntersection( IsectInfo info ) {
        return d_f1.acceptIntersection( info ) && d_f2.acceptIntersection( info );
    }
}
