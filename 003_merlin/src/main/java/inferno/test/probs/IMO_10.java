package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * IMO test 10: each group is assigned its own exit.
 * Model: inputfiles/imo_10.txt.
 */
public class IMO_10 {

	/**
	 * Both entries run the same model and final test and differ only in mode, so edit them in
	 * step.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("imo_10.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("imo_10.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
