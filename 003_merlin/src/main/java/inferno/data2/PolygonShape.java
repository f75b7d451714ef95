/*
 * A vehicle footprint held as a convex polygon of world-space vertices, plus a heading, inner or
 * outer dimensions and a height taken from its VehicleBody. Constructors and update refresh the
 * cached enclosing radius through markPointsDirty and clear the visibility-point cache. Moves,
 * rotations and extensions return new shapes built from transformed copies of the vertices. The
 * collision tests grow the polygon radially, then check it against boundary mesh edges found in
 * its bounding box and against nearby occupants. Static helpers place a body's local points at a
 * position, rotated from +X to a heading.
 */
package inferno.data2;

import common.geom.Trig;

import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.VehicleBody;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.ITest;
import melvotra.util.Filters;
import melvotra.util.Predicates;

public class PolygonShape implements IAgentBodyShape {
	private static final long serialVersionUID = 1L;
	private static final double MIN_TURNAROUND_TIME = 3.0;

	public final VehicleBody vehicleBody;
	public final int occId;

	private Point3d center;
	/**
	 * World-space vertices. 2D tests use the z of points[0] as the plane height.
	 */
	private Point3d[] points;
	/**
	 * Lazily built by getVisibilityPoints and reset to null whenever the vertices change.
	 */
	private List<TriPoint> visPoints;
	private Vector3d dir;
	private double width;
	private double length;
	private double distToFront;
	/**
	 * Cached distance from center to the vertex at vehicleBody.maxDistPoint. It is recomputed only
	 * by markPointsDirty.
	 */
	private double enclosingRadius;

	/**
	 * Places the body's inner points at center, rotated toward dir, and uses the inner length,
	 * width and front distance.
	 */
	public PolygonShape(Point3d center, Vector3d dir, int occId, VehicleBody vehicleData) {
		this(center, getUpdatedPoints(center, dir, vehicleData.innerPoints), dir, occId, vehicleData, vehicleData.length,
				vehicleData.width, vehicleData.distToFrontInner);
	}

	/**
	 * The points must already be in world space. outerPoints only selects which set of body
	 * dimensions goes with them.
	 */
	public PolygonShape(Point3d center, Point3d[] points, Vector3d dir, int occId, VehicleBody vehicleData,
			boolean outerPoints) {
		this(center, points, dir, occId, vehicleData, outerPoints ? vehicleData.outerLength : vehicleData.length,
				outerPoints ? vehicleData.outerWidth : vehicleData.width,
				outerPoints ? vehicleData.distToFrontOuter : vehicleData.distToFrontInner);
	}

	/**
	 * Copies center but keeps the points array and dir by reference. The points array must have an
	 * index vehicleBody.maxDistPoint for markPointsDirty.
	 */
	public PolygonShape(Point3d center, Point3d[] points, Vector3d dir, int occId, VehicleBody vehicleData,
			double newLength, double newWidth, double distToFront) {
		this.dir = dir;
		this.occId = occId;
		this.vehicleBody = vehicleData;
		this.center = new Point3d(center);
		this.points = points;
		this.length = newLength;
		this.width = newWidth;
		this.distToFront = distToFront;
		markPointsDirty();
	}

	public static double calcWidth(Point3d pivot, Vector3d orient, Point3d[] points) {
		// (-y, x) is orient turned +90 degrees in XY, so width is measured across the heading.
		// Example: orient (1,0) measures the spread in y.
		return calcLength(pivot, new Vector3d(-orient.y, +orient.x, 0), points);
	}

	/**
	 * Extent of the points along orient in the XY plane, measured relative to points[0]. Example:
	 * points at x = 0, 3, -1 along dir give |3 - (-1)| = 4. With one point it returns 0.
	 */
	public static double calcLength(Point3d pivot, Vector3d orient, Point3d[] points) {
		Vector3d dir = new Vector3d(orient.x, orient.y, 0);
		Util3D.safeNormalize(dir, 1e-6);
		double minDist = Double.POSITIVE_INFINITY, maxDist = Double.NEGATIVE_INFINITY;
		Vector3d pdir = new Vector3d();
		for (int m = 0; m < points.length; m++) {
			Point3d p = points[m];
			pdir.sub(p, points[0]);
			double dist = pdir.dot(dir);
			if (dist > maxDist) maxDist = dist;
			if (dist < minDist) minDist = dist;
		}
		return Math.abs(maxDist - minDist);
	}

	// IAgentBodyShape interface
	@Override
	public String getName() {
		return vehicleBody.name;
	}

	@Override
	public double getProjectedArea() {
		return vehicleBody.area;
	}

