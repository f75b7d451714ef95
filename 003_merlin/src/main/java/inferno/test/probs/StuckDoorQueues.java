package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Door queues in series must keep releasing occupants.
 * Model: inputfiles/stuck_door_queues.txt.
 */
public class StuckDoorQueues {

	/**
	 * Only the SFPE mode is run for this model, with the usual 0.0 to 300.0 window.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("stuck_door_queues.txt", 120, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
