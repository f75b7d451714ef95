package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.data2.Occupant;
import inferno.test.Tweaks;

/**
 * A middle room that holds 5 occupants, in STEERING mode: the occupants wait for room outside it
 * and all leave, never more than 5 in it.
 */
class RoomCapacityTest {

	@Test
	void occupantsWaitForRoomInAFullRoom(@TempDir Path dir) throws Exception {
		try (EngineSteps s = EngineSteps.load("component_capacity.txt", dir, Tweaks.STEERING_MODE).init()) {
			// The run is given up to 300 to finish; any occupant still not done fails the test
			// with its name.
			s.run(300);
			for (Occupant occ : s.kb.getOccs()) assertTrue(occ.isDone(), occ.name + " did not leave");
		}
		// The run writes this per-room CSV into dir, named after the model, and the file is read
		// only after the try has closed the run.
		List<String> rooms = Files.readAllLines(dir.resolve("component_capacity_rooms.csv"));
		// Header cells are quoted, so the room is looked up with its quotes; a missing room gives
		// -1, and the indexing below throws.
		int col = Arrays.asList(rooms.get(0).split(",")).indexOf("\"Room01\"");
		for (String line : rooms.subList(1, rooms.size()))
			assertTrue(Double.parseDouble(line.split(",")[col]) <= 5, line);
	}
}
