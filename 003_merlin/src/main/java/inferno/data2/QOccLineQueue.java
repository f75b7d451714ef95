package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A single waiting line: occupants stand at generated points spaced along the polyline of queue
 * points, and the head is the first queue point.
 */
public class QOccLineQueue implements Serializable {
	QSubUnit d_parent;
	LinkedList<OccAgent> d_occupants = new LinkedList<OccAgent>();
	Hashtable<OccAgent, LinkedList<TriPoint>> d_occupantPaths = new Hashtable<OccAgent, LinkedList<TriPoint>>(); // Current path of points for each queued occupant.

	private LinkedList<TriPoint> d_occPoints = new LinkedList<TriPoint>();
	/**
	 * Maps each generated point to the index of the queue point it lies after, so paths can resume
	 * from that index.
	 */
	private Hashtable<Point3d, Integer> d_occPointsAs = new Hashtable<Point3d, Integer>();

	private ArrayList<TriPoint> d_queuePoints = new ArrayList<TriPoint>();

	public TriPoint d_queueHead;

	/******************************************************************************************************************************************************************************
	 * ACCESSORS
	 ******************************************************************************************************************************************************************************/
	public ArrayList<TriPoint> getPoints() {
		return d_queuePoints;
	}

	Hashtable<OccAgent, Double> d_occDistances = new Hashtable<OccAgent, Double>(); // For comparisons regarding how close a new occupant is to the points for a given service.

	LinkedList<OccAgent> d_pendingOccupants = new LinkedList<OccAgent>(); // Accounts for occupants who are physically waiting in the queue.
	private float d_occDistance;

	private boolean d_followPath = false;

	public void SetFollowPath(boolean follow) {
		d_followPath = follow;
	}

	private boolean d_occLimit = false;

	private int d_maxOccupants = 0;

	/******************************************************************************************************************************************************************************
	 * CONSTRUCTORS
	 ******************************************************************************************************************************************************************************/

	public QOccLineQueue(KB kb, ArrayList<Point3d> p) {

		for (Point3d point : p) {
			d_queuePoints.add(new TriPoint(kb.getMesh().getTri(point), point));
		}
		// The point list must be non-empty, otherwise get(0) throws.
		d_queueHead = d_queuePoints.get(0);
	}

	/******************************************************************************************************************************************************************************
	 * PATH/POINT GENERATION AND UPDATING
	 ******************************************************************************************************************************************************************************/

	public LinkedList<TriPoint> GeneratePath(KB kb) {
		// The first arrival takes the head itself with fore index 0; later arrivals get a point
		// behind the last one generated.
		if (d_occPoints.isEmpty()) {
			d_occPoints.add(d_queueHead);
			d_occPointsAs.put(d_queueHead.p, 0);
			TriPoint generatedPoint = d_queueHead;
			return CreatePathFromHead(generatedPoint, 0);
		} else {
			GenPointResult result = GeneratePoint(kb);
			TriPoint generatedPoint = result.point;
			d_occPoints.add(generatedPoint);
			d_occPointsAs.put(generatedPoint.p, result.forePoint);
			return CreatePathFromHead(generatedPoint, result.forePoint);
		}
	}

	private LinkedList<TriPoint> CreatePathFromHead(TriPoint generatedPoint, int forePoint) {
		LinkedList<TriPoint> triPoints = new LinkedList<TriPoint>();
		triPoints.add(generatedPoint);
		if (d_followPath) {
			for (int i = forePoint + 1; i < d_queuePoints.size(); i++) {
				// add appends at the tail, so the generated point stays first and later queue points
				// follow it; TryIncrementOccTriPoint then removes from the tail.
				triPoints.add(d_queuePoints.get(i));
			}
		}
		return triPoints;
	}

	private void UpdatePath(OccAgent occ) {
		// Lined-up occupants following the path only swap their final point; pending ones get a
		// fresh path.
		if (d_followPath && d_pendingOccupants.indexOf(occ) == -1) {
			LinkedList<TriPoint> oldPath = d_occupantPaths.get(occ);
			oldPath.removeFirst();
			oldPath.addFirst(d_occPoints.get(d_occupants.indexOf(occ)));
			d_occupantPaths.put(occ, oldPath);
		} else {
			LinkedList<TriPoint> newPath = CreatePathFromHead(d_occPoints.get(d_occupants.indexOf(occ)), d_occPointsAs.get(d_occPoints.get(d_occupants.indexOf(occ)).p));
			d_occupantPaths.put(occ, newPath);
		}
	}

