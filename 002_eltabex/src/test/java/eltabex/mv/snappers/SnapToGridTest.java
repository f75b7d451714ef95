package eltabex.mv.snappers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.scene3d.picking.GeomType;

/**
 * The drawing tools snap to the sketch grid: where the mouse ray meets the plane, a vertex snap
 * goes to the nearest grid crossing and an edge snap to the nearest grid line, keeping the other
 * coordinate.
 */
class SnapToGridTest {
	@Test
	void snapsToNearestCrossingOrLine() {
		SnapToGrid grid = new SnapToGrid(null, 0.5);
		Point3d start = new Point3d(1.3, 2.95, 10);
		Vector3d down = new Vector3d(0, 0, -1);

		// The ray from z = 10 straight down meets z = 0 at (1.3, 2.95); on a 0.5 grid the nearest
		// crossing is (1.5, 3.0).
		assertEquals(new Point3d(1.5, 3.0, 0), grid.getZPlaneSnapPoint(GeomType.VERTEX, start, null, down));
		// y lies nearer its grid line (0.05) than x (0.2): only y snaps
		assertEquals(new Point3d(1.3, 3.0, 0), grid.getZPlaneSnapPoint(GeomType.EDGE, start, null, down));
	}
}
