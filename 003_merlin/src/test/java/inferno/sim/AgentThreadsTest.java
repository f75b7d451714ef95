package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.data2.Occupant;
import inferno.test.Prob;

/**
 * The agents of a step read only what the step before wrote: a model ends the same on one agent
 * thread as on two.
 */
class AgentThreadsTest {

	private static List<Double> exitTimes(Path model, int threads) throws Exception {
		List<Double> times = new ArrayList<>();
		try (EngineSteps s = EngineSteps.parse(model, null, threads).init()) {
			s.run(300);
			for (Occupant occ : s.kb.getOccs()) times.add(occ.tFinished);
		}
		return times;
	}

	@Test
	void counterflowEndsAlikeOnOneAndTwoThreads(@TempDir Path dir) throws Exception {
		String txt = new String(Prob.class.getResourceAsStream("probs/inputfiles/counterflow.txt").readAllBytes(), StandardCharsets.UTF_8);
		// A seed for each occupant, so both loads draw the same occupants.
		Path model = dir.resolve("counterflow.txt");
		Files.writeString(model, txt.replaceAll("(?m)^(\\d+): \\{(?=.*\"loc\")", "$1: {\"rseed\":$1,"));
		assertEquals(exitTimes(model, 1), exitTimes(model, 2));
	}
}
