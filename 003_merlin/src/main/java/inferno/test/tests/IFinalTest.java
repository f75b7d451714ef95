package inferno.test.tests;

import inferno.sim.KB;

/**
 * A check made once the simulation has finished.
 */
public interface IFinalTest {
	/** Returns false when the final state of the KB breaks the rule this test checks. */
	boolean evalFinal(KB kb);
	/** Describes the failure found by the evaluation. */
	String explain();
}
