/*
 * Pairs imo_11.txt with SFPE and steering modes under a 60 s time limit.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * IMO test 11: occupants walk down a staircase.
 * Model: inputfiles/imo_11.txt.
 */
public class IMO_11 {

	public static Collection<Prob> getTestProbs() {
		// The evacuation time checked is the largest finish time over all occupants, which must
		// lie between 0 and 300 s.
		return Arrays.asList(
				new Prob("imo_11.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("imo_11.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
