package melvotra.io.nativexfer;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A native stream held in two direct buffers: values written go to the write buffer, which is
 * handed to the native side as a whole; replies are read from the read buffer the native side
 * fills. Both use the platform byte order, strings are an int byte count followed by UTF-8 bytes,
 * booleans one byte.
 */
public abstract class ABufferedNativeStream
    implements INativeStream
{
    /**
     * Grows by replacement in ensureWrite, so hold this field only for the duration of one call,
     * never across writes.
     */
    protected ByteBuffer d_writeBuf;
    /**
     * Holds the reply of the latest flush; bytes left unread are dropped by the next flush.
     */
    protected ByteBuffer d_readBuf;

    protected ABufferedNativeStream( int writeCapacity, int readCapacity ) {
        d_writeBuf = ByteBuffer.allocateDirect( writeCapacity ).order( ByteOrder.nativeOrder() );
        d_readBuf = ByteBuffer.allocateDirect( readCapacity ).order( ByteOrder.nativeOrder() );
        // Empty until the first reply, so a read before any flush throws BufferUnderflowException
        // instead of returning zeros.
        d_readBuf.limit( 0 );
    }

    /**
     * Grows the write buffer so that n more bytes fit; the buffered bytes are kept.
     */
    protected void ensureWrite( int n ) {
        if( d_writeBuf.remaining() >= n )
            return;
        int cap = d_writeBuf.capacity();
        while( cap - d_writeBuf.position() < n )
            cap *= 2;
        ByteBuffer buf = ByteBuffer.allocateDirect( cap ).order( ByteOrder.nativeOrder() );
        // flip limits the copy to the bytes written so far, and the new buffer ends at the old
        // position.
        d_writeBuf.flip();
        buf.put( d_writeBuf );
        d_writeBuf = buf;
    }

    @Override
    public void writeInt( int v ) {
        ensureWrite( 4 );
        d_writeBuf.putInt( v );
    }

    @Override
    public void writeInts( int... v ) {
        // Sizes the whole array at once, so the buffer grows at most once per call.
        ensureWrite( 4*v.length );
        for( int i : v )
            d_writeBuf.putInt( i );
    }

    @Override
    public void writeLong( long v ) {
        ensureWrite( 8 );
        d_writeBuf.putLong( v );
    }

    @Override
    public void writeFloat( float v ) {
        ensureWrite( 4 );
        d_writeBuf.putFloat( v );
    }

    @Override
    public void writeFloats( float... v ) {
        ensureWrite( 4*v.length );
        for( float f : v )
            d_writeBuf.putFloat( f );
    }

    @Override
    public void writeDouble( double v ) {
        ensureWrite( 8 );
        d_writeBuf.putDouble( v );
    }

    @Override
    public void writeDoubles( double... v ) {
        ensureWrite( 8*v.length );
        for( double d : v )
            d_writeBuf.putDouble( d );
    }

    @Override
    public void writeBoolean( boolean v ) {
        ensureWrite( 1 );
        // One byte per boolean, 1 or 0; readBoolean takes any nonzero byte as true.
        d_writeBuf.put( (byte) (v ? 1 : 0) );
    }

    @Override
    public void writeBooleans( boolean... v ) {
        ensureWrite( v.length );
        for( boolean b : v )
            d_writeBuf.put( (byte) (b ? 1 : 0) );
    }

    /**
     * A null string is sent as a count of -1.
     */
    @Override
    public void writeString( String s ) {
        if( s == null ) {
            writeInt( -1 );
            return;
        }
        // The count is in UTF-8 bytes, not chars: "é" is sent as 2.
        byte[] bytes = s.getBytes( StandardCharsets.UTF_8 );
        writeInt( bytes.length );
        ensureWrite( bytes.length );
        d_writeBuf.put( bytes );
    }

    public int readInt() {
        return d_readBuf.getInt();
    }

    public long readLong() {
        return d_readBuf.getLong();
    }

    public float readFloat() {
        return d_readBuf.getFloat();
    }

    public double readDouble() {
        return d_readBuf.getDouble();
    }

    public boolean readBoolean() {
        return d_readBuf.get() != 0;
    }

    public String readString() {
        // A negative count mirrors the -1 that writeString sends for null.
        int n = readInt();
        if( n < 0 )
            return null;
        byte[] bytes = new byte[n];
        d_readBuf.get( bytes );
        return new String( bytes, StandardCharsets.UTF_8 );
    }

    /**
     * Reads n elements into a new array of the given array class (int[], float[], double[],
     * boolean[], long[], or an array of any readable class).
     */
    @SuppressWarnings("unchecked")
    public <T> T readArray( Class<?> arrayClass, int n ) {
        Class<?> comp = arrayClass.getComponentType();
        Object arr = Array.newInstance( comp, n );
        for( int i = 0; i < n; i++ ) {
            if( comp == int.class )          Array.setInt( arr, i, readInt() );
            else if( comp == float.class )   Array.setFloat( arr, i, readFloat() );
            else if( comp == double.class )  Array.setDouble( arr, i, readDouble() );
            else if( comp == boolean.class ) Array.setBoolean( arr, i, readBoolean() );
            else if( comp == long.class )    Array.setLong( arr, i, readLong() );
            else                             Array.set( arr, i, read( comp ) );
        }
        return (T) arr;
    }

    public abstract <T> T read( Class<T> type );
}
