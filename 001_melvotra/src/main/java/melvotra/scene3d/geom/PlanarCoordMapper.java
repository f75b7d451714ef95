/*
 * Produces texture coordinates for faces and meshes by flat projection. Each generate variant
 * works per primitive. It derives a normal (the polygon's own, or the cross product of its first
 * three mesh vertices), turns it into u and v axes, looks up the repeat size of the primitive's
 * material, and maps each vertex. Props are read by primitive index, so they must line up with the
 * faces or mesh primitives passed in.
 */
package melvotra.scene3d.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.elem.ElementMesh;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;

/**
 * Texture coordinates by projecting each face onto its own plane: u along the horizontal
 * direction of the face (x for level faces), v across it, measured from an origin and divided by
 * the size of the face's material.
 */
public class PlanarCoordMapper
    implements IElemSource<Point2d>
{
    static final long serialVersionUID = 1L;

    private final Function<IMaterial, Point2d> d_sizeOf;
    private final Point3d d_origin;

    /**
     * @param sizeOf the width and height one texture repeat covers on faces of a material
     */
    public PlanarCoordMapper( Function<IMaterial, Point2d> sizeOf, Point3d origin ) {
        d_sizeOf = sizeOf;
        // The origin is copied, so later changes to the caller's point do not move the mapping.
        d_origin = new Point3d( origin );
    }

    /** Without geometry there are no coordinates. */
    @Override
    public Point2d getPrimElement( int primIx ) {
        return null;
    }

    @Override
    public IElemSource<Point2d> getPrimSource( int primIx ) {
        return this;
    }

    /** The same mapping for any run of primitives. */
    @Override
    public IElemSource<Point2d> subset( int start, int count ) {
        return this;
    }

    /**
     * The u and v directions on a plane of the given normal.
     */
    private static Vector3d[] axes( Vector3d normal ) {
        // A near-zero normal is treated as +z. For nearly level faces u is the x axis, because z ×
        // n would vanish there; otherwise u = z × n is horizontal, and v = n × u completes a
        // right-handed frame. For example, normal (1,0,0) gives u = (0,1,0) and v = (0,0,1).
        Vector3d n = new Vector3d( normal );
        if( n.lengthSquared() < 1e-24 )
            n.set( 0, 0, 1 );
        n.normalize();
        Vector3d u = new Vector3d();
        if( Math.abs( n.z ) > 0.999 ) {
            u.set( 1, 0, 0 );
        } else {
            u.cross( new Vector3d( 0, 0, 1 ), n );
            u.normalize();
        }
        Vector3d v = new Vector3d();
        v.cross( n, u );
        return new Vector3d[] { u, v };
    }

    /**
     * Example: with origin (0,0,0), those wall axes and size (2,4), point (5,6,8) maps to (6/2,
     * 8/4) = (3,2).
     */
    private Point2d map( Point3d p, Vector3d[] axes, Point2d size ) {
        Vector3d d = new Vector3d();
        d.sub( p, d_origin );
        return new Point2d( d.dot( axes[0] ) / size.x, d.dot( axes[1] ) / size.y );
    }

    private Point2d size( IPrimProps props ) {
        Point2d s = d_sizeOf.apply( props == null ? null : props.getMaterial() );
        // A null size or one with a zero component falls back to (1,1), so map never divides by
        // zero.
        return s == null || s.x == 0 || s.y == 0 ? new Point2d( 1, 1 ) : s;
    }

    /**
     * The result is unnormalised and points by the right-hand rule for the winding a, b, c; axes
     * normalises it.
     */
    private static Vector3d triNormal( Point3d a, Point3d b, Point3d c ) {
        Vector3d e1 = new Vector3d(), e2 = new Vector3d(), n = new Vector3d();
        e1.sub( b, a );
        e2.sub( c, a );
        n.cross( e1, e2 );
        return n;
    }

    @Override
    public List<Point2d> generate( Class<Point2d> type, List<? extends IPrimitive> faces,
                                   IElemSource<Elements.Orient> orients, IPropsSrc props ) {
        List<Point2d> result = new ArrayList<>();
        int ix = 0;
        for( IPrimitive face : faces ) {
            // Props are read, and the index advanced, before the polygon test, so a skipped
            // non-polygon still uses up its props entry and later faces stay aligned.
            Point2d size = size( props.get( ix++ ) );
            if( !(face instanceof IPolygon) )
                continue;
            IPolygon poly = (IPolygon) face;
            Vector3d[] axes = axes( poly.getNormal( true ) );
            for( int l = 0; l < poly.getNumLoops(); l++ )
                for( int i = 0; i < poly.getNumPoints( l ); i++ )
                    result.add( map( poly.getPoint( l, i ), axes, size ) );
        }
        return result;
    }

    @Override
    public ElementMesh<Point2d> generate( Class<Point2d> type, IPrimitive source, Elements.Orient orient,
                                          Mesh mesh, IPrimProps props ) {
        // A non-polygon source takes its normal from the first triangle of the mesh, which needs
        // at least three indices.
        Vector3d normal = source instanceof IPolygon ? ((IPolygon) source).getNormal( true )
            : triNormal( mesh.vertices[mesh.indices[0]], mesh.vertices[mesh.indices[1]], mesh.vertices[mesh.indices[2]] );
        Vector3d[] axes = axes( normal );
        Point2d size = size( props );
        List<Point2d> uvs = new ArrayList<>( mesh.indices.length );
        for( int i : mesh.indices )
            uvs.add( map( mesh.vertices[i], axes, size ) );
        return new ElementMesh<>( ElementMesh.Mapping.PER_PRIM_VERTEX, uvs.toArray( new Point2d[0] ),
                                  mesh.getNumVertsPerPrim() );
    }

    @Override
    public ElementMesh<Point2d> generate( Class<Point2d> type, Mesh mesh,
                                          IElemSource<Elements.Orient> orients, IPropsSrc props ) {
        int vpp = mesh.getNumVertsPerPrim();
        List<Point2d> uvs = new ArrayList<>( mesh.indices.length );
        // The loop condition stops before a trailing group shorter than vpp. Primitives with fewer
        // than three vertices get the +z normal.
        for( int p = 0; p + vpp <= mesh.indices.length; p += vpp ) {
            Vector3d normal = vpp >= 3 ? triNormal( mesh.vertices[mesh.indices[p]], mesh.vertices[mesh.indices[p + 1]],
                                                    mesh.vertices[mesh.indices[p + 2]] ) : new Vector3d( 0, 0, 1 );
            Vector3d[] axes = axes( normal );
            // The props index is the primitive number: with vpp 3, p = 6 reads props entry 2.
            Point2d size = size( props.get( p / vpp ) );
            for( int v = 0; v < vpp; v++ )
                uvs.add( map( mesh.vertices[mesh.indices[p + v]], axes, size ) );
        }
        return new ElementMesh<>( ElementMesh.Mapping.PER_PRIM_VERTEX, uvs.toArray( new Point2d[0] ), vpp );
    }

    @Override
    public ElementMesh<Point2d> generate( Class<Point2d> type, List<IPolygon> polys,
                                          IElemSource<Elements.Orient> orients, IPropsSrc props,
                                          int vertsPerPrim, boolean mutable ) {
        List<Point2d> uvs = new ArrayList<>();
        int ix = 0;
        for( IPolygon poly : polys ) {
            Vector3d[] axes = axes( poly.getNormal( true ) );
            Point2d size = size( props.get( ix++ ) );
            // Each polygon uses only the first vertsPerPrim points of loop 0, which gives every
            // primitive a fixed count.
            for( int v = 0; v < vertsPerPrim; v++ )
                uvs.add( map( poly.getPoint( 0, v ), axes, size ) );
        }
        return new ElementMesh<>( ElementMesh.Mapping.PER_PRIM_VERTEX, uvs.toArray( new Point2d[0] ), vertsPerPrim );
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof PlanarCoordMapper) )
            return false;
        PlanarCoordMapper m = (PlanarCoordMapper) obj;
        // The size function is compared by its own equals, which for lambdas is identity; hashCode
        // uses the origin alone, which equal mappers share.
        return d_origin.equals( m.d_origin ) && Objects.equals( d_sizeOf, m.d_sizeOf );
    }

    @Override
    public int hashCode() {
        return d_origin.hashCode();
    }
}
