package melvotra.io.nativexfer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Entry point of the bridge to the native renderer: the command buffer, the peer key generator
 * and the native thread every native call runs on.
 */
public final class Native
{
    public static final NativeManager manager = new NativeManager();
    public static final KeyGen keygen = new KeyGen();

    private static volatile Thread s_nativeThread;
    /**
     * A single thread, so native calls run one at a time in submission order. It is a daemon, so
     * it does not keep the JVM alive.
     */
    private static final ExecutorService s_executor =
        Executors.newSingleThreadExecutor( r -> {
                Thread t = new Thread( r, "Native" );
                t.setDaemon( true );
                // Recorded when the executor creates its thread, and read by isNativeThread.
                s_nativeThread = t;
                return t;
            } );

    private Native() {}

    /**
     * Peer keys. Keys are handed out from 1 up (0 stands for no peer). While the native side is
     * reserved (beginReserveKeys .. endReserveKeys, on one thread) other threads wait for keys.
     */
    public static final class KeyGen
    {
        private final AtomicInteger d_next = new AtomicInteger( 1 );
        private final ReentrantLock d_reserve = new ReentrantLock();

        public int nextKey() {
            // Blocks while another thread holds the reservation. The lock is reentrant, so the
            // reserving thread itself still gets keys.
            d_reserve.lock();
            try {
                return d_next.getAndIncrement();
            } finally {
                d_reserve.unlock();
            }
        }

        /**
         * Must be paired with endReserveKeys on the same thread.
         */
        public void beginReserveKeys() {
            d_reserve.lock();
        }

        public void endReserveKeys() {
            d_reserve.unlock();
        }
    }

    public static boolean isNativeThread() {
        return Thread.currentThread() == s_nativeThread;
    }

    /**
     * Runs the task on the native thread and waits for it; on the native thread it runs at once.
     */
    public static void invokeAndWait( Runnable r ) {
        invokeAndWait( () -> {
                r.run();
                return null;
            } );
    }

    public static <T> T invokeAndWait( Callable<T> c ) {
        try {
            // Runs directly here, because waiting on the single native thread from itself would
            // never return.
            if( isNativeThread() )
                return c.call();
            Future<T> f = s_executor.submit( c );
            return f.get();
        } catch( ExecutionException e ) {
            // Unchecked causes are rethrown as they are, and checked ones are wrapped.
            Throwable t = e.getCause();
            if( t instanceof RuntimeException )
                throw (RuntimeException) t;
            if( t instanceof Error )
                throw (Error) t;
            throw new RuntimeException( t );
        } catch( RuntimeException e ) {
            throw e;
        } catch( Exception e ) {
            throw new RuntimeException( e );
        }
    }
}
