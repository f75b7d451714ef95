/*
 * Runs narrow_door2.txt in SFPE and steering modes with a 120 s limit, double that of the
 * narrow_door.txt problems.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A 0.7 m internal door with a larger crowd.
 * Model: inputfiles/narrow_door2.txt.
 */
public class NarrowDoor2 {

	public static Collection<Prob> getTestProbs() {
		// The final test window is 0 to 300 s on the last finish time.
		return Arrays.asList(
				new Prob("narrow_door2.txt", 120, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("narrow_door2.txt", 120, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
