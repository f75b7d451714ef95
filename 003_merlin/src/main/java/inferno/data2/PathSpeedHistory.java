/*
 * Records the speed an agent makes along its seek direction into a bounded time history and
 * averages it over a trailing time window. The speed is the velocity projected onto the seek
 * curve's tangent at parameter 0, normalised when that tangent is long enough. A new value only
 * counts as a new entry when it differs from the current one by more than 1e-3. getAverage treats
 * each entry as constant until the next entry, or until tCurr for the last one, and integrates
 * over the window.
 */
package inferno.data2;

import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.IParametric3D;
import melvotra.util.theUtil;

public class PathSpeedHistory extends ABoundedHistory<Double> {
	static final long serialVersionUID = 1L;

	public PathSpeedHistory(double maxTimeHint, double maxFreq) {
		super(maxTimeHint, maxFreq);
	}

	public PathSpeedHistory(int size, double maxFreq) {
		super(size, maxFreq);
	}

	public void record(double t, OccAgent agent, Vector3d currVel) {
		// With no seek curve the direction stays zero, so the recorded speed is 0.
		Vector3d seekDir = GeomConstants.VEC3D_ZERO;
		IParametric3D seekCurve = agent.getSeekCurve();
		if (seekCurve != null) {
			seekDir = seekCurve.getTangent(0.0);
			double lenSq = seekDir.dot(seekDir);
			// A tangent with squared length at or below 1e-6 is used unnormalised rather than
			// dividing by a near-zero length.
			if (theUtil.gt0(lenSq, 1e-6)) {
				seekDir.scale(1.0 / Math.sqrt(lenSq));
			}
		}
		record(t, seekDir, currVel);
	}

	public void record(double t, Vector3d seekDir, Vector3d currVel) {
		double speed = currVel.dot(seekDir);
		record(t, speed);
	}

	@Override
	protected boolean canAddEntry(Entry<Double> currEntry, double t, Double newVal) {
		// Values within 1e-3 of the current entry's value are reported as not addable.
		return !theUtil.eq(currEntry.val, newVal,1e-3);
	}

	@Override
	protected Double combine(Double v1, Double v2) {
		// When two values are combined, the newer one wins.
		return v2;
	}

	public double getAverage(double tCurr, double tLen) {
		if (isEmpty()) { return 0.0; }
		double tBegin = tCurr - tLen;
		int beginEntryIx = findEntry(tBegin, true);
		if (beginEntryIx == -1) { beginEntryIx = 0; }
		int endEntryIx = getCount();
		// A window that starts before the first recorded entry is clipped to that entry's time.
		// The average then covers only the recorded span.
		tBegin = Math.max(tBegin, getEntry(beginEntryIx).t);
		tLen = tCurr - tBegin;
		if (tLen == 0.0) { return getEntry(beginEntryIx).val; }

		double dist = 0.0;
		// Example: entries (t=0, v=2) and (t=1, v=4), with tCurr=3 and tLen=2, give tBegin=1. The
		// first entry adds 2*0. The last entry runs to tCurr and adds 4*2=8. The result is 8/2=4.
		for (int m = beginEntryIx; m < endEntryIx; m++) {
			Entry<Double> entry1 = getEntry(m);
			double t1 = Math.max(entry1.t, tBegin);
			double t2;
			if (m < endEntryIx - 1) {
				Entry<Double> entry2 = getEntry(m + 1);
				t2 = entry2.t;
			} else {
				t2 = tCurr;
			}
			assert (t2 >= t1);
			double dt = t2 - t1;
			dist += entry1.val * dt;
		}
		// A zero-length clipped window was handled above, so tLen is nonzero here.
		return dist / tLen;
	}
}
