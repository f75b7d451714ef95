package melvotra.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.vecmath.Point3d;

import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.NGon;
import melvotra.geometry.objs.PointClassify;
import melvotra.geometry.objs.PolyUtil;

import org.junit.jupiter.api.Test;

class PolygonTest {

	// a 4 x 4 square with a 1 x 1 hole at (1..2, 1..2), in z = 0
	private static final Point3d[] OUTER = {
		new Point3d(0, 0, 0), new Point3d(4, 0, 0), new Point3d(4, 4, 0), new Point3d(0, 4, 0) };
	private static final Point3d[] HOLE = {
		new Point3d(1, 1, 0), new Point3d(1, 2, 0), new Point3d(2, 2, 0), new Point3d(2, 1, 0) };

	@Test
	void areaOfConcavePolygon() {
		// an L shape: 2 x 2 square less a 1 x 1 corner
		Point3d[] l = { new Point3d(0, 0, 5), new Point3d(2, 0, 5), new Point3d(2, 1, 5),
			new Point3d(1, 1, 5), new Point3d(1, 2, 5), new Point3d(0, 2, 5) };
		assertEquals(3.0, Util3D.simplePolygonArea(Arrays.asList(l)), 1e-12);
		assertTrue(Util3D.simplePolygonNormal(Arrays.asList(l), true).epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-12));
	}

	@Test
	void pointsInsideHoleAndOnEdgeAreClassified() {
		NGon poly = new NGon(new Point3d[][] { OUTER, HOLE });
		assertEquals(PointClassify.INSIDE, poly.classify(new Point3d(3, 3, 0), 1e-9));
		assertEquals(PointClassify.OUTSIDE, poly.classify(new Point3d(1.5, 1.5, 0), 1e-9));
		assertEquals(PointClassify.ON_BOUNDARY, poly.classify(new Point3d(4, 2, 0), 1e-9));
		assertEquals(PointClassify.OUTSIDE, poly.classify(new Point3d(5, 2, 0), 1e-9));
	}

	@Test
	void triangulationOfPolygonWithHoleCoversItsArea() {
		Mesh tris = PolyUtil.triangulate(new NGon(new Point3d[][] { OUTER, HOLE }));
		double area = 0;
		for (int i = 0; i < tris.indices.length; i += 3) {
			Point3d a = tris.vertices[tris.indices[i]];
			Point3d b = tris.vertices[tris.indices[i + 1]];
			Point3d c = tris.vertices[tris.indices[i + 2]];
			double z = Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c)).z / 2;
			assertTrue(z > 0, "every triangle turns like the outline");
			area += z;
		}
		assertEquals(15.0, area, 1e-9);
	}

	@Test
	void modelFaceWithHoleKeepsItsAreaAndFindsInnerPoints() {
		Model model = new Model();
		assertTrue(model.addPolygonFace(new Plane3d(0, 0, 1, 0), new Point3d[][] { OUTER, HOLE }, new int[] { 7 }, null));
		Face face = model.getFaces().get(0);
		assertEquals(15.0, face.getArea(), 1e-9);
		assertEquals(8, model.getEdges().size());
		assertTrue(face.partOfGroup(7));
		assertEquals(Model.FaceClassify.OUTSIDE, model.testPointOnFace(face, new Point3d(1.5, 1.5, 0)));
		Point3d inner = model.findPointInFace(face);
		assertEquals(Model.FaceClassify.INSIDE, model.testPointOnFace(face, inner));
	}
}
