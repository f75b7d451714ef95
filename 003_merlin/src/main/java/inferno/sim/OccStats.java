/*
 * Summarizes per-agent simulation results (start and finish times, travel distance, tag times and
 * slow-movement time) as count, minimum, maximum, mean and population standard deviation. Each
 * stats method takes the agents from the KB, maps each one to a single double through one of the
 * getters here, and passes them to QuantityStats.getStats. That method drops NaN and infinite
 * values before it computes anything. The slow-time and active-time getters read fields from each
 * agent's getStats() whose names match those in PerAgentData.
 */
package inferno.sim;

import inferno.data2.PredefTag;
import inferno.data2.Tag;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.function.ToDoubleFunction;

import melvotra.util.Pair;

public class OccStats implements Serializable {
	private static final long serialVersionUID = 1L;
	
	
	
	/**
	 * Copies the KB's agents into a new list before sorting, so the KB's own collection is never
	 * reordered. The copy is sorted ascending by occupant id. Collections.sort is stable, so
	 * agents with equal ids keep the order the KB gave them.
	 */
	public Collection<OccAgent> getAllAgentsEver(KB kb) {
		List<OccAgent> allAgentsEver = new ArrayList<>(kb.getAllAgentsEver());		
		Collections.sort(allAgentsEver, new Comparator<OccAgent>() {
			@Override
			public int compare(OccAgent o1, OccAgent o2) {
				return Integer.compare(o1.getOcc().id, o2.getOcc().id);				
			}			
		});
		return allAgentsEver;
	}
	
	
	
	public static class PerAgentData implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public double tActive = 0.0;
		public double tSlowTotal = 0.0;
		public double tOpenSlowTotal = 0.0;
		public double tStairsSlowTotal = 0.0;
		public double tRampsSlowTotal = 0.0;		
		public double tSlowMaxContinuous = 0.0;
		public double tSlowMaxContinuousCurrent = 0.0;
		public boolean prevStepWasSlow = false;
	}
	
	
	public static class QuantityStats<T> {
		public final int n;
		public final double min;
		public final double max;
		public final double avg;
		public final double stddev;
		public final T minElement;
		public final T maxElement;
		
		public QuantityStats(int n, double min, double max, double avg, double stddev, T minElement, T maxElement) {
			this.n = n;
			this.min = min;
			this.max = max;
			this.avg = avg;
			this.stddev = stddev;
			this.minElement = minElement;
			this.maxElement = maxElement;
		}
		
		/**
		 * Example: the values 2, NaN and 4 give n=2, min=2, max=4 and avg=3, with
		 * stddev=sqrt(((2-3)^2+(4-3)^2)/2)=1. An empty collection, or one with only NaN or
		 * infinite values, gives n=0, zero statistics and null elements. Because the comparisons
		 * are strict, ties keep the first element seen.
		 */
		public static <T> QuantityStats<T> getStats(Collection<T> coll, ValueFunction<T> func) {
			Deque<Pair<Double, T>> validValues = new ArrayDeque<>();
			for (T obj : coll) {
				double v = func.getValue(obj);
				if (!Double.isNaN(v) && !Double.isInfinite(v))
					validValues.add(new Pair<>(v, obj));
			}
						
			if (validValues.isEmpty())
				return new QuantityStats<T>(0, 0, 0, 0, 0, null, null);
			
			int n = validValues.size();
			// Starting at plus and minus MAX_VALUE lets any finite value replace the bound.
			// Double.MIN_VALUE would be wrong for max because it is the smallest positive double.
			double min = Double.MAX_VALUE;
			T minElement = null;
			T maxElement = null;
			double max = -Double.MAX_VALUE;
			double sum = 0;
			for (Pair<Double, T> pair : validValues) {
				double d = pair.v1;
				if (d < min) {
					min = d;
					minElement = pair.v2;
				}
				if (d > max) {
					max = d;
					maxElement = pair.v2;
				}
				sum += d;
			}
			double avg = sum / n;
			
			double meanSquareError = 0;
			for (Pair<Double, T> pair : validValues) {
				double d = pair.v1;
				// Divides by n rather than n-1, so this is the population variance, not the sample
				// variance.
				meanSquareError += (d - avg) * (d - avg) / n;
			}
			double stddev = Math.sqrt(meanSquareError);
			
			return new QuantityStats<T>(n, min, max, avg, stddev, minElement, maxElement);
		}
	}
	
	
	public interface ValueFunction<T> {
		double getValue(T obj);
	}

	
	
	public double getFinishTime(OccAgent oa) {
		return oa.getOcc().tFinished;
	}
	
	public QuantityStats<?> getFinishTimeStats(KB kb) {
		return QuantityStats.getStats(kb.getAllAgentsEver(), obj -> getFinishTime(obj));
	}
	
	
	
	public double getStartTime(OccAgent oa) {
		return oa.getOcc().tStarted;
	}
	
	public QuantityStats<?> getStartTimeStats(KB kb) {
		return QuantityStats.getStats(kb.getAllAgentsEver(), obj -> getStartTime(obj));
	}
	
	
	
	/**
	 * The exit time is the time an agent was last tagged with the predefined EXITED tag.
	 */
	public QuantityStats<OccAgent> getExitTimeStats(KB kb) {
		return getTagStats(kb, kb.getPredefTag(PredefTag.EXITED), tinfo -> tinfo.tLastTagged);
	}
	
	
	
	/**
	 * Asks the tag for each agent's Info and reduces it with valFunc. Agents whose value comes out
	 * NaN or infinite are left out of n and of every statistic.
	 */
	public QuantityStats<OccAgent> getTagStats(KB kb, Tag tag, ToDoubleFunction<Tag.Info> valFunc) {
		return QuantityStats.getStats(kb.getAllAgentsEver(), obj -> valFunc.applyAsDouble(tag.getInfo(obj)));
	}
	
	
	
	public double getTravelDistance(OccAgent oa) {
		return oa.getOcc().totalDistanceMeters;
	}
	
	public QuantityStats<OccAgent> getTravelDistanceStats(KB kb) {
		return QuantityStats.getStats(kb.getAllAgentsEver(), obj -> getTravelDistance(obj));
	}
	
	
	
	public double getSlowTimeTotal(OccAgent oa) {
		return oa.getStats().tSlowTotal;
	}
	
	public double getOpenSlowTimeTotal(OccAgent oa) {
		return oa.getStats().tOpenSlowTotal;
	}
	
	public double getStairsSlowTimeTotal(OccAgent oa) {
		return oa.getStats().tStairsSlowTotal;
	}
	
	public double getRampsSlowTimeTotal(OccAgent oa) {
		return oa.getStats().tRampsSlowTotal;
	}
	
	public QuantityStats<?> getSlowTimeTotalStats(KB kb) {
		return QuantityStats.getStats(kb.getAllAgentsEver(), obj -> getSlowTimeTotal(obj));
	}
	
	
	
	public double getSlowTimeMc(OccAgent oa) {
		return oa.getStats().tSlowMaxContinuous;
	}
	
	public QuantityStats<?> getSlowTimeMcStats(KB kb) {
		return QuantityStats.getStats(kb.getAllAgentsEver(), obj -> getSlowTimeMc(obj));
	}
	
	
	
	public double getActiveTime(OccAgent oa) {
		return oa.getStats().tActive;
	}
	
}
