package melvotra.io.nativexfer;

/**
 * Stream of values handed to the native side, in the order the native reader expects them.
 */
public interface INativeStream
{
    void writeInt( int v );
    void writeInts( int... v );
    void writeLong( long v );
    void writeFloat( float v );
    void writeFloats( float... v );
    void writeDouble( double v );
    void writeDoubles( double... v );
    void writeBoolean( boolean v );
    void writeBooleans( boolean... v );
    void writeString( String s );
    /**
     * Writes an object with the writer registered for its class (see NativeManager.registerWriter).
     */
    void write( Object o );
}
