package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * IMO test 4: 100 occupants through a 1 m exit, limited by the specific flow.
 * Model: inputfiles/imo_04.txt.
 */
public class IMO_04 {

	/**
	 * At 1.33 persons a second, 100 occupants need about 75 s, above the 60.0 passed first.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("imo_04.txt", 300, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(60.0, 600.0), new TestUtil.FlowLimitTest(1.33)));
	}
}
