/*
 * Collects, for each candidate movement direction, the cost and speed limit reported by each
 * behavior, plus running totals. Directions are appended with addDir, and each addData call writes
 * into the most recently added direction, so addDir must come first; on an empty list data.get(-1)
 * throws. The chosen direction's index is stored separately.
 */
package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Vector3d;

public class NavigateMeshData implements Serializable {
	private ArrayList<DirData> data = new ArrayList<DirData>();
	private Collection<OccAgent> highCostOccs;
	private int bestDirIndex;

	public Collection<OccAgent> getHighCostOccs() {
		return highCostOccs;
	}
	public void setHighCostOccs(Collection<OccAgent> highCostOccs) {
		this.highCostOccs = highCostOccs;
	}
	public List<DirData> getData() {
		return data;
	}
	
	public void addDir(Vector3d dir) {
		data.add(new DirData(dir));
	}

	public void addData(Behavior behavior, double cost, double maxSpeed) {
		DirData dd = data.get(data.size()-1);
		int ix = behavior.ordinal();
		
		// Only ADDITIONAL accumulates: costs 2 then 3 leave 5. Any other behavior reported twice
		// keeps just the last cost, yet totalCost below still adds both.
		if (behavior == Behavior.ADDITIONAL && !Double.isNaN(dd.costs[ix]))
			dd.costs[ix] += cost;
		else
			dd.costs[ix] = cost;
		dd.maxSpeeds[ix] = maxSpeed;
		
		// Starts at positive infinity, so it ends as the lowest speed reported for this direction.
		dd.totalMaxSpeed = Math.min(dd.totalMaxSpeed, maxSpeed);
		dd.totalCost += cost;
	}

	public int getBestDirIndex() {
		return bestDirIndex;
	}
	public void setBestDirIndex(int index) {
		this.bestDirIndex = index;
	}

	
	public class DirData implements Serializable {
		public Vector3d dir;
		/** Each behavior gets to set a cost. Costs are additive. */
		public double[] costs;
		public double[] maxSpeeds;
		public double totalCost;
		public double totalMaxSpeed = Double.POSITIVE_INFINITY;

		public DirData(Vector3d dir) {
			this.dir = dir;
			costs = new double[Behavior.values().length];
			maxSpeeds = new double[Behavior.values().length];
			// NaN marks a behavior that has not reported for this direction.
			Arrays.fill(costs, Double.NaN);
			Arrays.fill(maxSpeeds, Double.NaN);
		}
	}
	/**
	 * Ordinals index the costs and maxSpeeds arrays, so reordering constants changes which slot
	 * each behavior uses.
	 */
	public static enum Behavior {
		SEEK("seek"), 
		SEEKSEP("seekSep"),
		SEEKWALLSEP("seekWallSep"),
		SEP("sep"), 
		SOCIALDIST("socialDist"),
		AVOIDWALLS("avoidWalls"),
		AVOIDOCCS("avoidOccs"),
		LANEBEHAVIOR("laneBehavior"),
		CORNERBEHAVIOR("cornerBehavior"),
		PASS("pass"),
		ADDITIONAL("cc");
		
		public final String desc;
		
		Behavior(String desc) {
			this.desc = desc;
		}
	}
}
