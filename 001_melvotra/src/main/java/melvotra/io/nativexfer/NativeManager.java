package melvotra.io.nativexfer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import melvotra.util.Keyable;

/**
 * Command buffer between the Java proxies and their native peers.
 * <p>
 * Calls are queued in the write buffer and handed to the native side on {@link #flush()}, or at
 * once when a reply is wanted. Every command is {@code int op, int bodyLength, body}:
 * <ul>
 * <li>{@link #OP_CLASS}: {@code int classId, string className}, sent once per peer class before
 * its first use;</li>
 * <li>{@link #OP_NEW}: {@code int classId, int key}, a new peer;</li>
 * <li>{@link #OP_CALL}, {@link #OP_CALL_REPLY}, {@link #OP_CALL_THROW}: {@code int classId,
 * int key, int method, args...}, a method of the peer class (the ordinal of its Methods enum or
 * its method_x constant). A reply call makes the native side write the result into the read
 * buffer; a throwing call first writes {@code int status} and, if nonzero, {@code string
 * exceptionClass, string message};</li>
 * <li>{@link #OP_MIRROR}: {@code int key, data...}, the state of a natively mirrored object as
 * its writeNativeData writes it;</li>
 * <li>{@link #OP_DELETE}: {@code int key}, the peer is released.</li>
 * </ul>
 * Arguments are written by the writer registered for their class; arrays and collections are
 * written element by element (callers send counts themselves), peers as their key, null as 0.
 */
