package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Occupants leaving a ward (without assistants in this small model).
 * Model: inputfiles/assisted_evacuation.txt.
 */
public class AssistedEvacuation {

	public static Collection<Prob> getTestProbs() {
		// The same model and final check run once per mode, so both modes are held to identical
		// expectations.
		return Arrays.asList(
				new Prob("assisted_evacuation.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("assisted_evacuation.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
