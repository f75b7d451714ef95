package melvotra.util.mtproc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The worker threads that processors share. Threads are made when first needed and kept until
 * {@link #stopAndClearThreads()}.
 */
public class MTListProcessorPool {
	/**
	 * Numbers each pool so that thread names show which pool a thread belongs to.
	 */
	private static final AtomicInteger s_poolNum = new AtomicInteger();

	private ExecutorService d_exec;
	private final int d_num = s_poolNum.incrementAndGet();

	synchronized Future<?> submit(Runnable r) {
		if (d_exec == null) {
			AtomicInteger threadNum = new AtomicInteger();
			// A cached pool makes a thread only when none is idle. The threads are daemons, so
			// they never keep the JVM from exiting.
			d_exec = Executors.newCachedThreadPool(r2 -> {
				Thread t = new Thread(r2, "MTProc-" + d_num + "-" + threadNum.incrementAndGet());
				t.setDaemon(true);
				return t;
			});
		}
		return d_exec.submit(r);
	}

	/** Stops the worker threads; new ones are made when next needed. */
	public synchronized void stopAndClearThreads() {
		if (d_exec != null) {
			d_exec.shutdown();
			// Dropping the executor lets the next submit make a fresh one. Shutdown still lets
			// tasks already submitted finish.
			d_exec = null;
		}
	}
}
