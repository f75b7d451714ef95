/*
 * Test suite that holds only the problems supplied by LocallyQuickest, gathered into a new list.
 */
package inferno.test;

import inferno.test.probs.LocallyQuickest;

import java.util.ArrayList;
import java.util.Collection;

public class TempTests implements ITestSuite {
	@Override
	public Collection<Prob> getTests() {
		ArrayList<Prob> probs = new ArrayList<>();
		probs.addAll(LocallyQuickest.getTestProbs());
		return probs;
	}
} //class
