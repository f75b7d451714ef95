/*
 * Samples distribution curves with seeded generators and checks each draw stays within the curve's
 * bounds and the sample mean lands near its expected value; the urn test checks that draws follow
 * the weights and that a finite urn of ten splits the weights into whole counts.
 */
package melvotra.util.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import melvotra.units.UnitDouble;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

class DistributionTest {
	/**
	 * 20000 draws per sample keep the mean's spread well under each test's tolerance.
	 */
	private static final int N = 20000;

	/**
	 * Reads each draw in m/s, checks it lies within the curve's bounds with 1e-12 slack, and
	 * returns the plain mean.
	 */
	private static double sampleMean(ICurve c, Random rnd) {
		double sum = 0;
		for (int i = 0; i < N; i++) {
			double v = c.getValue(rnd).getValue(SI.METER.divide(SI.SECOND));
			assertTrue(v >= c.getMin().getValue(SI.METER.divide(SI.SECOND)) - 1e-12);
			assertTrue(v <= c.getMax().getValue(SI.METER.divide(SI.SECOND)) + 1e-12);
			sum += v;
		}
		return sum / N;
	}

	private static UnitDouble mps(double v) {
		return new UnitDouble(v, SI.METER.divide(SI.SECOND));
	}

	@Test
	void truncatedNormalKeepsItsBoundsAndMean() {
		// symmetric bounds: the mean stays at the mean parameter
		StdNormCurve c = new StdNormCurve(mps(0.8), mps(1.6), mps(1.2), mps(0.2));
		// Bounds 0.8 and 1.6 lie 0.4, two standard deviations, on each side of 1.2, so the cut
		// tails balance and the mean stays 1.2.
		assertEquals(1.2, sampleMean(c, new Random(1)), 0.01);
	}

	@Test
	void uniformMeanIsTheMidpointInItsOwnUnit() {
		// bounds in different units: 60 ft/min = 0.3048 m/s
		UniformCurve c = new UniformCurve(mps(0.2), new UnitDouble(60, NonSI.FOOT.divide(NonSI.MINUTE)));
		// 60 ft/min is 60 times 0.3048 divided by 60, 0.3048 m/s, so the midpoint is 0.2524 m/s.
		assertEquals((0.2 + 0.3048) / 2, c.getAvg().getValue(SI.METER.divide(SI.SECOND)), 1e-12);
		assertEquals((0.2 + 0.3048) / 2, sampleMean(c, new Random(2)), 0.002);
	}

	@Test
	void logNormalMean() {
		// wide bounds: mean of exp(N(mu, s)) is exp(mu + s^2/2)
		LogNormCurve c = new LogNormCurve(mps(0), mps(1000), mps(0.1), mps(0.3));
		// With mu 0.1 and s 0.3, s squared over 2 is 0.045, so the expected mean is exp(0.145),
		// about 1.156.
		assertEquals(Math.exp(0.1 + 0.045), sampleMean(c, new Random(3)), 0.02);
	}

	@Test
	void urnDrawsByWeightAndSplitsACountExactly() {
		Map<String, Double> w = new LinkedHashMap<>();
		w.put("A", 0.25);
		w.put("B", 0.75);
		IUrn<String> urn = UrnUtil.newUrn(w);
		Random rnd = new Random(4);
		int a = 0;
		for (int i = 0; i < N; i++)
			if ("A".equals(urn.getValue(rnd)))
				a++;
		assertEquals(0.25, a / (double)N, 0.01);
		Urn<String> finite = UrnUtil.makeFinite(urn, 10);
		// Weights 0.25 and 0.75 over 10 items give 2.5 and 7.5; the finite urn is expected to hold
		// 3 A and 7 B.
		assertEquals(3, Collections.frequency(finite.getValues(), "A"));
		assertEquals(7, Collections.frequency(finite.getValues(), "B"));
		// B carries the larger weight.
		assertEquals("B", UrnUtil.getDominant(urn));
	}
}
