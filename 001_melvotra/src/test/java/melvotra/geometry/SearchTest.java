/*
 * Checks spatial search: an R-tree over 100 boxes spaced one unit apart, with one removed, and a
 * convex hull built from half-spaces that classifies points and boxes.
 */
package melvotra.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Point3d;

import melvotra.geometry.search.Containment;

import org.junit.jupiter.api.Test;

class SearchTest {

	@Test
	void rtreeFindsExactlyTheBoxesTheTestTouches() {
		RTree<Integer> tree = new RTree<>(2, 4);
		for (int i = 0; i < 100; i++) {
			tree.insert(new AABox(new Point3d(i, 0, 0), new Point3d(i + 0.5, 1, 1)), i);
		}
		// The box is removed by its stored object, here 42, not by its box.
		tree.remove(42);
		Set<Integer> found = new HashSet<>();
		tree.find(new AABoxTest(new AABox(new Point3d(40.2, 0.5, 0.5), new Point3d(44.1, 0.6, 0.6)), 0),
				(obj, c) -> found.add(obj));
		// The query spans x 40.2..44.1, and box i covers x i..i+0.5, so boxes 40 to 44 touch it;
		// 42 is missing because it was removed.
		assertEquals(Set.of(40, 41, 43, 44), found);
		assertEquals(99, tree.size());
	}

	@Test
	void convexHullContainsOnlyWhatIsBehindAllItsPlanes() {
		// the slab 0 <= z <= 3, written as half-spaces with outward normals
		ConvexHull slab = new ConvexHull(new Plane3d(0, 0, -1, 0), new Plane3d(0, 0, 1, -3));
		assertTrue(slab.contains(new Point3d(100, -7, 1)));
		assertEquals(ConvexHull.PointClassify.ON, slab.classify(new Point3d(0, 0, 3), 1e-9));
		// Boxes at z 1..2, 2..4 and 4..5 lie inside the slab, cross its top plane at z = 3, and
		// lie beyond it, in that order.
		assertEquals(Containment.INSIDE, slab.test(new AABox(0, 0, 1, 1, 1, 2)));
		assertEquals(Containment.INTERSECTS, slab.test(new AABox(0, 0, 2, 1, 1, 4)));
		assertEquals(Containment.OUTSIDE, slab.test(new AABox(0, 0, 4, 1, 1, 5)));
	}
}
