package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Stand emptying through a concourse to a wide exit.
 * Model: inputfiles/stadiums.txt.
 */
public class Stadiums {

	/**
	 * Both entries run the same model and final test and differ only in mode, so edit them in
	 * step.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("stadiums.txt", 120, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("stadiums.txt", 120, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
