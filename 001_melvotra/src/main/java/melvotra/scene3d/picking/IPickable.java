package melvotra.scene3d.picking;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.CancelledException;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;

/**
 * Something that can be hit by a ray pick or a box pick.
 */
public interface IPickable
{
    /**
     * Reports the hits of the ray (begin to end) on this object.
     */
    void pickPoints( IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd,
                     Vector3d rayDirN, ITest<AABox> tester );

    /**
     * Reports the objects of this one that lie in the region.
     */
    void pickBox( IBoxCollector result, IIsectFilter filter, ConvexHull region );

    /**
     * Reports every object of this one that the filter accepts (for a region holding it all).
     */
    default void getAll( Consumer<Object> result, IIsectFilter filter ) {
        // Reports only this object itself; an object made of others reports those instead.
        getAll( this, result, filter );
    }

    /**
     * For objects that do not implement IPickable. A filter rejection reports nothing.
     */
    static void getAll( Object obj, Consumer<Object> result, IIsectFilter filter ) {
        if( filter.acceptPickObject( obj ) )
            result.accept( obj );
    }

    /**
     * Picks the display geometry of obj with a ray; hits are reported on obj.
     */
    static void pickPoints( Object obj, Supplier<DisplayGeom> getGeom, IIsectCollector isects,
                            IIsectFilter filter, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN,
                            ITest<AABox> tester ) {
        // The filter runs before getGeom, so rejected objects never build their geometry.
        if( !filter.acceptPickObject( obj ) )
            return;
        DisplayGeom dg = getGeom.get();
        // obj is passed as the object hit, so hits name obj and not parts of the node.
        GeomNodeUtil.pickPoints( dg.node, convertCollector( isects, dg.props ), filter, obj,
                                 rayBegin, rayEnd, rayDirN, tester );
    }

    /**
     * Picks the display geometry of obj with a region; obj is reported when some of it lies in
     * the region.
     */
    static void pickBox( Object obj, Supplier<DisplayGeom> getGeom, IBoxCollector result,
                         IIsectFilter filter, ConvexHull region ) {
        if( !filter.acceptPickObject( obj ) )
            return;
        DisplayGeom dg = getGeom.get();
        // A CancelledException from the collector ends the search of this object only. It is
        // caught here so the rest of the pick goes on.
        try {
            GeomNodeUtil.pickBox( dg.node, obj, filter, region, convertCollector( result, dg.props ) );
        } catch( CancelledException e ) {
            // the collector has what it needs
        }
    }

    /**
     * A geometry-level collector that hands hits to isects with the props of the hit primitive.
     */
    static melvotra.geometry.objs.IIsectCollector convertCollector( IIsectCollector isects, IPropsSrc props ) {
        // Adapts the scene-level collector to the geometry-level one that GeomNodeUtil calls.
        return new melvotra.geometry.objs.IIsectCollector() {
            @Override
            public TaskProgress getProgress() {
                return isects.getProgress();
            }

            @Override
            public void addNonFace( Object obj, Point3d p, GeomType type ) {
                isects.addNonFace( obj, p, type );
            }

            @Override
            public void addInfinite( Object obj, Point3d p, GeomType type, IPrimitive prim ) {
                isects.addInfinite( obj, p, type, prim );
            }

            @Override
            public void addFace( Object obj, Point3d ip, int primIx, Supplier<IFace> getPrim,
                                 Supplier<Vector3d> getNormal ) {
                // The primitive index is turned into props here and not passed on.
                isects.addFace( obj, ip, getPrim, getNormal, props.get( primIx ) );
            }
        };
    }

    /**
     * A geometry-level box collector that hands faces to result with the props of the face.
     */
    static melvotra.geometry.objs.IBoxCollector convertCollector( IBoxCollector result, IPropsSrc props ) {
        return new melvotra.geometry.objs.IBoxCollector() {
            @Override
            public void addFace( Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal )
                throws CancelledException {
                // The face's props come from its primitive index, as in the ray pick.
                result.addFace( obj, getPointAndNormal, props.get( primIx ) );
            }

            @Override
            public void addNonFace( Object obj ) throws CancelledException {
                result.addNonFace( obj );
            }
        };
    }
}
