package melvotra.io.nativexfer;

import java.io.DataOutput;

/**
 * Stream of values handed to the native side, in the order the native reader expects them. As a
 * DataOutput it takes what data writers write (bytes, shorts and chars go as ints, texts as
 * strings).
 */
public interface INativeStream
    extends DataOutput
{
    @Override
    void writeInt( int v );
    void writeInts( int... v );
    @Override
    void writeLong( long v );
    @Override
    void writeFloat( float v );
    void writeFloats( float... v );
    @Override
    void writeDouble( double v );
    void writeDoubles( double... v );
    @Override
    void writeBoolean( boolean v );
    void writeBooleans( boolean... v );
    void writeString( String s );
    /**
     * Writes an object with the writer registered for its class (see NativeManager.registerWriter).
     */
    void write( Object o );

    @Override
    default void write( int b ) {
        writeInt( b );
    }

    @Override
    default void write( byte[] b ) {
        write( b, 0, b.length );
    }

    @Override
    default void write( byte[] b, int off, int len ) {
        // Each byte is sign-extended, so 0xFF is sent as the int -1.
        for( int i = off; i < off + len; i++ )
            writeInt( b[i] );
    }

    @Override
    default void writeByte( int v ) {
        writeInt( v );
    }

    @Override
    default void writeShort( int v ) {
        writeInt( v );
    }

    @Override
    default void writeChar( int v ) {
        writeInt( v );
    }

    @Override
    default void writeBytes( String s ) {
        writeString( s );
    }

    @Override
    default void writeChars( String s ) {
        writeString( s );
    }

    @Override
    default void writeUTF( String s ) {
        writeString( s );
    }
}
