package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A long queue forms behind a narrow door into a long corridor.
 * Model: inputfiles/long_door_tail_est.txt.
 */
public class LongDoorTailEst {

	/**
	 * Both entries run the same model and final test and differ only in mode, so a change to one
	 * should usually go to the other.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("long_door_tail_est.txt", 120, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("long_door_tail_est.txt", 120, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
