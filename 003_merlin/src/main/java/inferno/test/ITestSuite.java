package inferno.test;

import java.util.Collection;

/**
 * Defines a test suite.
 */
public interface ITestSuite {

	/**
	 * Each suite returns the problems it runs; callers get the collection directly, not a copy.
	 */
	public Collection<Prob> getTests();
}
