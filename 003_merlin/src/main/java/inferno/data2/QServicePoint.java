/*
 * One service spot: ArriveOccupant starts a wait, and update adds dt until the timer reaches
 * d_waitTime, then asks the parent unit to discharge the occupant.
 */
package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

public class QServicePoint implements Serializable {
	public OccAgent d_curOcc;
	public TriPoint d_location;
	QSubUnit d_parent;

	public boolean d_ready = true;

	boolean d_serviceWaiting = false;
	double d_waitTime = 5;
	double d_timer = 0;

	public QServicePoint(TriPoint loc) {
		d_location = loc;
		d_ready = true;
	}

	void DischargeOccupant() {
		if (d_parent.TryDischargeOccupant(d_curOcc)) {
			d_timer = 0;
			d_serviceWaiting = false;
			d_ready = true;
		}
	}

	public void ArriveOccupant() {
		d_serviceWaiting = true;
	}

	TriPoint AcceptOccupant(OccAgent occ) {
		return d_location;
	}

	public void update(KB kb, double dt) {
		if (d_serviceWaiting) {
			if (d_timer < d_waitTime) {
				d_timer += dt;
			} else {
				DischargeOccupant();
			}
		}
	}
}
