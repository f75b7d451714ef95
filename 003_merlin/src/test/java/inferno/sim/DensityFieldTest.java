/*
 * Writes a minimal version-9 text model of an L-shaped room: six vertices, four navmesh triangles,
 * six boundary edges and one occupant at (1,1) with a waiting behaviour. The model is parsed for
 * one thread and initialised. Room 0's density field is then updated directly, and the density at
 * the occupant is read back.
 */
package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.vecmath.Point2d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.data2.ANode;

/**
 * The local density of a room's occupants: an occupant alone in an L-shaped room owns the whole
 * room, and not its bounding box.
 */
class DensityFieldTest {

	@Test
	void loneOccupantOwnsTheLShapedRoom(@TempDir Path dir) throws Exception {
		Path model = dir.resolve("l_room.txt");
		// Triangles 0-1-2, 0-2-3, 0-3-5 and 3-4-5 together cover the L exactly, a 4 by 2 strip
		// plus a 2 by 2 square above its left half.
		Files.writeString(model, String.join("\n", "[version]", "9", "[nodes]", "0: Room00 0, 0",
				"[verts]", "0: 0 0 0", "1: 4 0 0", "2: 4 2 0", "3: 2 2 0", "4: 2 4 0", "5: 0 4 0",
				"[navmesh]", "0: 0 open 0 1 2", "1: 0 open 0 2 3", "2: 0 open 0 3 5", "3: 0 open 3 4 5",
				"[edges]", "0: boundary 0 1", "1: boundary 1 2", "2: boundary 2 3", "3: boundary 3 4", "4: boundary 4 5", "5: boundary 5 0",
				"[profiles]", "0: {\"OccProfile.NAME\":\"Default\"}",
				"[behaviors]", "0: {\"name\":\"Wait\",\"script\":\"WAIT 100\"}",
				"[occupants]", "0: {\"name\":\"Occ000\",\"profile\":0,\"behavior\":0,\"loc\":\"1 1 0\",\"OccProfile.REAC_TIME\":\"0.1\",\"OccProfile.DIST_TRAVELLED_DOUBLE_DIST\":\"0.0198\",\"OccProfile.PROP_SOCIAL_DIST\":\"NaN\"}", ""));
		try (EngineSteps s = EngineSteps.parse(model, null, 1).init()) {
			ANode room = s.kb.getNodes().get(0);
			room.updateDensityField(s.kb);
			// The L's area is 4·2 + 2·2 = 12, so density is 1/12. The 4 by 4 bounding box would
			// give 1/16 instead.
			assertEquals(1 / 12.0, room.getDensityField().getDensity(new Point2d(1, 1)), 1e-9);
		}
	}
}
