/*
 * Pairs lecture_hall.txt with SFPE and steering modes under a 120 s time limit.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A hall with exits on both sides.
 * Model: inputfiles/lecture_hall.txt.
 */
public class LectureHall {

	public static Collection<Prob> getTestProbs() {
		// The returned fixed-size list holds two problems, and both pass only when everyone
		// finished within 300 s.
		return Arrays.asList(
				new Prob("lecture_hall.txt", 120, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("lecture_hall.txt", 120, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
