package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * IMO test 1: one occupant walks a 40 m corridor at 1.19 m/s.
 * Model: inputfiles/imo_01.txt.
 */
public class IMO_01 {

	/**
	 * Walking 40 m at 1.19 m/s takes about 33.6 s, which falls inside the 30.0 to 40.0 window.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("imo_01.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(30.0, 40.0)),
				new Prob("imo_01.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(30.0, 40.0)));
	}
}
