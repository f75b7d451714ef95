/*
 * Registers how scene value types are written to the native side, and how Dimension and AABox are
 * read back. registerTypes runs its body once, however often it is called. Every class that sends
 * these types depends on that registration.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.Dimension;

import javax.vecmath.Matrix4d;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.NativeManager;

/**
 * The wire forms of the value types of the scene classes: tuples and matrices as doubles
 * (matrices row by row), colours as 4 floats 0..1, dimensions and viewports as ints, boxes as
 * min then max, enums as their ordinal.
 */
public final class nb3dUtil
{
    /**
     * Set inside the synchronized method, so concurrent first calls still register once.
     */
    private static boolean s_registered = false;

    private nb3dUtil() {}

    public static synchronized void registerTypes() {
        if( s_registered )
            return;
        s_registered = true;
        NativeManager.registerWriter( Tuple3d.class, (out, t) -> out.writeDoubles( t.x, t.y, t.z ) );
        NativeManager.registerWriter( Tuple2d.class, (out, t) -> out.writeDoubles( t.x, t.y ) );
        NativeManager.registerWriter( Quat4d.class, (out, q) -> out.writeDoubles( q.x, q.y, q.z, q.w ) );
        // Sends 16 doubles in row order, reusing one 4-element buffer for each getRow.
        NativeManager.registerWriter( Matrix4d.class, (out, m) -> {
                double[] row = new double[4];
                for( int i = 0; i < 4; i++ ) {
                    m.getRow( i, row );
                    out.writeDoubles( row );
                }
            } );
        // getComponents fills red, green, blue and alpha as floats in the colour's space, which is
        // 0..1 for ordinary sRGB colours.
        NativeManager.registerWriter( Color.class, (out, c) -> out.writeFloats( c.getComponents( new float[4] ) ) );
        NativeManager.registerWriter( Dimension.class, (out, d) -> out.writeInts( d.width, d.height ) );
        NativeManager.registerWriter( Viewport.class, (out, v) -> out.writeInts( v.x(), v.y(), v.w(), v.h() ) );
        NativeManager.registerWriter( AABox.class, (out, b) -> out.writeDoubles(
                b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ() ) );
        // Only the ordinal crosses the wire, so reordering an enum's constants changes what the
        // native side receives.
        NativeManager.registerWriter( Enum.class, (out, e) -> out.writeInt( e.ordinal() ) );

        NativeManager.registerReader( Dimension.class, nb3dUtil::readDimension );
        NativeManager.registerReader( AABox.class, nb3dUtil::readAABox );
    }

    public static Dimension readDimension( NativeManager in ) {
        // Reads width before height, matching the order the Dimension writer uses.
        int w = in.readInt();
        int h = in.readInt();
        return new Dimension( w, h );
    }

    public static AABox readAABox( NativeManager in ) {
        double[] v = new double[6];
        // Reads six doubles, min x, y, z then max x, y, z, in the order the AABox writer sends
        // them.
        for( int i = 0; i < 6; i++ )
            v[i] = in.readDouble();
        return new AABox( v[0], v[1], v[2], v[3], v[4], v[5] );
    }
}
