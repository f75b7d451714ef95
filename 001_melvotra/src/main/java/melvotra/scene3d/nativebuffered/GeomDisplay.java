/*
 * Mirrors a geometry source to a native display object. The constructor registers the native peer,
 * while update and setSource only mark it dirty, so the geometry is sent later, when
 * writeNativeData runs. writeNativeData asks the source for its display geometry under the held
 * display props. It streams that geometry through GeomWriter into an ObjectOutput adapter, which
 * forwards each primitive to the native stream and swaps materials for their native peers.
 * Selection is kept in a Java field and is also pushed to the native side as a method call.
 */
package melvotra.scene3d.nativebuffered;

import java.io.IOException;
import java.io.ObjectOutput;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.GeomWriter;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IMaterial;

/**
 * Shows the display geometry of a source: on update the geometry is written to the native peer
 * with GeomWriter (materials as their native materials).
 */
public class GeomDisplay
    extends ISceneObject
{
    static {
        // The type registration runs once, when the class is initialised, which is before any
        // constructor of this class runs.
        nb3dUtil.registerTypes();
    }

    private enum Methods {
        setSelected
    }

    private final INativeDisplayProps d_props;
    private IDisplayableGeomSrc d_source;
    private boolean d_selected = false;

    public GeomDisplay( INativeDisplayProps props, IDisplayableGeomSrc source ) {
        d_props = props;
        d_source = source;
        // Called after both fields are assigned, so anything it triggers already sees d_props and
        // d_source set.
        nativeConstructed( GeomDisplay.class );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return GeomDisplay.class;
    }

    public IDisplayableGeomSrc getSource() {
        return d_source;
    }

    /**
     * Shows another source's geometry in this display.
     */
    public void setSource( IDisplayableGeomSrc source ) {
        d_source = source;
        // The new geometry is not sent here: update only marks the peer dirty, and writeNativeData
        // reads d_source when the data is next written.
        update();
    }

    public INativeDisplayProps getDisplayProps() {
        return d_props;
    }

    public IDisplayable[] getDisplayObjs() {
        return new IDisplayable[] { this };
    }

    @Override
    public void setSelected( boolean selected ) {
        d_selected = selected;
        // The Java field keeps the state for isSelected, and the native side gets the same value
        // through its setSelected method entry.
        Native.manager.execMethod( GeomDisplay.class, this, Methods.setSelected, selected );
    }

    public boolean isSelected() {
        return d_selected;
    }

    /**
     * Sends the source's current geometry.
     */
    public void update() {
        markNativeDirty();
    }

    @Override
    public AABox getBoundingBox() {
        AABox b = d_source.getBounds();
        // A source with no bounds gives an empty box rather than null, the same result as the
        // Object3D default.
        return b == null ? new AABox() : b;
    }

    @Override
    public void writeNativeData( INativeStream writer ) {
        DisplayGeom dg = d_source.getDisplayGeom( d_props );
        try {
            // The curve and face error are read from the same props object that was passed to
            // getDisplayGeom.
            GeomWriter.write( new StreamOutput( writer, d_props ), dg.node, dg.props,
                              d_props.getCurveError(), d_props.getFaceError() );
        } catch( IOException e ) {
            // The ObjectOutput methods declare IOException but writeNativeData does not, so any
            // failure is rethrown unchecked.
            throw new IllegalStateException( e );
        }
    }

    /**
     * Writes what GeomWriter writes to the native stream; materials go as their native peers.
     */
    private static class StreamOutput
        implements ObjectOutput
    {
        private final INativeStream d_out;
        private final INativeDisplayProps d_props;

        StreamOutput( INativeStream out, INativeDisplayProps props ) {
            d_out = out;
            d_props = props;
        }

        @Override
        public void writeObject( Object obj ) {
            // A material is replaced by its native peer from d_props, and getNativeMat may give
            // null, which is then written as is.
            d_out.write( obj instanceof IMaterial ? d_props.getNativeMat( (IMaterial) obj ) : obj );
        }

        @Override public void write( int b ) { d_out.writeInt( b ); }
        /**
         * Each byte is widened to a signed int, so the byte 0xFF goes out as the int -1, not 255.
         */
        @Override public void write( byte[] b ) { for( byte x : b ) d_out.writeInt( x ); }
        @Override public void write( byte[] b, int off, int len ) { for( int i = off; i < off + len; i++ ) d_out.writeInt( b[i] ); }
        @Override public void writeBoolean( boolean v ) { d_out.writeBoolean( v ); }
        @Override public void writeByte( int v ) { d_out.writeInt( v ); }
        /**
         * Bytes, shorts and chars all go out as ints, so whatever reads them must read ints.
         */
        @Override public void writeShort( int v ) { d_out.writeInt( v ); }
        @Override public void writeChar( int v ) { d_out.writeInt( v ); }
        @Override public void writeInt( int v ) { d_out.writeInt( v ); }
        @Override public void writeLong( long v ) { d_out.writeLong( v ); }
        @Override public void writeFloat( float v ) { d_out.writeFloat( v ); }
        @Override public void writeDouble( double v ) { d_out.writeDouble( v ); }
        /**
         * writeBytes, writeChars and writeUTF all produce the same string record, although in
         * DataOutput they differ in encoding.
         */
        @Override public void writeBytes( String s ) { d_out.writeString( s ); }
        @Override public void writeChars( String s ) { d_out.writeString( s ); }
        @Override public void writeUTF( String s ) { d_out.writeString( s ); }
        /**
         * Nothing is buffered here, so flush and close do nothing, and the native stream stays
         * with whoever passed it in.
         */
        @Override public void flush() {}
        @Override public void close() {}
    }
}
