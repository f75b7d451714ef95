package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.Vertex;
import inferno.geom.ConnectedMesh;
import inferno.test.Prob;
import inferno.test.Tweaks;

/**
 * The movement rules, run behind the licence check on the test problems' small models.
 */
class EgressRulesTest {

	private static List<Double> exitTimes(KB kb) {
		List<Double> times = new ArrayList<>();
		for (Occupant occ : kb.getOccs()) {
			assertTrue(occ.isDone(), occ.name + " did not leave");
			times.add(occ.tFinished);
		}
		Collections.sort(times);
		return times;
	}

	/** Ten occupants of one room all leave, one every two seconds through an exit of 0.5 pers/s. */
	@Test
	void occupantsLeaveOneRoomAtTheExitsFlowRate(@TempDir Path dir) throws Exception {
		try (EngineSteps s = EngineSteps.load("flowrate.txt", dir, null).init()) {
			s.run(300);
			List<Double> t = exitTimes(s.kb);
			assertEquals(10, t.size());
			assertTrue(t.get(9) - t.get(0) >= 9 / 0.5 * 0.9, "exits " + t);
		}
	}

	/**
	 * An inner door of 0.5 pers/s holds the occupants back; the room and door CSV files name their
	 * columns and count the occupants as they pass.
	 */
	@Test
	void innerDoorLimitsFlowAsTheCsvFilesShow(@TempDir Path dir) throws Exception {
		try (EngineSteps s = EngineSteps.load("door_flow_rate.txt", dir, null).init()) {
			s.run(300);
			assertEquals(10, exitTimes(s.kb).size());
		}
		List<String> rooms = Files.readAllLines(dir.resolve("door_flow_rate_rooms.csv"));
		assertEquals(Arrays.asList("time(s)", "Remaining (Total)", "Exited (Total)", "Room00", "Room01"), cols(rooms.get(0)));
		assertEquals(Arrays.asList("0", "10"), cols(rooms.get(rooms.size() - 1)).subList(1, 3));

		List<String> doors = Files.readAllLines(dir.resolve("door_flow_rate_doors.csv"));
		List<String> head = cols(doors.get(0));
		assertEquals(Arrays.asList("time(s)", "Remaining (Total)", "Exited (Total)", "Door00"), head.subList(0, 4));
		// Each frame counts the passes since the last one.
		int door = head.indexOf("Door00"), passed = 0;
		double tFirst = Double.NaN;
		for (String line : doors.subList(1, doors.size())) {
			List<String> row = cols(line);
			double t = Double.parseDouble(row.get(0));
			passed += Integer.parseInt(row.get(door));
			if (passed > 0 && Double.isNaN(tFirst)) tFirst = t;
			if (passed > 0) assertTrue(passed <= 1 + 0.5 * (t - tFirst) * 1.1, passed + " through Door00 by t=" + t);
		}
		assertEquals(10, passed);
		assertEquals(Arrays.asList("0", "10"), cols(doors.get(doors.size() - 1)).subList(1, 3));
	}

	private static List<String> cols(String line) {
		List<String> cols = new ArrayList<>();
		for (String c : line.split(",")) {
			if (!c.isBlank()) cols.add(c.trim().replace("\"", ""));
		}
		return cols;
	}

	/**
	 * Steering in SFPE mode: the occupant follows its path past the corner where the speed zone
	 * begins, instead of turning back to a seek point it already passed.
	 */
	@Test
	void occupantFollowsItsPathPastACorner(@TempDir Path dir) throws Exception {
		try (EngineSteps s = EngineSteps.load("speed_modifier.txt", dir, Tweaks.SFPE_MODE).init()) {
			assertTrue(s.run(120) < 60, "still walking at t=" + s.kb.getCurrentSimTime());
		}
	}

	/**
	 * Ten occupants queue for one service along a line with corners, long enough for all of them,
	 * following its path: each waits at its own place in the line, so no more than two stand at the
	 * line's far end at once, and all are served and leave.
	 */
	@Test
	void queuedOccupantsWaitAtTheirPlacesInTheLine(@TempDir Path dir) throws Exception {
		Path model = dir.resolve("queue.txt");
		try (InputStream in = Prob.class.getResourceAsStream("probs/inputfiles/flowrate.txt")) {
			Files.writeString(model, new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("\"script\":\"GOTO EXIT ANY\"", "\"script\":\"GOTO SUBUNIT 0; GOTO EXIT ANY\"")
					.replace("[occupants]", "[subunits]\n0: {\"services\":[\"5 3 0\"],\"queues\":[{\"followpath\":true,"
							+ "\"points\":[\"4 3 0\",\"0.5 3 0\",\"0.5 5.5 0\",\"5 5.5 0\"]}]}\n\n[occupants]"));
		}
		try (EngineSteps s = EngineSteps.parse(model, null, 2).init()) {
			Point3d end = new Point3d(5, 5.5, 0);
			int mostAtEnd = 0;
			while (!s.kb.getAgents().isEmpty() && s.kb.getCurrentSimTime() < 300) {
				s.step();
				int atEnd = 0;
				for (OccAgent a : s.kb.getAgents()) if (a.getLoc().p.distance(end) < 0.5) atEnd++;
				mostAtEnd = Math.max(mostAtEnd, atEnd);
			}
			assertEquals(10, exitTimes(s.kb).size());
			assertTrue(mostAtEnd <= 2, mostAtEnd + " at the line's end at once");
		}
	}

