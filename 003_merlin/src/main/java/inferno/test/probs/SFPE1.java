/*
 * Builds a single SFPE-mode problem on sfpe1.txt with a 60 s limit, checking both full evacuation
 * within 300 s and the exit flow rate.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * SFPE flow through a 1 m exit.
 * Model: inputfiles/sfpe1.txt.
 */
public class SFPE1 {

	public static Collection<Prob> getTestProbs() {
		// Flow is (n-1)/span, and with the 10% margin it fails above 1.463 pers/s; for example, 50
		// exits over 30 s gives 1.63 and fails.
		return Arrays.asList(
				new Prob("sfpe1.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0), new TestUtil.FlowLimitTest(1.33)));
	}
}
