/*
 * Door-to-goal estimator that keeps serving the old cached distances after the doors change, while
 * background threads recompute them. resetDoors moves the current cache into an expired map and
 * wakes the workers. Each worker takes one expired key under the read lock, recomputes it through
 * the superclass and advances d_changeId in batches. Callers must place resetDoors between
 * pauseWorkers and resumeWorkers, which hold the write lock so that no recomputation runs while
 * the cache is swapped.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.KB;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

public final class EstimateRealtime extends Estimate {
	private final ReadWriteLock d_rwLock;
	
	/**
	 * Stale results waiting to be recomputed; this map is also the monitor the workers wait on.
	 */
	private final Map<DoorToGoalKey, DoorToGoalPair> d_expiredCacheEntries;
	/**
	 * One-slot holder of the thread that owns the write lock; the array also serves as the lock
	 * guarding that slot.
	 */
	private Thread[] d_writeLockOwner;
	
	public EstimateRealtime(KB kb) {
		super(kb);
		d_expiredCacheEntries = new HashMap<>();
		d_rwLock = new ReentrantReadWriteLock();
		
		// Starts half the available processors as workers, at least one, below normal priority;
		// each loops for the life of the process.
		int n = Math.max(1, Runtime.getRuntime().availableProcessors()/2);
		for(int i = 0; i < n; i++) {
			Thread t = new Thread(new Worker(), "CacheWorker-"+(i+1));
			t.setPriority(Thread.NORM_PRIORITY - 1);
			t.start();
		}
	
		d_writeLockOwner = new Thread[] {null};
	}
	
	@Override
	public void pauseWorkers() {
		synchronized(d_writeLockOwner) {
			assert d_writeLockOwner[0] == null || d_writeLockOwner[0] == Thread.currentThread();
			// Blocks until every worker has finished its current job and released the read lock,
			// and keeps new jobs from starting.
			d_rwLock.writeLock().lock();
			d_writeLockOwner[0] = Thread.currentThread();
		}
	}
	
	@Override
	public void resumeWorkers() {
		synchronized(d_writeLockOwner) {
			assert d_writeLockOwner[0] == Thread.currentThread();
			d_rwLock.writeLock().unlock();
			d_writeLockOwner[0] = null;
		}
	}

	@Override
	public void resetDoors() {
		assert d_writeLockOwner[0] == Thread.currentThread();
		if(!memo_doorToDoorDistance.isEmpty()) {
			d_expiredCacheEntries.putAll(memo_doorToDoorDistance);
			memo_doorToDoorDistance.clear();
			synchronized(d_expiredCacheEntries) {
				d_expiredCacheEntries.notifyAll();
			}
		} else {
			// With nothing to recompute, no worker will advance the change id, so it is advanced
			// here.
			++d_changeId;
		}
	}
	
	private static int[] JOBS_DONE_SINCE_LAST_CHANGEID = new int[] {0};
	
	private class Worker implements Runnable {

		@Override
		public void run() {
			for(;;) {

				synchronized(d_expiredCacheEntries) {
					if(d_expiredCacheEntries.isEmpty()) 
						try {
							d_expiredCacheEntries.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				}
				
				d_rwLock.readLock().lock();
				DoorToGoalKey key;
				boolean iGotTheLastOne;
				// Takes and removes one key atomically; if other workers emptied the map after
				// this one woke, key is null and the loop releases the lock and waits again.
				synchronized(d_expiredCacheEntries) {
					if(!d_expiredCacheEntries.isEmpty()) {
						key = d_expiredCacheEntries.keySet().iterator().next();
						d_expiredCacheEntries.remove(key);
						iGotTheLastOne = d_expiredCacheEntries.isEmpty();
					} else {
						key = null;
						iGotTheLastOne = false;
					}
				}
				
				if(key != null) {
					Future<DoorToGoalValue> future = EstimateRealtime.super.doorToGoalDistance(
							key.doorStart, key.goal, key.roomOrigin, key.pathFilter);
					try {
						future.get();
					} catch(Throwable t) {
						// The read lock is released before the exception ends this worker, so
						// pauseWorkers cannot block on it forever.
						d_rwLock.readLock().unlock();
						throw new RuntimeException(t);
					}
					
					synchronized(JOBS_DONE_SINCE_LAST_CHANGEID) {
						++JOBS_DONE_SINCE_LAST_CHANGEID[0];
						// With 2500 expired entries, the id advances after the 1000th and 2000th
						// completions and again when the job for the last key taken ends.
						if(iGotTheLastOne || 1000 <= JOBS_DONE_SINCE_LAST_CHANGEID[0]) {
							++d_changeId;
							JOBS_DONE_SINCE_LAST_CHANGEID[0] = 0;
							if(iGotTheLastOne)
								System.out.println("estimate updates completed");
						}
					}
				}
				d_rwLock.readLock().unlock();
				
			}
		}
		
	}
	
	@Override
	protected DoorToGoalPair getDoorToGoalPair(WingedEdge doorStart,
			PathGen.IPathGoal goal, ANode roomOrigin,
			Predicate<PathChange> pathFilter) {
		
		DoorToGoalKey key = new DoorToGoalKey(doorStart, goal, roomOrigin, pathFilter);
		// The fresh cache is checked before the expired one, so a recomputed value wins over its
		// stale copy; only a key found in neither goes to the superclass.
		Map<DoorToGoalKey, DoorToGoalPair>[] caches = new Map[] { memo_doorToDoorDistance, d_expiredCacheEntries };
		for(Map<DoorToGoalKey, DoorToGoalPair> cache : caches) {
			synchronized(cache) {
				if(cache.containsKey(key)) {
					return cache.get(key);
				}
			}
		}

		return super.getDoorToGoalPair(doorStart, goal, roomOrigin, pathFilter);
	}

}
