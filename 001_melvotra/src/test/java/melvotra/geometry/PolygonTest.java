/*
 * Exercises polygon geometry from end to end: the area and normal of a concave outline, point
 * classification and triangulation with a hole, faces of a boundary model, planar faces from drawn
 * shapes, exploding nested shapes, cutting a door through a wall, shell detection, and a
 * serialization round trip. OUTER and HOLE together give a 4 x 4 square less a 1 x 1 hole, so
 * several checks expect an area of 15. The box helper builds closed axis-aligned solids from six
 * quad faces.
 */
package melvotra.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Area;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.nmt.BooleanOp;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPlanarFace;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.NGon;
import melvotra.geometry.objs.PointClassify;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.geometry.objs.elem.ElementMesh;
import melvotra.util.Pair;

import org.junit.jupiter.api.Test;

class PolygonTest {

	// a 4 x 4 square with a 1 x 1 hole at (1..2, 1..2), in z = 0
	private static final Point3d[] OUTER = {
		new Point3d(0, 0, 0), new Point3d(4, 0, 0), new Point3d(4, 4, 0), new Point3d(0, 4, 0) };
	/**
	 * The hole runs clockwise seen from +z, the opposite way round to OUTER.
	 */
	private static final Point3d[] HOLE = {
		new Point3d(1, 1, 0), new Point3d(1, 2, 0), new Point3d(2, 2, 0), new Point3d(2, 1, 0) };

