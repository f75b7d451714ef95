package inferno.test.tests;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.sim.KB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import inferno.test.Prob;
import inferno.test.Tweaks;

/**
 * Builders for the common kinds of test problems.
 */
public class TestUtil {

	/** Relative difference of the evacuation time from the expected one that still passes. */
	public static final double TIME_TOLERANCE = 0.05;

	/**
	 * A problem, run with the model's own settings, that passes when every occupant finished and
	 * the last finished within {@link #TIME_TOLERANCE} of {@code expectedTime} seconds.
	 */
	public static Prob newTimedTest(String inputFile, long timeLimitSeconds, double expectedTime) {
		return new Prob(inputFile, timeLimitSeconds, Tweaks.NOCHANGE_STEERING)
				.setFinalTests(new TimedTest(expectedTime, TIME_TOLERANCE));
	}

	/** As {@link #newTimedTest}, run in SFPE mode. */
	public static Prob newTimedTestSFPE(String inputFile, long timeLimitSeconds, double expectedTime) {
		return new Prob(inputFile, timeLimitSeconds, Tweaks.SFPE_MODE)
				.setFinalTests(new TimedTest(expectedTime, TIME_TOLERANCE));
	}

	/** Time the last occupant finished; infinite when an occupant never finished. */
	public static double getEvacuationTime(KB kb) {
		double t = 0;
		for (Occupant occ : kb.getOccs()) {
			// A single unfinished occupant makes the whole result infinite, and the final tests
			// report that as "not all occupants finished".
			if (!occ.isDone()) return Double.POSITIVE_INFINITY;
			// A done occupant whose tFinished is NaN is skipped. With no occupants at all the
			// result is 0.
			if (!Double.isNaN(occ.tFinished)) t = Math.max(t, occ.tFinished);
		}
		return t;
	}

	/** Passes when all occupants finished, the last one near the expected time. */
	public static class TimedTest implements IFinalTest {
		private final double d_expected;
		private final double d_tolerance;
		private String d_expl = "";

		public TimedTest(double expected, double tolerance) {
			d_expected = expected;
			d_tolerance = tolerance;
		}

		@Override
		public boolean evalFinal(KB kb) {
			double t = getEvacuationTime(kb);
			if (Double.isInfinite(t)) {
				d_expl = "not all occupants finished";
				return false;
			}
			// The tolerance is relative. With 100 s expected and 0.05 tolerance, any time from 95
			// s to 105 s passes. With 0 s expected, only exactly 0 passes.
			if (Math.abs(t - d_expected) > d_tolerance * d_expected) {
				d_expl = String.format("evacuation time %.2f s, expected %.2f s", t, d_expected);
				return false;
			}
			return true;
		}

		@Override
		public String explain() {
			return d_expl;
		}
	}

	/** Passes when all occupants finished between {@code minTime} and {@code maxTime} seconds. */
	public static class AllExitedTest implements IFinalTest {
		private final double d_minTime;
		private final double d_maxTime;
		private String d_expl = "";

		public AllExitedTest(double minTime, double maxTime) {
			d_minTime = minTime;
			d_maxTime = maxTime;
		}

		@Override
		public boolean evalFinal(KB kb) {
			double t = getEvacuationTime(kb);
			if (Double.isInfinite(t)) {
				d_expl = "not all occupants finished";
				return false;
			}
			// Both bounds are inclusive.
			if (t < d_minTime || t > d_maxTime) {
				d_expl = String.format("evacuation time %.2f s, expected between %.2f s and %.2f s", t, d_minTime, d_maxTime);
				return false;
			}
			return true;
		}

		@Override
		public String explain() {
			return d_expl;
		}
	}

	/**
	 * Passes when the occupants left no faster than {@code maxFlow} persons a second (with a
	 * tenth of tolerance), counted from the first to the last exit.
	 */
	public static class FlowLimitTest implements IFinalTest {
		private final double d_maxFlow;
		private String d_expl = "";

		public FlowLimitTest(double maxFlow) {
			d_maxFlow = maxFlow;
		}

		@Override
		public boolean evalFinal(KB kb) {
			List<Double> times = new ArrayList<>();
			for (Occupant occ : kb.getOccs()) {
				// Occupants with a NaN tFinished are not counted as exits.
				if (!Double.isNaN(occ.tFinished)) times.add(occ.tFinished);
			}
			// Fewer than two exits give no span to measure a flow over, so the test passes.
			if (times.size() < 2) return true;
			Collections.sort(times);
			double span = times.get(times.size() - 1) - times.get(0);
			// N exits span N-1 gaps, so 11 exits over 20 s give 0.5 pers/s. Exits that all happen
			// at one instant give an infinite flow, which always fails.
			double flow = span > 0 ? (times.size() - 1) / span : Double.POSITIVE_INFINITY;
			// Up to 10% above the limit passes, so a limit of 0.5 allows up to 0.55.
			if (flow > d_maxFlow * 1.1) {
				d_expl = String.format("flow %.2f pers/s, limit %.2f pers/s", flow, d_maxFlow);
				return false;
			}
			return true;
		}

		@Override
		public String explain() {
			return d_expl;
		}
	}

	/** Passes when nobody went through the named door. */
	public static class DoorUnusedTest implements IFinalTest {
		private final String d_door;
		private String d_expl = "";

		public DoorUnusedTest(String door) {
			d_door = door;
		}

		@Override
		public boolean evalFinal(KB kb) {
			for (ANode node : kb.getDoorNodes()) {
				// Every door node with this name is checked, not only the first one found.
				if (!node.name.equals(d_door)) continue;
				// Passes in both directions count as use.
				int used = node.doorQueue.getUsage(DoorDir.POSITIVE).get() + node.doorQueue.getUsage(DoorDir.NEGATIVE).get();
				if (used > 0) {
					d_expl = String.format("%d occupants went through %s", used, d_door);
					return false;
				}
			}
			return true;
		}

		@Override
		public String explain() {
			return d_expl;
		}
	}
}
