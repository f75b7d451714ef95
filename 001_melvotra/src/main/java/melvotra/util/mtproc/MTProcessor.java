package melvotra.util.mtproc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Processes the items of a list on several threads of a pool: each thread takes items as the
 * schedule hands them out, until all are done.
 */
public class MTProcessor {
	/** How the items are handed out to the threads. */
	public enum Schedule {
		/** each thread one block of the list, in order */
		STATIC,
		/** each thread one item at a time, as it is free */
		DYNAMIC,
		/** each thread a block of the items left, shrinking as the list is used up */
		GUIDED
	}

	/** The work on one item. */
	@FunctionalInterface
	public interface IProc<T> {
		/**
		 * @param threadNum the index of the thread, from 0 to {@link MTProcessor#getNumThreads()} - 1
		 * @param ix the index of the item in the list
		 */
		void process(T val, int threadNum, int ix);
	}

	private final int d_numThreads;
	private final Schedule d_schedule;
	private final MTListProcessorPool d_pool;

	public MTProcessor(int numThreads, Schedule schedule, MTListProcessorPool pool) {
		// At least one thread, so a zero or negative count runs the work on the caller's thread.
		d_numThreads = Math.max(1, numThreads);
		d_schedule = schedule;
		d_pool = pool;
	}

	public int getNumThreads() {
		return d_numThreads;
	}

	/**
	 * Processes every item and waits for all.
	 * @throws ExecutionException if the work on an item failed (the first failure is the cause)
	 */
	public <T> void process(List<? extends T> items, IProc<? super T> proc) throws ExecutionException {
		int n = items.size();
		if (n == 0)
			return;
		// Never more threads than items, so no thread starts with nothing to do.
		int threads = Math.min(d_numThreads, n);
		AtomicInteger next = new AtomicInteger();
		// With one thread the items run on the caller's thread without the pool. A failure is
		// wrapped the same way a pool failure would be.
		if (threads == 1) {
			try {
				for (int i = 0; i < n; i++)
					proc.process(items.get(i), 0, i);
			} catch (RuntimeException | Error e) {
				throw new ExecutionException(e);
			}
			return;
		}
		List<Future<?>> futures = new ArrayList<>(threads);
		for (int t = 0; t < threads; t++) {
			final int threadNum = t;
			futures.add(d_pool.submit(() -> {
				if (d_schedule == Schedule.STATIC) {
					// Thread t takes items n*t/threads up to n*(t+1)/threads, computed in long so
					// n*t cannot overflow. For example, n = 10 and 3 threads give 0..3, 3..6 and
					// 6..10.
					int from = (int)((long)n * threadNum / threads), to = (int)((long)n * (threadNum + 1) / threads);
					for (int i = from; i < to; i++)
						proc.process(items.get(i), threadNum, i);
					return;
				}
				while (true) {
					int chunk = 1;
					if (d_schedule == Schedule.GUIDED)
						chunk = Math.max(1, (n - next.get()) / (2 * threads));
					// getAndAdd claims the block atomically, so no item is taken twice. next may
					// pass n, which only means nothing is left.
					int from = next.getAndAdd(chunk);
					if (from >= n)
						return;
					int to = Math.min(n, from + chunk);
					for (int i = from; i < to; i++)
						proc.process(items.get(i), threadNum, i);
				}
			}));
		}
		ExecutionException failure = null;
		// Waits for each future in turn, and keeps only the first failure to throw.
		for (Future<?> f : futures) {
			try {
				f.get();
			} catch (ExecutionException e) {
				if (failure == null) {
					failure = e;
					next.set(n); // the others stop taking items
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller still sees it.
				Thread.currentThread().interrupt();
				if (failure == null)
					failure = new ExecutionException(e);
			}
		}
		if (failure != null)
			throw failure;
	}
}
