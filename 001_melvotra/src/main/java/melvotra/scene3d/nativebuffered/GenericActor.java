/*
 * Collects tool-feedback lines and points in Java lists, each with an optional colour, together
 * with drawing attributes, and mirrors them to a native peer through NativeMirroredHelper. The
 * setters and finalizeData mark the mirror dirty, and writeNativeData then writes the whole state
 * in a fixed order. The add and reset methods do not mark it dirty, so finalizeData must follow a
 * batch of changes before the native side sees them.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.INativelyMirrored;
import melvotra.io.nativexfer.NativeMirroredHelper;

/**
 * Simple lines and points drawn by the native side, for tool feedback. The data is built with
 * resetData, addLine, addPoint and sent on finalizeData.
 */
public class GenericActor
    extends Object3D
    implements IRenderable, INativelyMirrored
{
    static {
        // Runs once when the class loads, before any instance is constructed.
        nb3dUtil.registerTypes();
    }

    private final NativeMirroredHelper d_mirrorHelper = new NativeMirroredHelper( this );

    /**
     * Holds two points per line, so its size is twice that of d_lineColors; writeNativeData reads
     * line i at 2*i and 2*i+1.
     */
    private final List<Point3d> d_lines = new ArrayList<>();
    private final List<Color> d_lineColors = new ArrayList<>();
    private final List<Point3d> d_points = new ArrayList<>();
    /**
     * Parallel to d_points; a null entry is replaced by d_vertexColor when written.
     */
    private final List<Color> d_pointColors = new ArrayList<>();

    private Color d_faceColor = Color.WHITE;
    private Color d_edgeColor = Color.WHITE;
    private Color d_vertexColor = Color.WHITE;
    private double d_lineWidth = 1.0;
    private double d_pointSize = 1.0;
    private int d_stippleFactor = 1;
    /**
     * The cast stores the pattern as -1; writeNativeData masks it with 0xffff, so it is written as
     * 65535 and not -1.
     */
    private short d_stipplePattern = (short) 0xffff;

    public GenericActor() {
        nativeConstructed( GenericActor.class );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return GenericActor.class;
    }

    /**
     * Only the Java lists are cleared; the native side keeps the old data until finalizeData.
     */
    public void resetData() {
        d_lines.clear();
        d_lineColors.clear();
        d_points.clear();
        d_pointColors.clear();
    }

    public boolean isEmpty() {
        return d_lines.isEmpty() && d_points.isEmpty();
    }

    public void addLine( Point3d p1, Point3d p2 ) {
        addLine( p1, p2, null );
    }

    /**
     * @param color null for the edge colour
     */
    public void addLine( Point3d p1, Point3d p2, Color color ) {
        // The points are copied, so later changes to the caller's objects do not move a stored
        // line.
        d_lines.add( new Point3d( p1 ) );
        d_lines.add( new Point3d( p2 ) );
        d_lineColors.add( color );
    }

    public void addPoint( Point3d p ) {
        addPoint( p, null );
    }

    /**
     * @param color null for the vertex colour
     */
    public void addPoint( Point3d p, Color color ) {
        d_points.add( new Point3d( p ) );
        d_pointColors.add( color );
    }

    /**
     * Sends the data built since resetData.
     */
    public void finalizeData() {
        // Only marks the mirror dirty; the data is written when writeNativeData is called for the
        // mirror.
        markNativeDirty();
    }

    public void setFaceColor( Color c ) {
        d_faceColor = c;
        markNativeDirty();
    }

    public void setEdgeColor( Color c ) {
        d_edgeColor = c;
        markNativeDirty();
    }

    public void setVertexColor( Color c ) {
        d_vertexColor = c;
        markNativeDirty();
    }

    /**
     * Colour of lines and points.
     */
    public void setColor( Color c ) {
        // The face colour is not changed, and per-item colours still override this one.
        d_edgeColor = c;
        d_vertexColor = c;
        markNativeDirty();
    }

    public void setLineWidth( double width ) {
        d_lineWidth = width;
        markNativeDirty();
    }

    public void setPointSize( double size ) {
        d_pointSize = size;
        markNativeDirty();
    }

    public void setLineStipplePattern( int factor, short pattern ) {
        d_stippleFactor = factor;
        d_stipplePattern = pattern;
        markNativeDirty();
    }

    @Override
    public AABox getBoundingBox() {
        // Covers every line endpoint and point; with no data the result is a fresh AABox, which
        // BoundsCalculator skips as not valid.
        AABox b = new AABox();
        for( Point3d p : d_lines )
            b.add( p );
        for( Point3d p : d_points )
            b.add( p );
        return b;
    }

    @Override
    public void markNativeDirty() {
        d_mirrorHelper.markNativeDirty();
    }

    @Override
    public void markNativeClean() {
        d_mirrorHelper.markNativeClean();
    }

    /**
     * Colours, line width, point size, stipple; then the lines (count, and per line its two
     * points and colour) and the points (count, and per point its position and colour).
     */
    @Override
    public void writeNativeData( INativeStream writer ) {
        // One four-element buffer is reused; getComponents fills it with the colour components and
        // alpha, and each writeFloats call writes it before the next fill.
        float[] c = new float[4];
        writer.writeFloats( d_faceColor.getComponents( c ) );
        writer.writeFloats( d_edgeColor.getComponents( c ) );
        writer.writeFloats( d_vertexColor.getComponents( c ) );
        writer.writeDoubles( d_lineWidth, d_pointSize );
        writer.writeInts( d_stippleFactor, d_stipplePattern & 0xffff );
        // The line count is taken from the colour list, which has one entry per line.
        writer.writeInt( d_lineColors.size() );
        for( int i = 0; i < d_lineColors.size(); i++ ) {
            Point3d p1 = d_lines.get( 2*i ), p2 = d_lines.get( 2*i + 1 );
            writer.writeDoubles( p1.x, p1.y, p1.z, p2.x, p2.y, p2.z );
            Color lc = d_lineColors.get( i );
            // A null colour takes the edge colour current at write time, so a later setEdgeColor
            // also recolours these lines.
            writer.writeFloats( (lc == null ? d_edgeColor : lc).getComponents( c ) );
        }
        writer.writeInt( d_points.size() );
        for( int i = 0; i < d_points.size(); i++ ) {
            Point3d p = d_points.get( i );
            writer.writeDoubles( p.x, p.y, p.z );
            Color pc = d_pointColors.get( i );
            writer.writeFloats( (pc == null ? d_vertexColor : pc).getComponents( c ) );
        }
    }
}
