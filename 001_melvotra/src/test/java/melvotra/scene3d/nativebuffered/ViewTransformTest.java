/*
 * Checks that View maps world points to screen pixels and back, for an orthographic and a
 * perspective camera, on a render surface stub of fixed size whose rendering methods do nothing.
 * Each test builds a camera, hands it to a View through a supplier lambda and compares transformed
 * points within 1e-9. The orthographic test pins exact pixel positions, depths and a
 * pixel-to-length scale, and the flip from AWT rows. The perspective test checks that the two
 * directions invert each other and that the centre pixel lies on the camera's line of sight.
 */
package melvotra.scene3d.nativebuffered;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.util.IPropertySet;

class ViewTransformTest {

    /** A surface of a fixed size. */
    private static class Surface implements IRenderSurface {
        /**
         * Only the width and height matter to the transforms under test; every other member
         * returns a neutral value or does nothing.
         */
        private final int d_w, d_h;
        Surface( int w, int h ) { d_w = w; d_h = h; }
        @Override public Integer getKey() { return 0; }
        @Override public void setSize( int width, int height ) {}
        @Override public int getWidth() { return d_w; }
        @Override public int getHeight() { return d_h; }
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

    /**
     * Compares each coordinate within 1e-9 and puts both points in the failure message, since
     * Point3d has no tolerance-aware assertion of its own.
     */
    private static void assertPoint( Point3d expected, Point3d actual ) {
        assertTrue( expected.epsilonEquals( actual, 1e-9 ), "expected " + expected + " but was " + actual );
    }

    @Test
    void orthoTopViewMapsWorldToPixels() {
        // looking down on the origin, 10 units tall on a 200 x 100 surface: 10 pixels a unit
        OrthoCamera cam = new OrthoCamera( new Point3d( 0, 0, 10 ), new Point3d(), new Vector3d( 0, 1, 0 ), 0, 20, 10 );
        View view = new View( new Surface( 200, 100 ), () -> cam );

        // Worked numbers: 10 units over 100 pixels of height gives 10 pixels a unit, and the
        // origin sits at the centre (100, 50), so (3, 2) lands at (100 + 30, 50 + 20) = (130, 70);
        // the camera at z = 10 with clipping from 0 to 20 puts z = 0 halfway, at depth 0.5.
        assertPoint( new Point3d( 100, 50, 0.5 ), view.worldToScreen( new Point3d( 0, 0, 0 ) ) );
        assertPoint( new Point3d( 130, 70, 0.5 ), view.worldToScreen( new Point3d( 3, 2, 0 ) ) );
        // depth 0 is the near plane, 1 the far one
        assertPoint( new Point3d( 3, 2, 10 ), view.screenToWorld( new Point3d( 130, 70, 0 ) ) );
        // Depth 1 lies 20 units from the camera at z = 10, so it maps back to z = -10.
        assertPoint( new Point3d( 3, 2, -10 ), view.screenToWorld( new Point3d( 130, 70, 1 ) ) );
        // A length of 25 pixels is 2.5 units at 10 pixels a unit.
        assertEquals( 2.5, view.screenToWorld( 25 ), 1e-9 );
        // AWT rows count down from the top
        Point2d sc = view.windowScreenToViewScreen( new java.awt.Point( 130, 30 ) );
        // The view counts rows up from the bottom of a surface 100 pixels high, so window row 30
        // becomes 100 - 30 = 70.
        assertEquals( 70, sc.y, 1e-12 );
    }

    @Test
    void perspectiveTransformsAreInverse() {
        PerspectiveCamera cam = new PerspectiveCamera( new Point3d( 4, -6, 3 ), new Point3d( 1, 1, 0 ),
                                                       new Vector3d( 0, 0, 1 ), 0.1, 100, 60 );
        View view = new View( new Surface( 640, 480 ), () -> cam );

        // the reference point is at the centre of the view
        Point3d c = view.worldToScreen( cam.getReference() );
        // Half of 640 by 480, so the camera's reference point projects to the middle of the
        // surface.
        assertEquals( 320, c.x, 1e-9 );
        assertEquals( 240, c.y, 1e-9 );

        Point3d p = new Point3d( 2.5, 0.5, 1.25 );
        // A round trip through screen space must return the same world point.
        assertPoint( p, view.screenToWorld( view.worldToScreen( p ) ) );

        // The screen-to-world matrix times the world-to-screen matrix must be the identity within
        // 1e-9.
        Matrix4d m = view.getTransform( View.SCREEN, View.WORLD );
        m.mul( view.getTransform( View.WORLD, View.SCREEN ) );
        Matrix4d id = new Matrix4d();
        id.setIdentity();
        assertTrue( id.epsilonEquals( m, 1e-9 ) );

        // a point seen under the centre pixel lies on the line of sight
        Point3d far = view.screenToWorld( new Point3d( 320, 240, 1 ) );
        // The direction from the camera location to the far point under the centre pixel, once
        // normalised, must equal the normalised view vector.
        Vector3d sight = new Vector3d();
        sight.sub( far, cam.getLocation() );
        sight.normalize();
        Vector3d view1 = cam.getViewVector();
        view1.normalize();
        assertTrue( sight.epsilonEquals( view1, 1e-9 ) );
    }
}
