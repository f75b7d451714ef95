/*
 * Runs the imo_03.txt model once in SFPE mode and once in steering mode, each limited to 60 s.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * IMO test 3: one occupant walks down a stair.
 * Model: inputfiles/imo_03.txt.
 */
public class IMO_03 {

	public static Collection<Prob> getTestProbs() {
		// An occupant left unfinished makes the evacuation time infinite, so the 0 to 300 s window
		// fails.
		return Arrays.asList(
				new Prob("imo_03.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("imo_03.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
