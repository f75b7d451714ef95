/*
 * Gathers the problems from Comprehensive into one static list at class load and gives that same
 * list to every getTests caller.
 */
package inferno.test;

import inferno.test.probs.Comprehensive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Comprehensive test suite.
 */
public class ComprehensiveTests implements ITestSuite {

	public static final List<Prob> TESTS = new ArrayList<>();
	static {
		TESTS.addAll(Comprehensive.getTestProbs());
	}

	@Override
	public Collection<Prob> getTests() {
		return TESTS;
	}

}
