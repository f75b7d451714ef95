package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/** 
 * Basic structure for a queueing. Can store multiple queues
 * as well as multiple service points.
 */
public class QSubUnit extends QSuperUnit {

	KB d_kb;

	ArrayList<QServicePoint> d_services = new ArrayList<QServicePoint>();
	Hashtable<OccAgent, QServicePoint> d_occServices = new Hashtable<OccAgent, QServicePoint>();
	ArrayList<OccAgent> d_serviceOccupants = new ArrayList<OccAgent>();

	ArrayList<QOccLineQueue> d_queues = new ArrayList<QOccLineQueue>();
	ArrayList<QOccLineQueue> d_lowerQueues = new ArrayList<QOccLineQueue>(); //List of queues with occupants who have moved forward this frame

	Hashtable<OccAgent, QOccLineQueue> d_occQueuesMap = new Hashtable<OccAgent, QOccLineQueue>();

	Hashtable<OccAgent, Stack<TriPoint>> OccDestinations = new Hashtable<OccAgent, Stack<TriPoint>>(); //Paths for occupants who have service points assigned
	Hashtable<OccAgent, Boolean> OccReady = new Hashtable<OccAgent, Boolean>();
	Hashtable<OccAgent, Double> OccDistances = new Hashtable<OccAgent, Double>(); //For comparisons regarding how close a new occupant is to the points for a given service

	CopyOnWriteArrayList<OccAgent> UnprocessedOccupants = new CopyOnWriteArrayList<OccAgent>(); // List of occupants waiting to be processed by this unit


	public QSubUnit(QSuperUnit parent, QBalancingType bType) {
		super(parent, bType);
	}

	public QSubUnit(KB kb, ArrayList<QServicePoint> services, ArrayList<QOccLineQueue> queues, QSuperUnit parent, QBalancingType bType) {
		super(parent, bType);
		d_services = services;
		d_queues = queues;
		for (QServicePoint service : d_services) {
			service.d_parent = this;
		}
		for (QOccLineQueue queue : d_queues) {
			queue.d_parent = this;
		}
	}

	
	
	/**
	 * Getter deciding if an occupant has been discharged from its service
	 * @param occ to check for
	 * @return true once the occupant's service has discharged it
	 */
	public boolean GetOccupantReady(OccAgent occ) {
		// Unboxing throws when the occupant was never added to this unit.
		return OccReady.get(occ);
	}

	/**
	 * Getter for the current target of an occupant
	 */
	public TriPoint GetOccupantTriPoint(OccAgent occ) {
		// An occupant assigned to a service follows its service destination; otherwise it follows
		// its queue path.
		if (!UnprocessedOccupants.contains(occ) && OccDestinations.get(occ) != null) {
			return OccDestinations.get(occ).peek();
		} else if (d_occQueuesMap.get(occ) != null) {
			return d_occQueuesMap.get(occ).GetOccupantTriPoint(occ);
		}
		return null;
	}

	/**
	 * Removes this occupant from the pending list for this subunit's queue.
	 */
	public void RemoveOccupantPending(OccAgent occ) {
		if (d_occQueuesMap.get(occ) != null) {
			d_occQueuesMap.get(occ).RemoveOccupantPending(occ);
		}
	}

	/**
	 * Gets this occupant's servicepoint if it has one.
	 */
	public QServicePoint TryGetOccService(OccAgent occ) {
		return d_occServices.get(occ);
	}

	
	
	/**
	 * Attempts to increment this occupant's tripoint.
	 *  @return true if there are points remaining and was successful.
	 */
	public boolean TryIncrementOccTriPoint(OccAgent occ) {
		if (OccDestinations.get(occ) != null) {
			// The final destination is never popped.
			if (OccDestinations.get(occ).size() == 1) {
				return false;
			}
			OccDestinations.get(occ).pop();
			return true;
		} else if (d_occQueuesMap.get(occ) != null) {
			return d_occQueuesMap.get(occ).TryIncrementOccTriPoint(occ);
		}
		return false;
	}

	
	
	@Override
	public void AddUnprocessedOccupant(OccAgent occ) {
		UnprocessedOccupants.add(occ);
		OccReady.put(occ, false);
	}

