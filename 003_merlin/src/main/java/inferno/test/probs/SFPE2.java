package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * SFPE flow through an internal door and an exit.
 * Model: inputfiles/sfpe2.txt.
 */
public class SFPE2 {

	/**
	 * Only the SFPE mode is run for this model, with the usual 0.0 to 300.0 window.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("sfpe2.txt", 120, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
