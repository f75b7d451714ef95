/*
 * Reads back the bytes NativeManager queues for method calls and checks the layout of the class
 * and call commands. It also checks that a clone of a mirrored object is flushed for its own
 * state.
 */
package melvotra.io.nativexfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import melvotra.util.Keyable;

class NativeManagerEncodingTest {

    /** A mirrored object that notes each time its state is written. */
    private static class Mirrored extends ANativelyMirrored {
        /**
         * Shared by all instances; the test clears it before the step it checks.
         */
        static final List<Mirrored> s_written = new ArrayList<>();

        @Override
        public Class<?> resolveNativeClass() {
            return Mirrored.class;
        }

        @Override
        public void writeNativeData( INativeStream writer ) {
            s_written.add( this );
            writer.writeInt( 1 );
        }
    }

    private static String readString( ByteBuffer b ) {
        // A string is an int byte count followed by that many UTF-8 bytes.
        byte[] bytes = new byte[b.getInt()];
        b.get( bytes );
        return new String( bytes, StandardCharsets.UTF_8 );
    }

    @Test
    void callIsQueuedAsClassThenCallCommand() {
        NativeManager m = new NativeManager();
        Keyable peer = () -> 7;
        m.execMethod( String.class, peer, 2, 5, 2.5, true, "ab", new int[] { 3, 4 }, null );
        m.execMethod( String.class, peer, 0 );

        // duplicate leaves the manager's own position untouched but resets the byte order, so the
        // order is copied; flip then exposes what was written.
        ByteBuffer b = m.d_writeBuf.duplicate().order( m.d_writeBuf.order() );
        b.flip();
        // the peer class is announced once, with its id
        assertEquals( NativeManager.OP_CLASS, b.getInt() );
        // The int length of each command counts the bytes after it, which is checked against the
        // position.
        int len = b.getInt();
        int start = b.position();
        assertEquals( 1, b.getInt() );
        assertEquals( "java.lang.String", readString( b ) );
        assertEquals( len, b.position() - start );

        // class id, key, method, then the arguments in order, arrays without a count, null as 0
        assertEquals( NativeManager.OP_CALL, b.getInt() );
        len = b.getInt();
        start = b.position();
        assertEquals( 1, b.getInt() );
        assertEquals( 7, b.getInt() );
        assertEquals( 2, b.getInt() );
        assertEquals( 5, b.getInt() );
        assertEquals( 2.5, b.getDouble() );
        assertEquals( 1, b.get() );
        assertEquals( "ab", readString( b ) );
        assertEquals( 3, b.getInt() );
        assertEquals( 4, b.getInt() );
        assertEquals( 0, b.getInt() );
        assertEquals( len, b.position() - start );

        // the second call reuses the class id
        assertEquals( NativeManager.OP_CALL, b.getInt() );
        // 12 bytes: three ints (class id 1, key 7 and method 0) and no arguments.
        assertEquals( 12, b.getInt() );
        assertEquals( 1, b.getInt() );
        assertEquals( 7, b.getInt() );
        assertEquals( 0, b.getInt() );
        assertEquals( 0, b.remaining() );
    }

    @Test
    void copyOfAMirroredObjectIsQueuedForItsOwnState() {
        System.loadLibrary( "EltaBex" ); // the native stand-in, for flush
        Mirrored original = new Mirrored();
        // The clone gets its own mirror helper, so marking it dirty must queue the copy, not the
        // original.
        Mirrored copy = (Mirrored) original.clone();
        Native.manager.flush();
        // Flushing and clearing first keeps earlier writes out of the check.
        Mirrored.s_written.clear();

        copy.markNativeDirty();
        Native.manager.flush();
        assertEquals( List.of( copy ), Mirrored.s_written );
    }
}
