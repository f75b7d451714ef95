package melvotra.scene3d.picking;

import java.util.Comparator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

/**
 * One pick over the contents of a view: its passes, the search for candidates and the tests of
 * single objects. As a comparator it orders objects hit at the same place.
 */
public interface IPickSession
    extends Comparator<Object>
{
    /**
     * One entry per pass; the other methods take the pass they apply to.
     */
    IPickConfig[] getPickConfigs();

    /** Marks the pickable objects of the pass that the test does not reject. */
    void find( IPickConfig config, ITest<AABox> test, IResult<IPickable> result );

    boolean isVisible( IPickConfig config, Object obj );

    /** True when the object shows no faces in the pass. */
    boolean isWireframe( IPickConfig config, Object obj );

    /** Whether hits on the object are dropped when something is in front of them. */
    boolean isOcclusionTarget( Object obj );

    /** Whether the object hides what is behind it. */
    boolean isOcclusionSource( Object obj );

    /**
     * Hits go to isects, and the filter decides what may be hit.
     */
    void pickPoints( IPickable obj, IIsectCollector isects, IIsectFilter filter,
                     Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester );

    /**
     * Objects lying in the region go to result.
     */
    void pickBox( IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region );
}
