package inferno.test.tests;

import inferno.sim.KB;

/**
 * A check made on the running simulation at regular intervals of simulated time.
 */
public interface IIntervalTest {
	/** Returns false when the state of the KB breaks the rule this test checks. */
	boolean evalInterval(KB kb);
	/** Describes the failure found by the last evaluation. */
	String explain();
}