	/**
	 * A blockage names its triangles by their place in the file's navmesh section: it lies on
	 * those triangles of the mesh, whatever order the mesh keeps them in.
	 */
	@Test
	void blockageLiesOnTheTrianglesTheFileNames(@TempDir Path dir) throws Exception {
		Path model = dir.resolve("blocked.txt");
		try (InputStream in = Prob.class.getResourceAsStream("probs/inputfiles/blockages.txt")) {
			Files.writeString(model, new String(in.readAllBytes(), StandardCharsets.UTF_8)
					+ "\n[blockages]\n0: Blk -1 0.5 0 3\n");
		}
		try (EngineSteps s = EngineSteps.parse(model, null, 2)) {
			int[] ids = s.kb.getBlockages().get(0).getTriIds();
			Tri[] tris = s.kb.getMesh().getTris();
			// navmesh lines 0 and 3 of the file: vertices 8 0 1 and 8 3 4
			assertEquals(Arrays.asList("(0.0, 0.0)", "(3.6904, 2.2895)", "(8.0, 0.0)"), corners(tris[ids[0]]));
			assertEquals(Arrays.asList("(3.6904, 2.2895)", "(8.0, 3.0)", "(8.0, 5.0)"), corners(tris[ids[1]]));
		}
	}

	private static List<String> corners(Tri t) {
		List<String> corners = new ArrayList<>();
		for (Vertex v : t.v) corners.add("(" + v.p.x + ", " + v.p.y + ")");
		Collections.sort(corners);
		return corners;
	}

	/**
	 * Occupants waiting in their room keep away from its doors on a mesh of the room: the mesh
	 * covers the whole 6 m by 5 m room.
	 */
	@Test
	void waitingOccupantsRoomIsMeshedWhole(@TempDir Path dir) throws Exception {
		Path model = dir.resolve("wait.txt");
		try (InputStream in = Prob.class.getResourceAsStream("probs/inputfiles/scripting.txt")) {
			Files.writeString(model, new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("\"WAIT 5;", "\"GOTO ROOM 0;WAIT 5;"));
		}
		try (EngineSteps s = EngineSteps.parse(model, null, 2).init()) {
			s.run(300);
			ANode room = s.kb.getNodes().get(0);
			assertTrue(room.hasSubMesh());
			double area = 0;
			for (ConnectedMesh.Tri t : room.getSubMesh(s.kb).mesh.tris) {
				Vector3d a = new Vector3d(), b = new Vector3d(), n = new Vector3d();
				a.sub(t.verts[1].p, t.verts[0].p);
				b.sub(t.verts[2].p, t.verts[0].p);
				n.cross(a, b);
				area += n.length() / 2;
			}
			assertEquals(30, area, 1e-6);
		}
	}

	/**
	 * Asked whether an occupant would overlap another if it stood at a proposed spot, the answer is
	 * for that spot: put where its neighbour stands it overlaps, put in the room's empty middle not.
	 */
	@Test
	void occupantWouldOverlapAnotherAtItsSpot(@TempDir Path dir) throws Exception {
		try (EngineSteps s = EngineSteps.load("flowrate.txt", dir, null).init()) {
			Occupant first = s.kb.getOccs().get(0), second = s.kb.getOccs().get(1);
			assertTrue(s.kb.occOverlapsOthers(first, new Point3d(second.loc), 0));
			assertFalse(s.kb.occOverlapsOthers(first, new Point3d(3, 4, 0), 0));
		}
	}

	/**
	 * Ten occupants of one profile form groups of three before they leave: the last group of the
	 * profile takes the one occupant left, so every occupant gets a group and leaves.
	 */
	@Test
	void lastGroupOfAProfileTakesTheOccupantsLeft(@TempDir Path dir) throws Exception {
		Path model = dir.resolve("groups.txt");
		try (InputStream in = Prob.class.getResourceAsStream("probs/inputfiles/flowrate.txt")) {
			Files.writeString(model, new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("\"script\":\"GOTO EXIT ANY\"", "\"script\":\"JOIN_GROUP_TYPE 0; GOTO EXIT ANY\"")
					.replace("[profiles]", "[distributions]\n0: {\"type\":\"cc\",\"val\":\"3\"}\n\n[group-templates]\n"
							+ "0: {\"name\":\"Threes\",\"maxDistance\":2.0,\"slowdownTime\":1.0,\"requiresLeader\":false,"
							+ "\"allowSmallerGroups\":false,\"prefNumberOfMembers\":0,\"exactDistanceCalculation\":false,"
							+ "\"heightMultiplier\":0.0,\"restrictRoom\":false,\"ungrouped\":false,\"specifyProfiles\":true,"
							+ "\"profiles\":[{\"profile\":0,\"prefNumberOfMembers\":0,\"allowSmallerGroups\":false}]}\n\n[profiles]"));
		}
		try (EngineSteps s = EngineSteps.parse(model, null, 1).init()) {
			s.run(300);
			assertEquals(10, exitTimes(s.kb).size());
			for (Occupant occ : s.kb.getOccs()) assertTrue(occ.occupantGroup != null, occ.name + " has no group");
		}
	}
}
