package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A crowd choosing between a narrow and a wide exit.
 * Model: inputfiles/locally_quickest.txt.
 */
public class LocallyQuickest {

	/**
	 * Both entries run the same model and final test and differ only in mode, so a change to one
	 * should usually go to the other.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("locally_quickest.txt", 120, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("locally_quickest.txt", 120, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