	@Test
	void areaOfConcavePolygon() {
		// an L shape: 2 x 2 square less a 1 x 1 corner
		Point3d[] l = { new Point3d(0, 0, 5), new Point3d(2, 0, 5), new Point3d(2, 1, 5),
			new Point3d(1, 1, 5), new Point3d(1, 2, 5), new Point3d(0, 2, 5) };
		// The full square is 2 x 2 = 4, less the missing 1 x 1 corner, giving 3. The loop lies at
		// z = 5, well away from the origin.
		assertEquals(3.0, Util3D.simplePolygonArea(Arrays.asList(l)), 1e-12);
		// The L runs counterclockwise seen from above, and the normal is expected to be +z.
		assertTrue(Util3D.simplePolygonNormal(Arrays.asList(l), true).epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-12));
	}

	@Test
	void pointsInsideHoleAndOnEdgeAreClassified() {
		NGon poly = new NGon(new Point3d[][] { OUTER, HOLE });
		assertEquals(PointClassify.INSIDE, poly.classify(new Point3d(3, 3, 0), 1e-9));
		// A point inside the hole counts as outside, even though it lies within the outer loop.
		assertEquals(PointClassify.OUTSIDE, poly.classify(new Point3d(1.5, 1.5, 0), 1e-9));
		// (4, 2) lies on the outline's right edge.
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
			// Half the z part of the cross product is the triangle's signed area in the xy plane;
			// a positive value means it turns counterclockwise, like OUTER.
			double z = Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c)).z / 2;
			assertTrue(z > 0, "every triangle turns like the outline");
			area += z;
		}
		// The triangle areas must add up to 16 - 1 = 15, the square less the hole.
		assertEquals(15.0, area, 1e-9);
	}

	@Test
	void modelFaceWithHoleKeepsItsAreaAndFindsInnerPoints() {
		Model model = new Model();
		assertTrue(model.addPolygonFace(new Plane3d(0, 0, 1, 0), new Point3d[][] { OUTER, HOLE }, new int[] { 7 }, null));
		Face face = model.getFaces().get(0);
		assertEquals(15.0, face.getArea(), 1e-9);
		// Four edges come from the outline and four from the hole.
		assertEquals(8, model.getEdges().size());
		// The group id 7, passed in the int array, must end up on the face.
		assertTrue(face.partOfGroup(7));
		assertEquals(Model.FaceClassify.OUTSIDE, model.testPointOnFace(face, new Point3d(1.5, 1.5, 0)));
		// The point that findPointInFace returns must avoid the hole, and this is checked by
		// classifying it.
		Point3d inner = model.findPointInFace(face);
		assertEquals(Model.FaceClassify.INSIDE, model.testPointOnFace(face, inner));
	}

	@Test
	void drawnAreaIsAPlanarFaceThatMakesARoom() {
		// a 4 x 3 rectangle drawn on the working plane z = 2, as the room tools hand it on
		Plane3d plane = new Plane3d(0, 0, 1, -2);
		IGeom geom = new ShapeGeom.AreaFace(new Area(new Rectangle2D.Double(0, 0, 4, 3)),
			Util.getLocalToWorldXform(plane), Util.getWorldToLocalXform(plane), false);
		assertTrue(geom instanceof IPlanarFace);
		IPlanarFace face = (IPlanarFace) geom;
		List<ICurve> boundary = new ArrayList<>();
		face.getBoundary(boundary);
		List<LineSeg> segs = GeomUtil.getLineSegs(0, boundary);
		assertEquals(4, segs.size());
		Plane3d p = face.getPlane(true);
		assertTrue(p.getNormal().epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-12));
		// Any point with z = 2 lies on the face's plane.
		assertEquals(0, p.distance(new Point3d(1, 1, 2)), 1e-12);

		Model model = new Model();
		List<LineSeg3D> curves = new ArrayList<>();
		// Each boundary segment becomes a LineSeg3D from p1 to p2 so it can be passed to
		// Model.addFace.
		segs.forEach(ls -> curves.add(new LineSeg3D(ls.p1, ls.p2)));
		assertTrue(model.addFace(0, p, curves));
		// The face's area is 4 x 3 = 12.
		assertEquals(12.0, model.getFaces().get(0).getArea(), 1e-9);
	}

	@Test
	void islandInAHoleKeepsOnlyItsOwnHole() {
		// a 10 x 10 square, a hole 1..9, an island 2..8 in it and a hole 3..7 in the island
		Area a = new Area(new Rectangle2D.Double(0, 0, 10, 10));
		a.subtract(new Area(new Rectangle2D.Double(1, 1, 8, 8)));
		a.add(new Area(new Rectangle2D.Double(2, 2, 6, 6)));
		a.subtract(new Area(new Rectangle2D.Double(3, 3, 4, 4)));
		Matrix4d identity = new Matrix4d();
		identity.setIdentity();
		List<IGeom> parts = new ArrayList<>(new ShapeGeom(a, identity).explode(new ArrayList<>()));
		// Two separate pieces: the ring 0..10 less 1..9, and the island 2..8 less 3..7.
		assertEquals(2, parts.size());
		for (IGeom part : parts)
			assertEquals(2, ((IPolygon) part).getNumLoops());
	}

	@Test
	void holeStandingOnTheWallBottomIsCutThrough() {
		// a door hole through a 0.1 thick wall, from the wall's bottom up to 0.8
		Pair<Model, Model> r = BooleanOp.subtractAndIntersect(box(0.5, 0.6, 0, 1, 0, 1), true,
			box(0.4, 0.7, 0.4, 0.6, 0, 0.8), true);
		// the wall's surface less the door's sides, plus the jambs and the lintel's underside
		assertEquals(2.24, area(r.v1), 1e-9);
		// the cut piece is a closed 0.1 x 0.2 x 0.8 box, its bottom included
		assertEquals(0.52, area(r.v2), 1e-9);
	}

	private static Model box(double x0, double x1, double y0, double y1, double z0, double z1) {
		Model m = new Model();
		Point3d[] c = new Point3d[8];
		for (int i = 0; i < 8; i++)
			c[i] = new Point3d((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1);
		// By the right-hand rule each quad points out of the box: the bottom quad 0, 2, 3, 1 turns
		// clockwise seen from above and so points down, while the top quad 4, 5, 7, 6 points up.
		for (int[] q : new int[][] { {0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5} }) {
			Point3d[] loop = { c[q[0]], c[q[1]], c[q[2]], c[q[3]] };
			m.addPolygonFace(new Plane3d(true, loop), new Point3d[][] { loop }, new int[] { 0 }, null);
		}
		return m;
	}

	private static double area(Model m) {
		return m.getFaces().stream().mapToDouble(Face::getArea).sum();
	}

	@Test
	void closedSolidsAreNotShellsButFacesAndOpenMeshesAre() {
		// holes are cut only from obstructions that are not shells
		Point3d[] tetra = { new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 1, 0), new Point3d(0, 0, 1) };
		// Four triangles close the tetrahedron; keeping only the first nine indices drops one face
		// and leaves the mesh open.
		int[] faces = { 0, 2, 1, 0, 1, 3, 1, 2, 3, 0, 3, 2 };
		assertFalse(new Mesh(tetra, faces, (byte) 2).isShell());
		assertTrue(new Mesh(tetra, Arrays.copyOf(faces, 9), (byte) 2).isShell());
		assertFalse(new GeomGroup(new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1))).isShell());
		assertTrue(new GeomGroup(new NGon(new Point3d[][] { OUTER })).isShell());
	}

	@Test
	void perVertexElementsWithoutIndicesAreReadBack() throws Exception {
		// Built with no index array; after the serialization round trip, the third vertex of
		// primitive 0 must still read "c".
		ElementMesh<String> mesh = new ElementMesh<>(ElementMesh.Mapping.PER_PRIM_VERTEX, new String[] { "a", "b", "c" }, 3);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(mesh);
		}
		ElementMesh<?> read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (ElementMesh<?>) in.readObject();
		}
		assertEquals(3, read.size());
		assertEquals("c", read.getPrimVertElement(0, 2));
	}
}
