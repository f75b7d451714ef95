/*
 * Runs long_door_path.txt in SFPE and steering modes, each with a 60 s time limit.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A long route through two long rooms.
 * Model: inputfiles/long_door_path.txt.
 */
public class LongDoorPath {

	public static Collection<Prob> getTestProbs() {
		// The lower bound is 0 s, so only an unfinished occupant or a last finish past 300 s
		// fails.
		return Arrays.asList(
				new Prob("long_door_path.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("long_door_path.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