	@Override
	public double getDistToFront() {
		return distToFront;
	}

	@Override
	public Point3d getCenter() {
		return this.center;
	}

	public Point3d[] getPoints() {
		return this.points;
	}

	/**
	 * Unlike the constructor, this stores center by reference and leaves distToFront unchanged.
	 */
	public void update(Point3d center, Point3d[] points, Vector3d dir, boolean useOuterPoints) {
		this.center = center;
		this.points = points;
		this.dir = dir;
		this.length = useOuterPoints ? vehicleBody.outerLength : vehicleBody.length;
		this.width = useOuterPoints ? vehicleBody.outerWidth : vehicleBody.width;
		markPointsDirty();
	}

	@Override
	public AABox getAABox3D() {
		return new AABox(get3DPoints());
	}

	private Point3d[] get3DPoints() {
		// The base vertices plus a copy of each lifted by the body height form a prism, so the 3D
		// box spans the full height.
		ArrayList<Point3d> points3d = new ArrayList<Point3d>();
		for (Point3d p : points) {
			points3d.add(p);
		}
		for (Point3d p : points) {
			points3d.add(new Point3d(p.x, p.y, p.z + vehicleBody.height));
		}
		return points3d.toArray(new Point3d[points3d.size()]);
	}

	@Override
	public Point3d[] getAABox2DVerts() {
		double minx = Double.MAX_VALUE, miny = Double.MAX_VALUE;
		double maxx = -Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
		double z = points[0].z;
		for (Point3d p : points) {
			if (p.x < minx) minx = p.x;
			if (p.x > maxx) maxx = p.x;
			if (p.y < miny) miny = p.y;
			if (p.y > maxy) maxy = p.y;
		}
		Point3d box[] = new Point3d[] {
				new Point3d(minx, miny, z),
				new Point3d(maxx, miny, z),
				new Point3d(maxx, maxy, z),
				new Point3d(minx, maxy, z)
		};
		return box;
	}

	public AABox getBigAABox() {
		// The square bounds the circle of radius enclosingRadius around center, flat at center.z.
		double enclRad = getEnclosingRadius();
		double minx = center.x - enclRad;
		double miny = center.y - enclRad;
		double maxx = center.x + enclRad;
		double maxy = center.y + enclRad;
		return new AABox(minx, miny, center.z, maxx, maxy, center.z);
	}

	private ITest<AABox> getExtendedAABox(double extend) {
		return getExtendedShape(extend).getAABox3D();
	}

	@Override
	public boolean contains2d(Point3d p) {
		if (points.length == 0) return false;
		// Lifts or drops p to the polygon's plane in a new point, so the caller's point is not
		// changed.
		if (p.z != points[0].z) p = new Point3d(p.x, p.y, points[0].z);
		return Inter3D.classifyConvexPolyPoint(1e-6, p, points).positive;
	}

	@Override
	public double getEnclosingRadius() {
		return enclosingRadius;
	}

	@Override
	public double getGeomRadius() {
		return vehicleBody.radiusUnattached;
	}

	@Override
	public double getOccRadius() {
		return vehicleBody.radiusUnattached;
	}

	private void markPointsDirty() {
		// This must run after any change to center or points, or the radius and the visibility
		// cache go stale.
		enclosingRadius = center.distance(points[vehicleBody.maxDistPoint]);
		visPoints = null;
	}

	@Override
	public double getLength() {
		return length;
	}

	@Override
	public double getWidth() {
		return width;
	}

	@Override
	public IAgentBodyShape adjust(double sizeFactor) {
		// A size factor of 0 collapses the shape to a cylinder with the body's radius. Any other
		// factor returns this unchanged.
		if (sizeFactor == 0.0) {
			return new CylinderShape(center, 0, getGeomRadius(), vehicleBody.height, dir, occId);
		} else
			return this;
	}

	@Override
	public IAgentBodyShape adjust(Point3d pos, double sizeFactor) {
		if (sizeFactor == 0.0) {
			return new CylinderShape(pos, 0, getGeomRadius(), vehicleBody.height, dir, occId);
		} else {
			// At the same position the new shape shares the vertex array and the visibility cache.
			// Otherwise the vertices are shifted by center-to-pos and the cache is rebuilt on
			// demand.
			if (center.equals(pos)) {
				PolygonShape shape = new PolygonShape(pos, points, dir, occId, vehicleBody, length, width, distToFront);
				shape.visPoints = visPoints;
				return shape;
			} else {
				Vector3d move = Util3D.vector(center, pos);
				Point3d[] newPoints = new Point3d[points.length];
				for (int m = 0; m < points.length; m++) {
					newPoints[m] = Util3D.add(points[m], move);
				}
				return new PolygonShape(pos, newPoints, dir, occId, vehicleBody, length, width, distToFront);
			}
		}
	}

