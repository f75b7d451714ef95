/*
 * Pairs the imo_02.txt model with each of two movement modes, SFPE and steering, under a 60 s time
 * limit.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * IMO test 2: one occupant walks up a stair.
 * Model: inputfiles/imo_02.txt.
 */
public class IMO_02 {

	/**
	 * Both problems pass only if every occupant finished, the last by 300 s.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("imo_02.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("imo_02.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
