package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * The door towards the near exit only opens the other way, so everyone takes the far exit.
 * Model: inputfiles/oneway_doors.txt.
 */
public class OnewayDoors {

	/**
	 * The name "Door00" must match a door name in oneway_doors.txt, so renaming that door there
	 * breaks both DoorUnusedTest checks.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("oneway_doors.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0), new TestUtil.DoorUnusedTest("Door00")),
				new Prob("oneway_doors.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0), new TestUtil.DoorUnusedTest("Door00")));
	}
}
