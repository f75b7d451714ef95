/*
 * Filters picks by two lists fixed at construction: object classes and geometry kinds. The
 * convenience constructors fill the list that is not given with Object.class or with every
 * geometry kind, so the no-argument form accepts everything. Single intersections are never
 * rejected here.
 */
package melvotra.scene3d.picking;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Accepts hits on objects of some types (all by default) and of some geometry types (all by
 * default); subclasses narrow it further.
 */
public class DefaultFilter
    implements IIsectFilter
{
    private final List<Class<?>> d_objTypes;
    private final EnumSet<GeomType> d_geomTypes;

    public DefaultFilter() {
        this( new Class<?>[] { Object.class }, GeomType.values() );
    }

    public DefaultFilter( GeomType... geomTypes ) {
        this( new Class<?>[] { Object.class }, geomTypes );
    }

    public DefaultFilter( Class<?> objType ) {
        this( new Class<?>[] { objType }, GeomType.values() );
    }

    public DefaultFilter( Class<?>... objTypes ) {
        this( objTypes, GeomType.values() );
    }

    public DefaultFilter( Class<?> objType, GeomType... geomTypes ) {
        this( new Class<?>[] { objType }, geomTypes );
    }

    public DefaultFilter( Class<?>[] objTypes, GeomType[] geomTypes ) {
        d_objTypes = Arrays.asList( objTypes );
        // EnumSet.copyOf throws on an empty collection, so an empty array is handled separately
        // and yields a filter that accepts no geometry kind.
        d_geomTypes = geomTypes.length == 0 ? EnumSet.noneOf( GeomType.class )
            : EnumSet.copyOf( Arrays.asList( geomTypes ) );
    }

    /**
     * True when some objects of the type can be of an accepted type.
     */
    @Override
    public boolean acceptPickObjType( Class type ) {
        for( Class<?> t : d_objTypes ) {
            // The test runs both ways: a subtype of an accepted class is accepted, and a supertype
            // may still have accepted instances. For example, with String accepted, asking about
            // Object returns true, so a search does not skip it.
            if( t.isAssignableFrom( type ) || type.isAssignableFrom( t ) )
                return true;
        }
        return false;
    }

    @Override
    public boolean acceptPickObject( Object obj ) {
        for( Class<?> t : d_objTypes ) {
            // isInstance is false for null, so a null object is never accepted.
            if( t.isInstance( obj ) )
                return true;
        }
        return false;
    }

    @Override
    public boolean acceptGeomType( Object source, GeomType type ) {
        // The source object is ignored; only the kind of geometry counts.
        return d_geomTypes.contains( type );
    }

    @Override
    public boolean acceptIntersection( IsectInfo info ) {
        return true;
    }
}
