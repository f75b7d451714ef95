package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * An internal door lets 0.5 persons a second through.
 * Model: inputfiles/door_flow_rate.txt.
 */
public class DoorFlowRate {

	/**
	 * Only the SFPE mode is checked here, and FlowLimitTest(0.5) matches the 0.5 persons a second
	 * of the door.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("door_flow_rate.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(18.0, 200.0), new TestUtil.FlowLimitTest(0.5)));
	}
}
