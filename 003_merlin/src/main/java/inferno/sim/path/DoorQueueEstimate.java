/*
 * Tracks, for one door, the occupants near it in each direction, ordered into a queue, along with
 * filtered estimates of the flow through the door. Each direction has its own OccQueue. A cycle
 * calls reset, then add for each occupant, then finish. finish sorts the entries, indexes them,
 * finds where the queue of slow-moving occupants begins and feeds one flow sample to the
 * DoorFlowrate. Until the next reset, size, get, getQueueBegin and getQueuePosition read that
 * sorted snapshot.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import melvotra.util.filters.EQBiquadFilter;
import melvotra.util.filters.ISignalFilter;
import melvotra.util.theUtil;

public class DoorQueueEstimate implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public final ANode door;
	
	public final OccQueue posQueue;
	public final OccQueue negQueue;
	
	public DoorQueueEstimate(KB kb, ANode door) {
		this.door=door;
		
		posQueue=new OccQueue(kb, door, DoorDir.POSITIVE);
		negQueue=new OccQueue(kb, door, DoorDir.NEGATIVE);
	}
	
	public OccQueue getQueue(DoorDir dir) {
		switch(dir) {
		case POSITIVE:
			return posQueue;
		case NEGATIVE:
			return negQueue;
		}
		
		assert(false);
		return null;
	}
	
	public void reset(KB kb) {
		posQueue.reset(kb);
		negQueue.reset(kb);
	}
	
	public void finish(KB kb) {
		posQueue.finish(kb, door);
		negQueue.finish(kb, door);
	}
	
	public static class OccDist implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final OccAgent occ;
		public final double dist;
		public final int doorQueuePos;
		
		public OccDist(OccAgent occ, double dist, int doorQueuePos) {
			this.occ=occ;
			this.dist=dist;
			this.doorQueuePos=doorQueuePos;
		}
	}
	
	/**
	 * Entries that hold a place in the door's own queue sort first, by that place. The rest follow
	 * by ascending distance, with distances within 1e-6 treated as equal and ties broken by
	 * occupant id.
	 */
	private static class OccDistComparator implements Comparator<OccDist>
	{
		public static final OccDistComparator INSTANCE = new OccDistComparator();
		
		@Override
		public int compare(OccDist o1, OccDist o2) {
			//exist a door queue position, use that
			if(o1.doorQueuePos!=-1 && o2.doorQueuePos!=-1) {
				if(o1.doorQueuePos!=o2.doorQueuePos) {
					return Integer.compare(o1.doorQueuePos, o2.doorQueuePos);
				}
				// Two entries with the same door queue place are not expected; if they occur, they
				// fall through to the distance comparison.
				assert(false);
			} else if(o1.doorQueuePos!=-1) {
				return -1;
			} else if (o2.doorQueuePos!=-1) {
				return 1;
			}
			
			//fall back to measuring the distance otherwise
			int comp=theUtil.compare(o1.dist, o2.dist, 1e-6);
			return comp==0 ?
					Integer.compare(o1.occ.getOcc().id, o2.occ.getOcc().id) : comp;
		}
	}
	
	/**
	 * Turns the growth of the door's usage counter into flow rate samples, one per step of
	 * door_queue_update_interval, and smooths them in two filters. The optimistic filter starts at
	 * the nominal flow rate and, while no queue exists, never receives less than nominal. The
	 * actual filter starts at zero.
	 */
	public static class DoorFlowrate implements Serializable
	{
		private static final long serialVersionUID = 2347127239847234234L;
		
		public final ANode door;
		public final DoorDir dir;
		private final double d_dt;
		
		/**
		 * Overall state
		 */
		private double d_lastRecordTime;
		private double d_lastUsage;
		
		/**
		 * Misc constant stuff
		 */
		private final double d_nominalFlowrate;
		
		/**
		 * Flowrate states
		 */
		private final QueueFlowrate d_optimisticFlowrate;
		private final QueueFlowrate d_actualFlowrate;
		
		public DoorFlowrate(KB kb, ANode door, DoorDir dir, double f0, double Q) {
			this.door=door;
			this.dir=dir;
			d_dt=kb.getParams().door_queue_update_interval;
			
			d_lastUsage=door.doorQueue.getUsage(dir).get();
			d_lastRecordTime=kb.getCurrentSimTime();
			
			d_nominalFlowrate=door.doorQueue.getNominalFlowrate(kb, dir);
			
			//optimistic flowrate is nominal by default
			d_optimisticFlowrate=new QueueFlowrate(f0, Q, d_dt,
					d_nominalFlowrate, d_nominalFlowrate);
			d_actualFlowrate=new QueueFlowrate(f0, Q, d_dt,
					0, 0);
		}
		
		public double getNominal() {
			return d_nominalFlowrate;
		}
		
		public double getActual() {
			return d_actualFlowrate.get();
		}
		
		public double getOptimistic() {
			return d_optimisticFlowrate.get();
		}
		
		/**
		 * Only whole intervals are used and the remainder carries over to the next call. With dt
		 * 0.5 and 1.2 s elapsed, 2.4 is floored to 2, so the rate is fed twice into each filter.
		 * The record time then advances 1.0 s and the usage baseline by 1.0 times the rate, which
		 * leaves 0.2 s for later.
		 */
		public void record(KB kb, boolean queueExists) {
			final double timeElapsed=kb.getCurrentSimTime()-d_lastRecordTime;
			
			//time since last recorded flowrate
			double numDt=timeElapsed/d_dt;
			
			// A ratio just below an integer, such as 1.9999999, is rounded up so clock rounding
			// does not lose a whole interval.
			if(theUtil.eq(numDt, Math.ceil(numDt), 1e-6)) {
				numDt=Math.ceil(numDt);
			} else {
				numDt=Math.floor(numDt);
			}
			
			if(numDt>0) {
				final double newUsage=door.doorQueue.getUsage(dir).get()-d_lastUsage;
				final double flowrate=newUsage/timeElapsed;
				
				for(int m=0; m<(int)numDt; ++m) {
					d_actualFlowrate.record(flowrate, queueExists);
					d_optimisticFlowrate.record(flowrate,queueExists);
				}

				double adjustedTimeElapsed=d_dt*numDt;
				
				d_lastRecordTime+=adjustedTimeElapsed;
				d_lastUsage+=adjustedTimeElapsed*flowrate;
			}
		}
	}
	
	/**
	 * Second-order low-pass filter sampled at 1/dt. When no queue exists, each input is first
	 * raised to at least defFlowrate.
	 */
	protected static class QueueFlowrate implements Serializable
	{
		static final long serialVersionUID = 1L;
		
		private final double d_defFlowrate;
		private final ISignalFilter d_filter;
		private double d_flowrate;
		
		public QueueFlowrate(double f0, double Q, double dt, double defFlowrate, double initFlowrate) {
			d_filter=EQBiquadFilter.lfp(f0, 1.0/dt, Q, initFlowrate);
			d_defFlowrate=defFlowrate;
			d_flowrate=initFlowrate;
		}
		
		public double record(double flowrate, boolean queueExists) {
			if(!queueExists) {
				flowrate=Math.max(flowrate, d_defFlowrate);
			}
			
			d_flowrate=d_filter.filter(flowrate);
			
			return d_flowrate;
		}
		
		public double get() {
			return d_flowrate;
		}
	}
	
	public static class OccQueue implements Serializable
	{
		private static final long serialVersionUID = 2347127239847234234L;

		private final ANode door;
		private final DoorDir dir;
		
		/**
		 * Occupants in the queue
		 */
		private List<OccDist> d_occs;
		
		private Map<OccAgent, Integer> d_positions;
		
		/**
		 * Queue flowrate and related structures
		 */
		private DoorFlowrate d_flowrate;
		
		
		private int d_queueBegin;
		
		private boolean doorOpen;
		
		public OccQueue(KB kb, ANode door, DoorDir dir) {
			this.door=door;
			this.dir=dir;
			
			this.doorOpen=!door.isPhysicallyClosed();
			this.d_flowrate=createFlowrate(kb, door, dir);
			
			reset(kb);
		}
		
		private DoorFlowrate createFlowrate(KB kb, ANode door, DoorDir dir) {
			final double f0=kb.getParams().door_flowrate_f0;
			final double Q=kb.getParams().door_flowrate_Q;
			
			return new DoorFlowrate(kb, door, dir, f0, Q);
		}
		
		public DoorFlowrate newFilteredFlowrate(KB kb, double f0, double Q)
		{
			return new DoorFlowrate(kb, door, dir, f0, Q);
		}
		
		public DoorFlowrate getFlowrate() {
			return d_flowrate;
		}
		
		/**
		 * Gets the position of the queue beginning.
		 * @return -1 if no occupant is queuing, index of the first queuing occupant otherwise
		 */
		public int getQueueBegin() {
			return d_queueBegin;
		}
		
		public OccDist get(int ix) {
			return d_occs.get(ix);
		}
		
		public int size() {
			return d_occs.size();
		}
		
		/**
		 * Returns the agent's place in the door's queue when it holds one in this direction.
		 * Otherwise it binary-searches the snapshot and returns the index, or -(insertion point)-1
		 * if there is no match. If the agent's own entry lies before the insertion point, it would
		 * count against itself, so the value is raised by one. For example, pos -4 means insertion
		 * point 3; with the agent cached at index 1 it becomes -3, which is insertion point 2.
		 */
		public int getQueuePosition(OccAgent agent, double distToDoor) {
			DoorQueue.QueuePosition qpos=door.doorQueue.getPosition(agent);
			if(qpos!=null && qpos.dir==dir) {
				return qpos.pos;
			} else {
				int pos=find(new OccDist(agent, distToDoor, -1));
				if(pos<0) {
					int cachedPos=indexOf(agent);
					if(cachedPos>=0) {
						int ipos=-pos-1;
						if(cachedPos<ipos) {
							++pos;
						}
					}
				}
				
				return pos;
			}
		}
		
		private int indexOf(OccAgent agent) {
			Integer ix=d_positions.get(agent);
			return ix==null ? -1 : ix;
		}
		
		private int find(OccDist dist) {
			return Collections.binarySearch(d_occs, dist, OccDistComparator.INSTANCE);
		}
		
		/**
		 * A new list is made on the first call, when entries remain, or when finish left the
		 * immutable empty list. An already empty ArrayList is reused.
		 */
		public void reset(KB kb) {
			if(d_occs==null || !d_occs.isEmpty() || d_occs==Collections.EMPTY_LIST) {
				d_queueBegin=-1;
				d_occs=new ArrayList<OccDist>();
				d_positions=Collections.emptyMap();
			}
			
			// When the door's closed state changes, doorOpen follows it. Reopening starts a new
			// DoorFlowrate from the current usage and time.
			if(door.isPhysicallyClosed()==doorOpen)
			{
				doorOpen=!door.isPhysicallyClosed();
				if(doorOpen) {
					d_flowrate=createFlowrate(kb, door, dir);
				}
			}
		}
		
		/**
		 * An entry that holds a place in the door's queue in this direction gets distance 0.
		 */
		protected void add(OccAgent agent, double dist) {
			DoorQueue.QueuePosition qpos=door.doorQueue.getPosition(agent);
			
			int qposLoc=-1;
			if(qpos!=null && qpos.dir==dir) {
				qposLoc=qpos.pos;
				dist=0;
			}
			
			d_occs.add(new OccDist(agent, dist, qposLoc));
		}
		
		protected void finish(KB kb, ANode door) {
			Collections.sort(d_occs, OccDistComparator.INSTANCE);
			
			// The identity map gives indexOf each agent's sorted index. An empty snapshot is
			// swapped for immutable empties, and reset later replaces them.
			d_positions=!d_occs.isEmpty() ? new IdentityHashMap<>(d_occs.size()) : Collections.emptyMap();
			int ix=0;
			for(OccDist od : d_occs) {
				d_positions.put(od.occ, ix++);
			}
			
			if(d_occs.isEmpty()) {
				d_occs=Collections.emptyList();
			}
			
			//TODO queue right now only goes to the first non-moving occ, should go to the
			//first non-avoiding occ instead
			int begin=findFirstNonMoving(kb, d_occs, 0, d_occs.size(), 1, door);
			
			// If no occupant is queuing, begin equals size and is stored as -1, so the flow sample
			// is taken with queueExists false.
			if(begin==d_occs.size()) {
				begin=-1;
			}
			
			d_queueBegin=begin;
			
			d_flowrate.record(kb, d_queueBegin!=-1);
		}
		
		private static int findFirstNonMoving(KB kb, List<OccDist> occs, int beginIx, int endIx, int dir, ANode door) {
			for(int m=beginIx; m!=endIx; m+=dir) {
				OccDist od=occs.get(m);
				if(isQueuing(kb, od.occ, door)) {
					return m;
				}
			}
			
			return endIx;
		}
		
		/**
		 * Only the first sorted entry is checked. An entry with a door queue place has distance 0,
		 * so it passes for any dist of 0 or more.
		 */
		public boolean occsCloserThan(double dist) {
			if(d_occs.isEmpty()) {
				return false;
			} else {
				return d_occs.get(0).dist<=dist;
			}
		}
		
		public static boolean isQueuing(KB kb, OccAgent agent, ANode door) {
			return isQueuing(kb, agent, 0.0, 0.1, 2.0, door);
		}
		
		/**
		 * Returns false when collisions are handled, the agent avoids no one and the door is open
		 * to it. It also returns false until the speedup time plus tVAvg has passed since
		 * tCurrQueueChosen. Otherwise the agent is queuing if its average path speed is at or
		 * below tVelScale times its maximum velocity, which is 0.12 for a maximum of 1.2 at the
		 * default scale of 0.1.
		 */
		public static boolean isQueuing(KB kb, OccAgent agent, double tCurrQueueChosen, 
				double tVelScale, double tVAvg, ANode door) {
			if(kb.getParams().handle_collisions && agent.getAvoidOcc()==null && door!=null &&
					!door.isClosed(kb, agent)) {
				return false;
			}
			
			final double tSpeedup=OccAgent.calcSpeedupTime(-agent.getOcc().maxVel, agent.getOcc().maxVel, agent.getMaxStartAccel(kb));
			final double tCurr=kb.getCurrentSimTime();
			if(tCurr-tCurrQueueChosen<tSpeedup+tVAvg) {
				return false;
			}
			
			final double speed=agent.getAverageSpeedAlongPath(kb, tVAvg);
			return theUtil.le(speed, tVelScale*agent.getOcc().maxVel, 1e-6);
		}
	}
}
