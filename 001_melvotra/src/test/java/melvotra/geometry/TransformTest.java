/*
 * Checks transforms through small worked cases: the order in which concatenated transforms apply,
 * and inversion. It also covers reflection in a plane, which rotations keep an axis-aligned box a
 * box, flattening a node tree into one leaf, and the 2D forms of a trimmed 3D curve.
 */
package melvotra.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.NoninvertibleTransformException;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;

import org.junit.jupiter.api.Test;

class TransformTest {

	@Test
	void concatenationAppliesTheRightTransformFirst() throws NoninvertibleTransformException {
		// rotate 90 degrees about z, then move by +10 in x
		ITransform xf = TransformUtil.translate(10, 0, 0).concatenate(TransformUtil.rotate(0, 0, 1, Math.PI / 2));
		// (1, 0, 0) turned a quarter about z is (0, 1, 0), then moved to (10, 1, 0); running the
		// translation first would give (0, 11, 0).
		Point3d p = Util3D.xform(xf.toMatrix(false), new Point3d(1, 0, 0));
		assertTrue(p.epsilonEquals(new Point3d(10, 1, 0), 1e-12), p.toString());
		// The inverse must undo both steps in reverse order, giving back the starting point.
		Point3d back = Util3D.xform(xf.invert().toMatrix(false), p);
		assertTrue(back.epsilonEquals(new Point3d(1, 0, 0), 1e-12), back.toString());
	}

	@Test
	void mirrorReflectsInThePlaneAndFlipsHandedness() {
		ITransform m = TransformUtil.mirror(new Plane3d(0, 0, 1, -2)); // z = 2
		// z = 5 lies 3 above the plane, so its image lies 3 below, at z = -1; x and y are
		// unchanged.
		Point3d p = Util3D.xform(m.toMatrix(false), new Point3d(3, 4, 5));
		assertTrue(p.epsilonEquals(new Point3d(3, 4, -1), 1e-12), p.toString());
		assertTrue(m.getInfo().hasNegativeScale());
	}

	@Test
	void alignedTransformsKeepBoxesBoxes() {
		TransformInfo quarterTurn = TransformUtil.rotate(0, 0, 1, Math.PI / 2).getInfo();
		TransformInfo eighthTurn = TransformUtil.rotate(0, 0, 1, Math.PI / 4).getInfo();
		// A quarter turn maps each axis onto an axis; an eighth turn does not.
		assertTrue(quarterTurn.isAccepted(IDOF.ALIGNED));
		assertFalse(eighthTurn.isAccepted(IDOF.ALIGNED));

		AABoxGeom box = new AABoxGeom(new Point3d(0, 0, 0), new Point3d(2, 1, 1));
		IGeom turned = box.transform(quarterTurn, 1);
		assertTrue(turned instanceof AABoxGeom);
		AABox bb = turned.getBoundingBox(new AABox());
		// The turn sends (x, y) to (-y, x): x in [0, 2] becomes y in [0, 2], y in [0, 1] becomes x
		// in [-1, 0], and z stays in [0, 1].
		assertTrue(bb.getMin().epsilonEquals(new Point3d(-1, 0, 0), 1e-12), bb.toString());
		assertTrue(bb.getMax().epsilonEquals(new Point3d(0, 2, 1), 1e-12), bb.toString());
		// a turn that is not aligned gives faces instead
		assertFalse(box.transform(eighthTurn, 1) instanceof AABoxGeom);
	}

	@Test
	void flatteningBakesTheNodeTransformsIntoTheGeometry() {
		IGeomNode child = GeomNodeUtil.newNode(TransformUtil.translate(0, 0, 5),
				new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1)));
		IGeomNode root = GeomNodeUtil.newNode(TransformUtil.scale(2, 2, 2), java.util.Arrays.asList(child));
		IGeomNode flat = root.flatten();
		assertTrue(flat.isLeaf());
		assertTrue(flat.getLocalTransform().isIdentity());
		// The child moves the unit box to z in [5, 6], then the root doubles everything, giving
		// [0, 2] by [0, 2] by [10, 12]; a box has 6 faces.
		assertEquals(new AABox(0, 0, 10, 2, 2, 12), flat.getLocalGeom().getBoundingBox(new AABox()));
		assertEquals(6, flat.getNumPrims(IGeom.PRIM_FACE));
	}

	@Test
	void trimmedArcKeepsItsShapeIn2D() {
		// the middle half of a quarter circle of radius 1 about the origin, in the plane z = 2
		double k = 0.5522847498;
		IParametric3D arc = new Spline3D.Cubic(new Point3d(1, 0, 2), new Point3d(1, k, 2),
				new Point3d(k, 1, 2), new Point3d(0, 1, 2));
		TrimmedCurve3D trimmed = new TrimmedCurve3D(arc, 0.25, 0.75);
		Matrix4d toPlane = new Matrix4d();
		toPlane.setIdentity();
		// Shifting by -2 in z puts the plane z = 2 at z = 0, so the 2D points should equal the x
		// and y of the 3D points.
		toPlane.setTranslation(new Vector3d(0, 0, -2));
		Plane3d plane = new Plane3d(0, 0, 1, -2);
		for (IParametric2D flat : new IParametric2D[] {trimmed.transform2D(toPlane),
				trimmed.projectToPlane(plane, toPlane)}) {
			// Trimmed parameter 0.5 maps to 0.5 on the arc, its middle; the cubic only
			// approximates the circle, hence the looser radius check.
			Point3d mid = trimmed.get(0.5);
			assertTrue(flat.get(0.5).epsilonEquals(new Point2d(mid.x, mid.y), 1e-9), flat.get(0.5).toString());
			assertEquals(1, flat.get(0.5).distance(new Point2d(0, 0)), 1e-3);
			Point3d end = trimmed.get(1);
			assertTrue(flat.get(1).epsilonEquals(new Point2d(end.x, end.y), 1e-9), flat.get(1).toString());
		}
	}
}
