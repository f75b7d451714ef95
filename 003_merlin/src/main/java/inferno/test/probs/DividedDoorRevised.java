/*
 * Supplies the wide internal door model as two problems, SFPE then steering, both checked only by
 * AllExitedTest with 0.0 and 300.0.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A wide internal door between two rooms.
 * Model: inputfiles/divided_door_revised.txt.
 */
public class DividedDoorRevised {

	public static Collection<Prob> getTestProbs() {
		// Nothing here tests how the door is divided: only full exit is checked, as in
		// CanUseStairs and Case49213.
		return Arrays.asList(
				new Prob("divided_door_revised.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("divided_door_revised.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
