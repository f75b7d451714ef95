package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Carts (1 m by 0.6 m polygon bodies) and walkers share a corridor.
 * Model: inputfiles/vehicles.txt.
 */
public class Vehicles {

	public static Collection<Prob> getTestProbs() {
		// One run in steering mode. It passes only if every occupant has left by 300 s of
		// simulated time.
		return Arrays.asList(
				new Prob("vehicles.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
