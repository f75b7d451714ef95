package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Occupants of a middle room choose between exits through the rooms beside it.
 * Model: inputfiles/checks_other_room.txt.
 */
public class ChecksOtherRoom {

	public static Collection<Prob> getTestProbs() {
		// The same model and check run in both modes, so exit choice is compared on identical
		// input.
		return Arrays.asList(
				new Prob("checks_other_room.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("checks_other_room.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