	boolean ProcessOccupant(KB kb, OccAgent occ) {
		if (d_queues.isEmpty()) {
			// With no queues, an occupant no service accepts is simply dropped.
			return TryServiceAccept(occ, null);
		} else {
			if (TryServiceAccept(occ, null)) {
				return true;
			}
			// The arriving occupant may take a farther occupant's service slot; the displaced
			// occupant is the one that gets queued.
			occ = PushIntoPendingOccs(occ);
			switch (d_balancingType) {
			case SELF_BALANCING:
				int qIndex = 0;
				// Seed above any realistic queue length; with 999 or more in every queue, queue 0
				// is chosen.
				int lowest = 999;
				// Pick the queue with the fewest occupants
				for (int i = 0; i < d_queues.size(); i++) {
					if (d_queues.get(i).d_occupants.size() < lowest) {
						qIndex = i;
						lowest = d_queues.get(i).d_occupants.size();
					}
				}
				QOccLineQueue asdf = d_queues.get(qIndex);
				asdf.EnqueueOccupant(kb, occ);
				d_occQueuesMap.put(occ, asdf);
				OccReady.put(occ, false);
				return true;
			default:
				return false;
			}
		}
	}

	private OccAgent PushIntoPendingOccs(OccAgent occ) { //Ensures that the incoming occupant is closer to the services than the next (if no service is available)
		if (occ == null) {
			return null;
		}
		double closestDist = 999;
		OccAgent replacedOcc = null;
		for (OccAgent otherOcc : d_serviceOccupants) { //Must perform comparison against all current occupants.
			double distToThatOccsGoal = occ.getLoc().p.distanceSquared(d_occServices.get(otherOcc).d_location.p);
			// An occupant is replaced when the newcomer is closer to that occupant's service than
			// the occupant's recorded distance; the last match wins, not the closest.
			if (OccDistances.get(otherOcc) > distToThatOccsGoal) {
				replacedOcc = otherOcc;
				closestDist = distToThatOccsGoal;

			}
		}
		if (replacedOcc != null) {
			OccDestinations.put(occ, OccDestinations.get(replacedOcc));
			OccDistances.put(occ, closestDist);
			OccReady.put(occ, false);
			d_occServices.put(occ, d_occServices.get(replacedOcc));
			d_serviceOccupants.add(occ);
			d_occServices.get(occ).d_curOcc = occ;

			OccDestinations.remove(replacedOcc);
			OccDistances.remove(replacedOcc);
			OccReady.remove(replacedOcc);
			d_occServices.remove(replacedOcc);
			d_serviceOccupants.remove(replacedOcc);
			// Recurses so the displaced occupant can in turn displace another; each swap strictly
			// shortens a recorded distance, so it ends.
			return PushIntoPendingOccs(replacedOcc);
		}
		return occ;
	}

	public boolean TryServiceAccept(OccAgent occ, QOccLineQueue q) {
		for (QServicePoint service : d_services) { //Will run through all services until it finds one that is ready.
			if (service.d_ready) {
				TriPoint dest = service.AcceptOccupant(occ);
				if (dest != null) {
					Stack<TriPoint> singleStack = new Stack<TriPoint>();
					singleStack.add(dest);
					OccDestinations.put(occ, singleStack);
					OccDistances.put(occ, occ.getLoc().p.distanceSquared(service.d_location.p));
					OccReady.put(occ, false);
					d_occServices.put(occ, service);
					d_serviceOccupants.add(occ);
					d_occServices.get(occ).d_curOcc = occ;

					if (d_occQueuesMap.containsKey(occ)) {
						d_occQueuesMap.remove(occ);
					}

					service.d_ready = false;
					if (q != null) {
						// Queues that fed a service are rotated to the end in update, so the other
						// queues get checked first next frame.
						d_lowerQueues.add(q);
					}
					return true;
				}
			}
		}
		return false;
	}

	boolean TryDischargeOccupant(OccAgent occ) {
		// Occupants are only released when this unit has no successor.
		if (d_next != null) { return false; }
		OccReady.put(occ, true);
		OccDestinations.remove(occ);
		OccDistances.remove(occ);
		d_occServices.remove(occ);
		d_serviceOccupants.remove(occ);
		return true;
	}

	public void update(KB kb, double dt) {
		while (!UnprocessedOccupants.isEmpty()) {
			// CopyOnWriteArrayList allows other threads to add during the loop; occupants are
			// processed newest first.
			OccAgent occ = UnprocessedOccupants.get(UnprocessedOccupants.size() - 1); //remove from the tail.
			ProcessOccupant(kb, occ);
			UnprocessedOccupants.remove(occ);
		}

		for (QServicePoint sp : d_services) {
			sp.update(kb, dt);
		}

		for (QOccLineQueue olq : d_queues) {
			olq.update(kb);
		}

		// Reordering is deferred until after iteration to avoid modifying d_queues while it is
		// being iterated.
		for (QOccLineQueue olq : d_lowerQueues) { //cycles any queues that have had occupants move forward to the end of the queue so that they are not repeatedly checked.
			d_queues.remove(olq);
			d_queues.add(olq);
		}
		d_lowerQueues.clear();
	}

	public void UpdateOccDist(OccAgent occ, double dist) {
		OccDistances.put(occ, dist);
	}
}
