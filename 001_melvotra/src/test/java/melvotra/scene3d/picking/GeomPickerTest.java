/*
 * Tests GeomPicker against a stub scene: a 200 by 200 pixel surface, a top-down orthographic
 * camera, and a pick root whose session hands two point markers to every search and treats all
 * objects as visible. A marker ignores the ray and reports its point as a vertex hit whenever the
 * filter accepts it, so only the picker's pixel tolerance decides which markers are kept.
 * Occlusion filtering is switched off, so the picks depend only on screen distance, the tolerance
 * and the filter.
 */
package melvotra.scene3d.picking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.RenderPanel;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.nativebuffered.Viewport;
import melvotra.util.IPropertySet;
import melvotra.util.TaskProgress;

class GeomPickerTest {

    /** A surface of a fixed size. */
    private static class Surface implements IRenderSurface {
        @Override public Integer getKey() { return 0; }
        @Override public void setSize( int width, int height ) {}
        /**
         * Both sides are 200 pixels, so the 20-unit camera below gives 10 pixels a unit.
         */
        @Override public int getWidth() { return 200; }
        @Override public int getHeight() { return 200; }
        @Override public void setRootPanel( RenderPanel rootPanel ) {}
        @Override public RenderPanel getRootPanel() { return null; }
        @Override public void updateLayout() {}
        @Override public void repaint() {}
        @Override public void pauseRender() {}
        @Override public void render() {}
        @Override public void render( Viewport clippingVP ) {}
        @Override public void resumeRender() {}
        @Override public void resumeRender( boolean render ) {}
        @Override public <T> void setProp( IPropertySet.Prop<T> prop, T value ) {}
        @Override public OpenGLInfo getOpenGLInfo() { return new OpenGLInfo(); }
        @Override public Adapter getAdapter() { return Adapter.UNKNOWN; }
        @Override public SurfPrefs testRenderPrefs() { return new SurfPrefs(); }
        @Override public void setMaterialShadersEnabled( boolean enabled, boolean clearCacheOnDisable ) {}
        @Override public boolean getMaterialShadersEnabled() { return false; }
    }

    /** A marker point: hit when the pick ray passes near it. */
    private static class Marker implements IPickable {
        final Point3d p;
        Marker( Point3d p ) { this.p = p; }

        @Override
        public void pickPoints( IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd,
                                Vector3d rayDirN, ITest<AABox> tester ) {
            // The ray and the box tester are not used here; the filter alone decides, so a filter
            // that only wants faces rejects every marker.
            if( filter.acceptPickObject( this ) && filter.acceptGeomType( this, GeomType.VERTEX ) )
                isects.addNonFace( this, p, GeomType.VERTEX );
        }

        @Override
        public void pickBox( IBoxCollector result, IIsectFilter filter, ConvexHull region ) {}
    }

    /** Two markers, offered to every search; nothing is hidden. */
    private static class Root implements IPickRoot {
        /**
         * The same list backs every session and every search.
         */
        final List<Marker> markers;
        Root( List<Marker> markers ) { this.markers = markers; }

        @Override
        public IPickSession beginPicking() {
            return new IPickSession() {
                // One pick config whose region is an empty ConvexHull.
                @Override public IPickConfig[] getPickConfigs() { return new IPickConfig[] { () -> new ConvexHull() }; }
                // Marks every marker as intersecting without looking at the box test, so every
                // marker goes on to the point test.
                @Override public void find( IPickConfig config, ITest<AABox> test, IResult<IPickable> result ) {
                    for( Marker m : markers )
                        result.mark( m, Containment.INTERSECTS );
                }
                @Override public boolean isVisible( IPickConfig config, Object obj ) { return true; }
                @Override public boolean isWireframe( IPickConfig config, Object obj ) { return false; }
                @Override public boolean isOcclusionTarget( Object obj ) { return false; }
                @Override public boolean isOcclusionSource( Object obj ) { return false; }
                @Override public void pickPoints( IPickable obj, IIsectCollector isects, IIsectFilter filter,
                                                  Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester ) {
                    // Delegates to the object's own point picking, so the Marker code above
                    // decides each hit.
                    obj.pickPoints( isects, filter, rayBegin, rayEnd, rayDirN, tester );
                }
                @Override public void pickBox( IPickable obj, IBoxCollector result, IIsectFilter filter, ConvexHull region ) {}
                // Ranks all objects as equal.
                @Override public int compare( Object o1, Object o2 ) { return 0; }
            };
        }
    }

    @Test
    void pickFindsTheMarkerUnderTheCursor() {
        // top view of 20 x 20 units on 200 x 200 pixels: the markers at (2, 3) and (-5, -5) show at
        // pixels (120, 130) and (50, 50)
        OrthoCamera cam = new OrthoCamera( new Point3d( 0, 0, 10 ), new Point3d(), new Vector3d( 0, 1, 0 ), 0, 20, 20 );
        View view = new View( new Surface(), () -> cam );
        Marker a = new Marker( new Point3d( 2, 3, 0 ) );
        Marker b = new Marker( new Point3d( -5, -5, 0 ) );
        GeomPicker picker = new GeomPicker( new Root( List.of( a, b ) ), view );
        // With occlusion off, no marker can hide another, so the picks test only distance and
        // filter.
        picker.setOcclusionFilteringEnabled( false );

        // The cursor is 3 pixels across and 2 up from marker a, a distance of about 3.61 that is
        // under the tolerance of 5, while b at (50, 50) lies far outside it.
        Collection<IsectInfo> hits = picker.pick( new TaskProgress(), GeomPicker.Mode.PICK, new Point2d( 123, 128 ), 5 );
        assertEquals( 1, hits.size() );
        IsectInfo hit = hits.iterator().next();
        assertTrue( hit.obj == a );
        assertEquals( GeomType.VERTEX, hit.searchType );
        // The reported distance is in pixels: hypot(3, 2) from the cursor to a's projection.
        assertEquals( Math.hypot( 3, 2 ), hit.prox.getRDist(), 1e-6 );

        // a filter that takes only faces sees nothing here
        assertTrue( picker.pick( new TaskProgress(), GeomPicker.Mode.PICK, new Point2d( 120, 130 ), 5,
                                 new DefaultFilter( GeomType.FACE ) ).isEmpty() );
        // nothing within the tolerance
        assertTrue( picker.pick( new TaskProgress(), GeomPicker.Mode.PICK, new Point2d( 80, 80 ), 5 ).isEmpty() );
    }
}