	private GenPointResult GeneratePoint(KB kb) { // Returns a generated point refering to the FOREPOINT within the generated point. Foreposition can then be updated by the calling function if necessary.

		// Reference comparison: the last queue point is reused as is, so once it is reached every
		// further occupant shares it.
		if (d_occPoints.getLast().p == d_queuePoints.get(d_queuePoints.size() - 1).p) // If the last point adopted is the last point of the queue, return it.
		{
			return new GenPointResult(d_queuePoints.get(d_queuePoints.size() - 1), d_queuePoints.size() - 1);
		}
		int AIndex = d_occPointsAs.get(d_occPoints.getLast().p);
		Point3d pA = d_occPoints.getLast().p;
		Point3d pB = d_queuePoints.get(AIndex + 1).p;
		Vector3d v1 = new Vector3d((pB.x - pA.x), (pB.y - pA.y), (pB.z - pA.z));
		v1.normalize();
		// Spacing between consecutive occupants along the line, in metres.
		double dist = 0.9; // This is the "distance" from pA in m
		Point3d guessPoint = new Point3d((v1.x * dist) + pA.x, (v1.y * dist) + pA.y, (v1.z * dist) + pA.z);
		double lenZ = pB.distance(d_occPoints.getLast().p);
		if (guessPoint.distance(d_occPoints.getLast().p) > lenZ) {
			if (d_queuePoints.size() > AIndex + 2) {
				Point3d pC = d_queuePoints.get(AIndex + 2).p;
				Vector3d v2 = new Vector3d((pC.x - pB.x), (pC.y - pB.y), (pC.z - pB.z));
				double angY = v1.angle(v2);
				// Law of cosines in the triangle pA, pB, new point: it finds lenX along the next
				// segment so the new point lies dist from pA. For example, with lenZ 0.5 and a
				// straight turn (angle 0), lenX = sqrt(0.81) - 0.5 = 0.4, so the point is about
				// 0.4 past pB.
				double lenX = -(lenZ * Math.cos(angY)) + Math.sqrt(Math.pow(dist, 2) - (Math.pow(lenZ, 2) * Math.pow(Math.sin(angY), 2)));
				v2.normalize();
				Point3d newPoint = new Point3d((v2.x * lenX) + pB.x, (v2.y * lenX) + pB.y, (v2.z * lenX) + pB.z);
				return new GenPointResult(new TriPoint(kb.getMesh().getTri(newPoint), newPoint), AIndex + 1);
			}
			// Past the final segment the occupant is clamped to the last queue point.
			return new GenPointResult(d_queuePoints.get(d_queuePoints.size() - 1), d_queuePoints.size() - 1);
		} else if (guessPoint.distance(d_occPoints.getLast().p) == lenZ) {
			return new GenPointResult(new TriPoint(kb.getMesh().getTri(guessPoint), guessPoint), AIndex + 1);
		}
		return new GenPointResult(new TriPoint(kb.getMesh().getTri(guessPoint), guessPoint), d_occPointsAs.get(d_occPoints.getLast().p));
	}

	/******************************************************************************************************************************************************************************
	 * PENDING/LINING OCCUPANT METHODS
	 ******************************************************************************************************************************************************************************/

	public LinkedList<TriPoint> EnqueueOccupant(KB kb, OccAgent occ) {
		// Get this occupant's distance from the queue's target point and insert into occupants queue
		occ = AddToPendingOccupants(occ); // May return a different occupant than the given occ.
		// The path is generated for the queue's next slot, not for the distance rank, so a
		// reordered insert hands that slot to the occupant displaced to the end.
		LinkedList<TriPoint> path = GeneratePath(kb);
		d_occupantPaths.put(occ, path);
		return path;
	}

	private OccAgent AddToPendingOccupants(OccAgent occ) {
		Point3d targetP;
		if (d_followPath) {
			targetP = d_queuePoints.get(d_queuePoints.size() - 1).p;
		} else {
			targetP = d_queueHead.p;
		}

		// Squared distance, enough for ordering. The target is the tail end when following the
		// path, otherwise the head.
		d_occDistances.put(occ, occ.getLoc().p.distanceSquared(targetP));
		if (!d_pendingOccupants.isEmpty()) {
			for (int i = 0; i < d_pendingOccupants.size(); i++) {
				if (d_occDistances.get(d_pendingOccupants.get(i)) > d_occDistances.get(occ)) {
					d_occupants.add(d_occupants.indexOf(d_pendingOccupants.get(i)), occ);
					d_pendingOccupants.add(i, occ);
					for (int j = i; j < d_pendingOccupants.size() - 1; j++) {
						// Index of the already generated point belonging to pending position j,
						// counted back from the end of d_occPoints.
						int pIndex = (d_occPoints.size() + 1) - (d_pendingOccupants.size() - j);
						LinkedList<TriPoint> newPath = CreatePathFromHead(d_occPoints.get(pIndex), d_occPointsAs.get(d_occPoints.get(pIndex).p));
						d_occupantPaths.put(d_pendingOccupants.get(j), newPath);
					}
					// The farthest pending occupant is the one that receives the newly generated
					// slot.
					return d_pendingOccupants.getLast();
				}
			}
		}
		d_pendingOccupants.add(occ);
		d_occupants.add(occ);
		return occ;
	}

	// Dequeues the next in line for a service and updates the paths of the remaining occupants
	void DequeueOccupant() {
		// Throws if the line is empty; update only calls this when d_occupants is non-empty.
		OccAgent removedOcc = d_occupants.remove();
		d_occPoints.removeLast();
		if (d_pendingOccupants.indexOf(removedOcc) != -1) {
			d_pendingOccupants.remove(removedOcc);
		}
		for (OccAgent occ : d_occupants) {
			UpdatePath(occ);
		}
	}

	/******************************************************************************************************************************************************************************
	 * UPDATES
	 ******************************************************************************************************************************************************************************/
	public void update(KB kb) {
		if (d_occupants.size() > 0) // Check whether the first member of d_occupants can be accepted by a service.
		{
			// Only the front occupant may leave, and only when a service of the parent accepts it.
			if (d_parent.TryServiceAccept(d_occupants.peek(), this)) {
				DequeueOccupant();
			}
		}
	}

	/******************************************************************************************************************************************************************************
	 * PATH ACCESSORS
	 ******************************************************************************************************************************************************************************/

	public TriPoint GetOccupantTriPoint(OccAgent occ) {
		return d_occupantPaths.get(occ).peek();
	}

	public boolean TryIncrementOccTriPoint(OccAgent occ) {
		// The final point is kept so the occupant always has a target.
		if (d_occupantPaths.get(occ).size() == 1) {
			return false;
		}
		d_occupantPaths.get(occ).removeLast();
		return true;
	}

	public void RemoveOccupantPending(OccAgent occ) {
		if (d_pendingOccupants.indexOf(occ) != -1) {
			d_pendingOccupants.remove(occ);
		}
	}
}
