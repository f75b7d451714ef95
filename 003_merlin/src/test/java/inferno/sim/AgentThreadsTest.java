package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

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
			// tFinished is collected for every occupant, including those that never finished.
			for (Occupant occ : s.kb.getOccs()) times.add(occ.tFinished);
		}
		return times;
	}

	/** A model of the test problems with a seed for each occupant, so both loads draw the same occupants. */
	private static String seeded(String model) throws IOException {
		String txt = new String(Prob.class.getResourceAsStream("probs/inputfiles/" + model).readAllBytes(), StandardCharsets.UTF_8);
		// Every occupant line that holds a "loc" gets its own id as its seed. For example, 3: {...
		// becomes 3: {"rseed":3,...
		return txt.replaceAll("(?m)^(\\d+): \\{(?=.*\"loc\")", "$1: {\"rseed\":$1,");
	}

	@Test
	void counterflowEndsAlikeOnOneAndTwoThreads(@TempDir Path dir) throws Exception {
		Path model = dir.resolve("counterflow.txt");
		Files.writeString(model, seeded("counterflow.txt"));
		// Lists compare per occupant in KB order. Double.equals treats two NaNs as equal, so
		// occupants that never finish still match each other.
		assertEquals(exitTimes(model, 1), exitTimes(model, 2));
	}

	/**
	 * Ten occupants of the first room in one movement group go to the second room, wait there and
	 * leave: the members read each other's path status and remaining distance while the others'
	 * steering runs.
	 */
	@Test
	void movementGroupEndsAlikeOnOneAndTwoThreads(@TempDir Path dir) throws Exception {
		// Locations at x 5.x, 6.x or 7.x and y 0.5 move to x 1.x, 2.x or 3.x and y 2.5. For
		// example, "6.2 0.5" becomes "2.2 2.5".
		String txt = Pattern.compile("\"loc\":\"([5-7])(\\.\\d) 0\\.5").matcher(seeded("movement_groups.txt"))
				.replaceAll(m -> "\"loc\":\"" + (m.group(1).charAt(0) - '4') + m.group(2) + " 2.5")
				.replace("GOTO EXIT ANY", "goto room 1; wait curve 0; goto exit any")
				.replace("[occupants]", "[distributions]\n0: {\"val\":\"5.0 s\",\"type\":\"cc\"}\n\n[occupants]");
		Path model = dir.resolve("movement_groups.txt");
		Files.writeString(model, txt + "\n[groups]\n0: {\"maxDistance\":2.0,\"slowdownTime\":3.0,\"requiresLeader\":false,"
				+ "\"members\":[0,1,2,3,4,5,6,7,8,9]}\n");
		List<Double> times = exitTimes(model, 1);
		// Unless everyone leaves, the two thread counts could match simply by both failing to
		// finish.
		assertTrue(times.stream().allMatch(Double::isFinite), "everyone out: " + times);
		assertEquals(times, exitTimes(model, 2));
	}
}