public class NativeManager
    extends ABufferedNativeStream
{
    public static final int OP_CLASS = 1;
    public static final int OP_NEW = 2;
    public static final int OP_CALL = 3;
    public static final int OP_CALL_REPLY = 4;
    public static final int OP_CALL_THROW = 5;
    public static final int OP_MIRROR = 6;
    public static final int OP_DELETE = 7;

    /**
     * Written to only through registerWriter, which may run on any thread, hence the concurrent
     * maps.
     */
    private static final Map<Class<?>, BiConsumer<INativeStream, Object>> s_writers = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Function<NativeManager, ?>> s_readers = new ConcurrentHashMap<>();

    static {
        registerWriter( Integer.class, (out, v) -> out.writeInt( v ) );
        registerWriter( Short.class, (out, v) -> out.writeInt( v ) );
        registerWriter( Byte.class, (out, v) -> out.writeInt( v ) );
        registerWriter( Long.class, (out, v) -> out.writeLong( v ) );
        registerWriter( Float.class, (out, v) -> out.writeFloat( v ) );
        registerWriter( Double.class, (out, v) -> out.writeDouble( v ) );
        registerWriter( Boolean.class, (out, v) -> out.writeBoolean( v ) );
        registerWriter( String.class, (out, v) -> out.writeString( v ) );
        registerWriter( Keyable.class, (out, v) -> out.writeInt( v.getKey() ) );

        registerReader( Integer.class, NativeManager::readInt );
        registerReader( Long.class, NativeManager::readLong );
        registerReader( Float.class, NativeManager::readFloat );
        registerReader( Double.class, NativeManager::readDouble );
        registerReader( Boolean.class, NativeManager::readBoolean );
        registerReader( String.class, NativeManager::readString );
    }

    private final ReentrantLock d_lock = new ReentrantLock();
    /**
     * Guarded by d_lock, like the write buffer and d_dirty.
     */
    private final Map<Class<?>, Integer> d_classIds = new HashMap<>();
    /**
     * Weak references, so the manager keeps no proxy alive; resolve returns null once a proxy is
     * collected.
     */
    private final Map<Integer, WeakReference<Object>> d_peers = new ConcurrentHashMap<>();
    /**
     * A set in insertion order: repeated marks queue an object once, and states go out in order of
     * first mark.
     */
    private final Set<INativelyMirrored> d_dirty = new LinkedHashSet<>();

    public NativeManager() {
        super( 1 << 16, 1 << 16 );
    }

    @SuppressWarnings("unchecked")
    public static <T> void registerWriter( Class<T> type, BiConsumer<INativeStream, T> writer ) {
        s_writers.put( type, (BiConsumer<INativeStream, Object>) writer );
    }

    public static <T> void registerReader( Class<T> type, Function<NativeManager, T> reader ) {
        s_readers.put( type, reader );
    }

    public void lockWriteBuffer() {
        d_lock.lock();
    }

    public void unlockWriteBuffer() {
        d_lock.unlock();
    }

    /**
     * The writer registered for the class, else for its nearest superclass or interface.
     */
    private static BiConsumer<INativeStream, Object> findWriter( Class<?> c ) {
        // Each superclass is tried before its interfaces are, so an exact class writer wins over
        // the Keyable writer.
        for( Class<?> k = c; k != null; k = k.getSuperclass() ) {
            BiConsumer<INativeStream, Object> w = s_writers.get( k );
            if( w != null )
                return w;
            for( Class<?> i : k.getInterfaces() ) {
                w = findWriter( i );
                if( w != null )
                    return w;
            }
        }
        return null;
    }

    @Override
    public void write( Object o ) {
        // Null goes as 0, the same int that stands for no peer.
        if( o == null ) {
            writeInt( 0 );
        } else if( o instanceof int[] ) {
            writeInts( (int[]) o );
        } else if( o instanceof float[] ) {
            writeFloats( (float[]) o );
        } else if( o instanceof double[] ) {
            writeDoubles( (double[]) o );
        } else if( o instanceof boolean[] ) {
            writeBooleans( (boolean[]) o );
        } else if( o instanceof long[] ) {
            // Long arrays go one by one, since there is no bulk method for them.
            for( long l : (long[]) o )
                writeLong( l );
        } else if( o instanceof Object[] ) {
            // Nested arrays and collections are flattened, with no counts written.
            for( Object e : (Object[]) o )
                write( e );
        } else if( o instanceof Collection ) {
            for( Object e : (Collection<?>) o )
                write( e );
        } else {
            BiConsumer<INativeStream, Object> w = findWriter( o.getClass() );
            if( w == null )
                throw new IllegalArgumentException( "No native writer for " + o.getClass().getName() );
            w.accept( this, o );
        }
    }

    /**
     * Reads a value of the given class with its registered reader; peers are read as their key
     * and resolved to the Java object registered under it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T read( Class<T> type ) {
        Function<NativeManager, ?> r = s_readers.get( type );
        // An enum goes as its ordinal; an unknown ordinal throws ArrayIndexOutOfBoundsException.
        if( r == null && type.isEnum() ) {
            return type.getEnumConstants()[readInt()];
        }
        if( r == null ) {
            // Only superclasses are searched, not interfaces, so Keyable types fall through to the
            // key lookup below.
            for( Class<?> k = type.getSuperclass(); k != null && r == null; k = k.getSuperclass() )
                r = s_readers.get( k );
        }
        if( r != null )
            return (T) r.apply( this );
        if( Keyable.class.isAssignableFrom( type ) )
            return type.cast( resolve( readInt() ) );
        throw new IllegalArgumentException( "No native reader for " + type.getName() );
    }

    /**
     * Reads a peer of any class: its key.
     */
    public Object read() {
        return resolve( readInt() );
    }

    /**
     * The Java object registered under a peer key, or null.
     */
    public Object resolve( int key ) {
        WeakReference<Object> ref = d_peers.get( key );
        return ref == null ? null : ref.get();
    }

    /**
     * Registers a Java peer under its key so that replies naming the key resolve to it.
     */
    public void register( int key, Object peer ) {
        d_peers.put( key, new WeakReference<>( peer ) );
    }

    private int classId( Class<?> c ) {
        Integer id = d_classIds.get( c );
        if( id == null ) {
            // Ids run from 1 in order of first use per manager. The OP_CLASS command is queued
            // ahead of the command that needs it.
            id = d_classIds.size() + 1;
            d_classIds.put( c, id );
            int at = begin( OP_CLASS );
            writeInt( id );
            writeString( c.getName() );
            end( at );
        }
        return id;
    }

    /** Starts a command; returns where its length goes. */
    private int begin( int op ) {
        writeInt( op );
        // The slot offset is absolute, so it survives the buffer being replaced by ensureWrite.
        int at = d_writeBuf.position();
        writeInt( 0 );
        return at;
    }

    private void end( int at ) {
        // The length counts only the body, not the op or length ints. Example: OP_NEW with class
        // id and key gives 8.
        d_writeBuf.putInt( at, d_writeBuf.position() - at - 4 );
    }

    /**
     * Queues the creation of the peer of the given class under the key.
     */
    public void create( Class<?> peerClass, int key, Object peer ) {
        lockWriteBuffer();
        try {
            // Registered before the command is queued, so replies naming the key can already
            // resolve it.
            register( key, peer );
            int cid = classId( peerClass );
            int at = begin( OP_NEW );
            writeInt( cid );
            writeInt( key );
            end( at );
        } finally {
            unlockWriteBuffer();
        }
    }

    /**
     * Queues the release of the peer under the key.
     */
    public void release( int key ) {
        lockWriteBuffer();
        try {
            d_peers.remove( key );
            // Dropping pending state ensures no OP_MIRROR for this key follows its OP_DELETE.
            d_dirty.removeIf( o -> o.getKey() == key );
            int at = begin( OP_DELETE );
            writeInt( key );
            end( at );
        } finally {
            unlockWriteBuffer();
        }
    }

    private void call( int op, Class<?> peerClass, Keyable obj, int method, Object[] args ) {
        // Must come before begin, because classId may write its own OP_CLASS command, which must
        // not land inside this body.
        int cid = classId( peerClass );
        int at = begin( op );
        writeInt( cid );
        writeInt( obj.getKey() );
        writeInt( method );
        for( Object a : args )
            write( a );
        end( at );
    }

    public void execMethod( Class<?> peerClass, Keyable obj, int method, Object... args ) {
        lockWriteBuffer();
        try {
            call( OP_CALL, peerClass, obj, method, args );
        } finally {
            unlockWriteBuffer();
        }
    }

    public void execMethod( Class<?> peerClass, Keyable obj, Enum<?> method, Object... args ) {
        execMethod( peerClass, obj, method.ordinal(), args );
    }

    /**
     * Sends the call at once and reads its reply with the given reader.
     */
    public <T> T exec( Class<?> peerClass, Keyable obj, int method,
                       Function<NativeManager, T> reader, Object... args ) {
        lockWriteBuffer();
        try {
            // Queues pending mirrored state ahead of the call, so the native method sees it.
            writeDirty();
            call( OP_CALL_REPLY, peerClass, obj, method, args );
            // The lock is reentrant, so this nested flush keeps the buffer locked until the reply
            // has been read.
            flush();
            return reader.apply( this );
        } finally {
            unlockWriteBuffer();
        }
    }

    public <T> T exec( Class<?> peerClass, Keyable obj, Enum<?> method,
                       Function<NativeManager, T> reader, Object... args ) {
        return exec( peerClass, obj, method.ordinal(), reader, args );
    }

    public void exec( Class<?> peerClass, Keyable obj, int method,
                      Consumer<NativeManager> reader, Object... args ) {
        exec( peerClass, obj, method, m -> {
                reader.accept( m );
                return null;
            }, args );
    }

    public <T> T execGet( Class<?> peerClass, Keyable obj, Enum<?> method, Class<T> type, Object... args ) {
        return exec( peerClass, obj, method, (NativeManager m) -> m.read( type ), args );
    }

    /**
     * Sends the call at once; a failure reported by the native side is thrown here, otherwise the
     * reply is read with the given reader.
     */
    public void execThrowable( Class<?> peerClass, Keyable obj, int method,
                               Consumer<NativeManager> reader, Object... args ) throws Throwable {
        lockWriteBuffer();
        try {
            writeDirty();
            call( OP_CALL_THROW, peerClass, obj, method, args );
            flush();
            // The status always precedes the reply. On failure the reply reader is not run.
            if( readInt() != 0 ) {
                String cls = readString();
                String msg = readString();
                throw makeThrowable( cls, msg );
            }
            reader.accept( this );
        } finally {
            unlockWriteBuffer();
        }
    }

    public void execThrowable( Class<?> peerClass, Keyable obj, Enum<?> method, Object... args ) throws Throwable {
        execThrowable( peerClass, obj, method.ordinal(), m -> {}, args );
    }

    private static Throwable makeThrowable( String cls, String msg ) {
        try {
            Constructor<?> c = Class.forName( cls ).getConstructor( String.class );
            return (Throwable) c.newInstance( msg );
        } catch( ReflectiveOperationException | ClassCastException e ) {
            return new RuntimeException( cls + ": " + msg );
        }
    }

    /**
     * Queues the state of a natively mirrored object; it is written on the next flush.
     */
    public void markDirty( INativelyMirrored obj ) {
        lockWriteBuffer();
        try {
            d_dirty.add( obj );
        } finally {
            unlockWriteBuffer();
        }
    }

    /**
     * Writes the state of the dirty mirrored objects into the write buffer. Caller holds the lock.
     */
    private void writeDirty() {
        for( INativelyMirrored obj : d_dirty ) {
            int at = begin( OP_MIRROR );
            writeInt( obj.getKey() );
            obj.writeNativeData( this );
            end( at );
            // The state is marked clean as soon as it is written into the buffer, before the
            // native side runs the command.
            obj.markNativeClean();
        }
        d_dirty.clear();
    }

    /**
     * Writes the dirty mirrored objects, hands the buffered commands to the native side on the
     * native thread and makes its reply the read buffer.
     */
    public void flush() {
        lockWriteBuffer();
        try {
            writeDirty();
            final int len = d_writeBuf.position();
            // An empty buffer is not sent, so the previous reply stays readable.
            if( len == 0 )
                return;
            // The field is read inside the task, so the buffer grown by writeDirty is the one
            // sent.
            int n = Native.invokeAndWait( () -> nativeFlush( d_writeBuf, len, d_readBuf ) );
            // The native side wrote from index 0; the limit bounds reads to its n bytes.
            d_readBuf.clear();
            d_readBuf.limit( n );
            d_writeBuf.clear();
        } finally {
            unlockWriteBuffer();
        }
    }

    /**
     * Runs the commands in cmds[0..len) and writes their replies into reply; returns the number of
     * reply bytes.
     */
    private static native int nativeFlush( java.nio.ByteBuffer cmds, int len, java.nio.ByteBuffer reply );
}