	@Override
	public double getNearDist2d(Point3d p) {
		// Inside gives 0. Otherwise the result is the smallest XY distance to any edge.
		if (contains2d(p)) { return 0; }
		double nearDistSq = Double.MAX_VALUE;
		// Starting prev at the last vertex makes the first pair the closing edge from last to
		// first.
		Point3d prev = points[points.length - 1];
		for (Point3d curr : points) {
			double distsq = Inter2D.distSqToNearestPtOnLineSeg(prev.x, prev.y, curr.x, curr.y, p.x, p.y);
			if (distsq < nearDistSq) {
				nearDistSq = distsq;
			}
			prev = curr;
		}
		return Math.sqrt(nearDistSq);
	}

	public PolygonShape translateToAndRotate(Point3d newPos, double angle) {
		Point3d newCenter = new Point3d(newPos);
		// The vertices are shifted by the same delta as the center and then rotated about the new
		// center in XY. The direction is only rotated, about the origin, because it is a vector.
		double dx = newPos.x - center.x;
		double dy = newPos.y - center.y;
		double dz = newPos.z - center.z;
		Point3d[] newPoints = new Point3d[points.length];
		for (int i = 0; i < points.length; ++i) {
			Point3d p = new Point3d(points[i].x + dx, points[i].y + dy, points[i].z + dz);
			Inter.rotateTuple2D(p, angle, newCenter);
			newPoints[i] = p;
		}
		Point3d dirP = new Point3d(dir);
		Inter.rotateTuple2D(dirP, angle, new Point3d(0, 0, 0));
		PolygonShape ret = new PolygonShape(newCenter, newPoints, new Vector3d(dirP), occId, vehicleBody, length,
				width, distToFront);
		return ret;
	}

	public PolygonShape transform(Point3d newPos, Vector3d dir, boolean useOuterPoints) {
		// Rebuilds the vertices from the body's static points rather than moving the current ones.
		return new PolygonShape(newPos, getUpdatedPoints(newPos, dir, useOuterPoints), dir, occId, vehicleBody,
				useOuterPoints);
	}

	public Point3d[] getUpdatedPoints(Point3d position, Vector3d direction, boolean useOuterPoints) {
		Point3d[] staticPoints = useOuterPoints ?
				vehicleBody.getStaticOuterPoints() : vehicleBody.getStaticInnerPoints();
		return getUpdatedPoints(position, direction, staticPoints);
	}

	@Override
	public PolygonShape orientTo(Vector3d dir) {
		// Only an exact component match returns the same instance.
		if (dir.equals(this.dir)) { return this; }
		double angle = Util2D.sAngle(this.dir.x, this.dir.y, dir.x, dir.y);
		// Moves the center to the origin, rotates about Z by the signed angle from the old heading
		// to the new one, then moves back. The matrix product applies the right-most translation
		// first.
		Matrix4d xform = Util.translateMat(center.x, center.y, center.z);
		xform.mul(Util.rotMat(0, 0, 1, angle));
		xform.mul(Util.translateMat(-center.x, -center.y, -center.z));
		Point3d newPoints[] = new Point3d[points.length];
		for (int m = 0; m < points.length; m++) {
			newPoints[m] = Util3D.xform(xform, points[m], true);
		}
		return new PolygonShape(center, newPoints, dir, occId, vehicleBody, length, width, distToFront);
	}

	@Override
	public Vector3d getDir() {
		return dir;
	}

	@Override
	public double getMinTurnaroundTime() {
		return MIN_TURNAROUND_TIME;
	}

