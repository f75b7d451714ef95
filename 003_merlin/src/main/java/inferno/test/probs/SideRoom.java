package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Occupants of a side room join those in the corridor.
 * Model: inputfiles/side_room.txt.
 */
public class SideRoom {

	/**
	 * Both entries run the same model and final test and differ only in mode, so edit them in
	 * step.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("side_room.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("side_room.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
