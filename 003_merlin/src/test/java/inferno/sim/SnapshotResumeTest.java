package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import inferno.data2.Occupant;
import inferno.io.SnapshotReader;
import inferno.io.SnapshotReader.SnapshotInfo;
import inferno.test.Prob;

/**
 * Snapshots, behind the licence check: the engine writes one mid-run and Simulation > Resume goes on from it.
 */
class SnapshotResumeTest {

	/**
	 * A snapshot the engine writes at t=5 (a door's flow filter and negated edge filters among what it
	 * holds; in the other model, vehicles whose agent is not written with them) is read back as Resume
	 * reads it, and the run goes on from t=5 until every occupant has left.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "flowrate.txt", "vehicles.txt" })
	void runGoesOnFromTheSnapshotTheEngineWrote(String model, @TempDir Path dir) throws Exception {
		File file;
		double t;
		int occs;
		try (EngineSteps s = EngineSteps.load(model, dir, null).init()) {
			occs = s.kb.getOccs().size();
			t = s.run(5);
			s.engine.scheduleSnapshot();
			Method write = Engine.class.getDeclaredMethod("checkSnapshot");
			write.setAccessible(true);
			write.invoke(s.engine);
			file = new File(s.p.out_snapshot_base + ".snapshot");
		}
		List<SnapshotInfo> snapshots = SnapshotReader.getSnapshots(file);
		assertEquals(1, snapshots.size());
		assertEquals(t, snapshots.get(0).t);

		try (EngineSteps s = new EngineSteps(SnapshotReader.openSnapshot(file, snapshots.get(0), true), 2).resume()) {
			assertEquals(t, s.kb.getCurrentSimTime());
			assertFalse(s.kb.getAgents().isEmpty());
			s.run(300);
			assertEquals(occs, s.kb.getOccs().size());
			for (Occupant occ : s.kb.getOccs()) assertTrue(occ.isDone(), occ.name + " did not leave");
		}
	}

	/** Runs the model to t=5, has the engine write a snapshot there and returns its file. */
	private static File snapshotAt5(EngineSteps s) throws Exception {
		s.run(5);
		s.engine.scheduleSnapshot();
		Method write = Engine.class.getDeclaredMethod("checkSnapshot");
		write.setAccessible(true);
		write.invoke(s.engine);
		return new File(s.p.out_snapshot_base + ".snapshot");
	}

	/**
	 * With collisions handled, the occupants queued at the door at t=5 wait on the ones ahead of
	 * them: asked right after Resume, before the deadlock check runs again, the simulator names
	 * who waits on whom as each occupant's last step left it.
	 */
	@Test
	void waitingOccupantsAreFoundRightAfterResume(@TempDir Path dir) throws Exception {
		Path model = dir.resolve("collide.txt");
		try (InputStream in = Prob.class.getResourceAsStream("probs/inputfiles/flowrate.txt")) {
			Files.writeString(model, new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("[param]\n", "[param]\nhandle_collisions 1\n"));
		}
		File file;
		try (EngineSteps s = EngineSteps.parse(model, null, 1).init()) {
			file = snapshotAt5(s);
		}
		try (EngineSteps s = new EngineSteps(SnapshotReader.openSnapshot(file, SnapshotReader.getSnapshots(file).get(0), true), 1).resume()) {
			List<String> avoids = new ArrayList<>(), waits = new ArrayList<>();
			for (OccAgent a : s.kb.getActiveAgents()) {
				for (OccAgent b : a.getAvoidOccs()) avoids.add(a.getOcc().name + " waits on " + b.getOcc().name);
				for (OccAgent w : s.kb.getCycleBreaker().getWaitingOccs(s.kb, a)) waits.add(w.getOcc().name + " waits on " + a.getOcc().name);
			}
			assertFalse(avoids.isEmpty());
			assertEquals(avoids.stream().sorted().toList(), waits.stream().sorted().toList());
		}
	}

	/**
	 * The occupants' single CSV file goes on after Resume with the columns its header named: the
	 * tag column of an occupant that left before the snapshot stays in every later row.
	 */
	@Test
	void occupantCsvKeepsItsHeadersColumnsAfterResume(@TempDir Path dir) throws Exception {
		Path model = dir.resolve("tagged.txt");
		try (InputStream in = Prob.class.getResourceAsStream("probs/inputfiles/flowrate.txt")) {
			Files.writeString(model, new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("[param]\n", "[param]\nocc_csv_file_as_one 1\n")
					.replace("\"GOTO EXIT ANY\"}\n", "\"GOTO EXIT ANY\"}\n1: {\"name\":\"Tag First\",\"script\":\"TAG First; GOTO EXIT ANY\"}\n")
					.replace("\"OccProfile.REAC_TIME\"", "\"OccProfile.PRINT_EXTRA_OUTPUT\":1,\"OccProfile.REAC_TIME\"")
					.replace("\"Occ008\",\"profile\":0,\"behavior\":0", "\"Occ008\",\"profile\":0,\"behavior\":1"));
		}
		// The writer that wrote the file so far is the one the snapshot keeps, as in the engine's run.
		Field writer = Engine.class.getDeclaredField("d_occDataWriters");
		writer.setAccessible(true);
		Field steps = EngineSteps.class.getDeclaredField("d_occData");
		steps.setAccessible(true);
		File file, csv;
		try (EngineSteps s = EngineSteps.parse(model, null, 1).init()) {
			writer.set(s.engine, steps.get(s));
			csv = new File(s.p.out_occ_detailed);
			file = snapshotAt5(s);
			assertTrue(s.kb.getOccs().get(8).isDone());
		}
		Engine engine = SnapshotReader.openSnapshot(file, SnapshotReader.getSnapshots(file).get(0), true);
		IOccDataWriter resumed = (IOccDataWriter) writer.get(engine);
		resumed.open(engine.getKB().getParams());
		resumed.writeFrame(engine.getKB().getCurrentSimTime(), true);
		resumed.close();
		engine.getKB().getThreadPool().stopAndClearThreads();

		List<String> lines = Files.readAllLines(csv.toPath());
		int cols = lines.get(0).split(",", -1).length;
		assertTrue(lines.get(0).contains("First"), lines.get(0));
		for (String line : lines.subList(2, lines.size())) assertEquals(cols, line.split(",", -1).length, line);
	}
}