	@Override
	public boolean canRotate360(KB kb) {
		// This is not accurate. It is a OBB/bounding box check, rather than a proper
		// convex/concave polygon
		// intersection check.
		Collection<WingedEdge> testEdges = kb.getMesh().findEdges(getBigAABox(), new Predicate<WingedEdge>() {

			@Override
			public boolean test(WingedEdge t) {
				return t.isBoundary();
			}
		});
		for (WingedEdge e : testEdges) {
			if (Inter.nearDistToLineSeg(center, e.p1(), e.p2()) < getEnclosingRadius()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean canTravel360() {
		// todo: needs to be implemented at some point
		return false;
	}

	public PolygonShape getExtendedShape(double extend) {
		Point3d[] extendedPoints = new Point3d[points.length];
		for (int i = 0; i < points.length; ++i) {
			// Each vertex is pushed outward along its ray from center. Example: a vertex 2 from
			// center with extend 0.5 ends up 2.5 away.
			Vector3d v = Util3D.vector(center, points[i]);
			double length = v.length() + extend;
			v.normalize();
			v.scale(length);
			Point3d p = new Point3d(center);
			p.add(v);
			extendedPoints[i] = p;
		}
		return new PolygonShape(center, extendedPoints, dir, occId, vehicleBody,
				calcLength(center, dir, extendedPoints), calcWidth(center, dir, extendedPoints), distToFront + extend);
	}

	public boolean testCollisionAll(
			KB kb,
			double extend,
			Predicate<OccAgent> raisedPriorityFilter,
			OccAgent agent) {
		// Walls are tested first. On a wall hit the occupant search is skipped.
		return testCollisionWalls(kb, extend)
				|| testCollisionOccs(kb, extend, raisedPriorityFilter, agent);
	}

	public boolean testCollisionWalls(KB kb, double extend) {
		// An extend of 0 reuses this shape instead of building a copy.
		PolygonShape extendedShape = extend == 0.0 ? this : getExtendedShape(extend);
		Collection<WingedEdge> testEdges =
				kb.getMesh().findEdges(extendedShape.getAABox3D(), new Predicate<WingedEdge>() {
					@Override
					public boolean test(WingedEdge t) {
						return t.isBoundary();
					}
				});
		if (!testEdges.isEmpty()) {
			for (WingedEdge e : testEdges) {
				if (Inter.isectLineSegPoly(e.p1(), e.p2(), extendedShape.points)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean testCollisionOccs(KB kb, double extend, Predicate<OccAgent> collisionFilter, OccAgent agent) {
		List<OccAgent> nearOccs = new ArrayList<>();
		// The search cylinder's radius is the shape's length.
		double r = getLength();
		// The filter is negated, so occupants that collisionFilter accepts are left out of the
		// candidates.
		Predicate<OccAgent> toExclude = collisionFilter.negate();
		nearOccs = kb.findOccs(OccLocator.testCyl(agent, r),
				Predicates.and(Filters.reject(agent), toExclude), false);
		for (OccAgent oa : nearOccs) {
			IAgentBodyShape shape = oa.getOcc().bodyShape;
			// Shapes that carry this shape's own occupant id are skipped.
			if (shape.getOccId() == occId) { continue; }
			Vector3d vel = GeomConstants.VEC3D_ZERO;
			// todo: Speed could be improved
			double isect = Inter.getOccCollision(this, vel, shape, vel, 0.0);
			// Both velocities are zero and the time is 0, so this acts as a static overlap test:
			// any finite result counts as a collision.
			if (isect != Double.POSITIVE_INFINITY) { return true; }
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		// Compares vertex counts and coordinates only. hashCode is not overridden to match.
		if (!(o instanceof PolygonShape)) { return false; }
		PolygonShape other = (PolygonShape) o;
		if (points.length != other.points.length) { return false; }
		for (int i = 0; i < points.length; ++i) {
			if (!points[i].equals(other.points[i])) { return false; }
		}
		return true;
	}

	@Override
	public int getOccId() {
		return occId;
	}

	/**
	 * A velocity within tolerance of forward or backward is returned as is. Otherwise it is
	 * replaced by dir or its reverse turned tolerance radians toward vel's side, keeping vel's
	 * length. Example: tolerance 0.1 and angle 0.5 give dir rotated by +0.1.
	 */
	public Vector3d snapVelToOrient(Vector3d vel, double tolerance) {
		double angle = Trig.angle(dir, vel);
		Vector3d back = new Vector3d(dir);
		back.negate();
		double angleBack = Trig.angle(back, vel);
		Vector3d snap = new Vector3d();
		Vector3d orig = new Vector3d(0, 0, 0);
		if (((Math.abs(angle) <= tolerance) || (Math.abs(angleBack) <= tolerance))) {
			return vel;
		} else {
			if (angle > tolerance && (angle <= Math.PI / 2)) {
				snap = new Vector3d(dir);
				Inter.rotateTuple2D(snap, tolerance, orig);
			} else if (angle > tolerance && (angle > Math.PI / 2)) {
				snap = new Vector3d(back);
				Inter.rotateTuple2D(snap, -tolerance, orig);
			} else if (angle < -tolerance && (angle >= -Math.PI / 2)) {
				snap = new Vector3d(dir);
				Inter.rotateTuple2D(snap, -tolerance, orig);
			} else if (angle < -tolerance && (angle < -Math.PI / 2)) {
				snap = new Vector3d(back);
				Inter.rotateTuple2D(snap, tolerance, orig);
			}
			snap.normalize();
			snap.scale(vel.length());
			return snap;
		}
	}

	public Vector3d snapVelToOrient(Vector3d vel) {
		// Returns dir scaled to vel's length, reversed when vel points more than 90 degrees away.
		// Example: an angle of 2.0 gives the backward heading.
		double angle = Inter.angleAbs(dir, vel);
		double length = vel.length();
		Vector3d ret = new Vector3d(dir);
		ret.normalize();
		ret.scale(length);
		if (angle > Math.PI / 2) {
			ret.negate();
		}
		return ret;

	}

	@Override
	public synchronized List<TriPoint> getVisibilityPoints(KB kb, OccAgent agent) {
		if (visPoints == null) {
			visPoints = calcVisPoints(kb, agent, points);
		}
		return visPoints;
	}

	private static List<TriPoint> calcVisPoints(KB kb, OccAgent agent, Point3d[] points) {
		List<TriPoint> result = new ArrayList<>(points.length + 1);
		// The agent's location comes first. After it come only the vertices that lie on a mesh
		// triangle.
		result.add(agent.getLoc());
		for (Point3d p : points) {
			Tri t = kb.getMesh().getTri(p);
			if (t != null) { result.add(new TriPoint(t, p)); }
		}
		return result;
	}

	@Override
	public double getHeight() {
		return vehicleBody.height;
	}

	@Override
	public IAgentBodyShape moveInDirBy(double distOffset) {
		return moveInDirBy(dir, distOffset);
	}

	@Override
	public PolygonShape move(Vector3d vec) {
		// A zero vector returns this. Otherwise the shape is translated with a zero rotation.
		if (vec.lengthSquared() == 0) { return this; }
		Point3d newCenter = Util3D.add(center, vec);
		return translateToAndRotate(newCenter, 0);
	}

	public VehicleBody getVehicleBody() {
		return vehicleBody;
	}

	/**
	 * Counter-clockwise rotation in XY about pivot, with z untouched. Example: (1,0) about the
	 * origin by pi/2 becomes (0,1).
	 */
	public static void rotatePoint(Point3d p, Point3d pivot, double angle) {
		double newX = pivot.x + (p.x - pivot.x) * Math.cos(angle) - (p.y - pivot.y) * Math.sin(angle);
		double newY = pivot.y + (p.x - pivot.x) * Math.sin(angle) + (p.y - pivot.y) * Math.cos(angle);
		p.x = newX;
		p.y = newY;
	}

	public static Point3d[] getUpdatedPoints(Point3d position, Vector3d direction, Point3d[] staticPoints) {
		// Each static point is offset by position and then rotated about position by the angle
		// from +X to direction. Example: direction (0,1) turns local (1,0) into position plus
		// (0,1).
		Point3d pivot = new Point3d(0, 0, 0);
		Point3d[] points = new Point3d[staticPoints.length];
		pivot.add(position);
		for (int i = 0; i < points.length; i++) {
			Point3d p = staticPoints[i];
			Point3d pNew = new Point3d(p);
			pNew.add(position);
			// The reference vector is the +X axis in the XY plane.
			Vector3d ref = new Vector3d(1, 0, 0);
			double angle = Trig.angle(ref, direction);
			rotatePoint(pNew, pivot, angle);
			points[i] = pNew;
		}
		return points;
	}

	@Override
	public boolean getPrefersLateralAvoidance() {
		return vehicleBody.allowLateral;
	}

	@Override
	public String toString() {
		return String.format("PolygonShape: sides=%d, radius=%g, height=%g",
				points.length, getOccRadius(), getHeight());
	}

	@Override
	public OccProfileSim.PolyShapeGen toShapeGen() {
		return new OccProfileSim.PolyShapeGen(vehicleBody);
	}

	@Override
	public Object getStaticHash() {
		return new StaticHash(this);
	}

	/**
	 * A key that compares shapes by their VehicleBody alone, so shapes of the same body match
	 * whatever their position or heading.
	 */
	public static class StaticHash {
		public final PolygonShape shape;

		public StaticHash(PolygonShape shape) {
			this.shape = shape;
		}

		@Override
		public int hashCode() {
			return 0xAAF83D ^ shape.vehicleBody.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof StaticHash)) {
				return false;
			} else {
				StaticHash hash = (StaticHash) obj;
				return shape.vehicleBody.equals(hash.shape.vehicleBody);
			}
		}
	}
}
