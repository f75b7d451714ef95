package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.egress.IEgressObj;
import merlin.geom.IMerlinDispProps;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.util.LinkedIdentityHashMap;

/**
 * Travel directions a door may allow; ALL and NONE have no vector, the four compass values are
 * unit axis vectors in the XY plane.
 */
public enum EgressDoorDir {
	ALL(null, Intl.intl("Open")),
	NONE(null, Intl.intl("Closed")),
	EAST(new Vector2d(1d, 0d), Intl.intl("+X")),
	WEST(new Vector2d(-1d, 0d), Intl.intl("-X")),
	NORTH(new Vector2d(0d, 1d), Intl.intl("+Y")),
	SOUTH(new Vector2d(0d, -1d), Intl.intl("-Y"));

	public final Vector2d vec;
	public final String name;
	
	private EgressDoorDir(Vector2d vec, String name) {
		this.vec = vec;
		this.name = name;
	}
	
	/**
	 * Compass values swap with their opposite; ALL and NONE both map to ALL.
	 */
	public EgressDoorDir flip() {
		switch(this) {
			case EAST: return WEST;
			case WEST: return EAST;
			case NORTH: return SOUTH;
			case SOUTH: return NORTH;
			default: return ALL;
		}
	}
	
	/**
	 * Snaps a direction to the nearest compass value by its normalized components, x tested before
	 * y. A null vector gives ALL; an exact diagonal such as (0.707, 0.707) gives EAST.
	 */
	public static EgressDoorDir toDir(Vector2d vec) {
		if(vec == null) return ALL;

		vec = new Vector2d(vec);
		vec.normalize();
		if(vec.x >= 0.5d) return EAST;
		if(vec.x < -0.5d) return WEST;
		if(vec.y >= 0.5d) return NORTH;
		return SOUTH;
	}

	/**
	 * Returns the door's normal direction, flipped to lie on the same side as this oneway dir
	 */
	public Vector2d adjustForDoor(LineSeg doorSeg) {
		return EgressDoorDir.adjustForDoor(vec, doorSeg);
	}
	
	/**
	 * Returns the door's normal direction, flipped to lie on the same side as the oneway dir
	 * @param onewayDir the oneway direction
	 * @param doorSeg the door segment
	 */
	public static Vector2d adjustForDoor(Vector2d onewayDir, LineSeg doorSeg) {
		// A null direction (ALL or NONE) gives null rather than a normal.
		if(onewayDir == null) return null;
		
		//get the door tangent and cross it with the unit z vector
		Vector3d doorDir = doorSeg.getTangent(0d, ICurve.Orient.POSITIVE, true);
		// Z cross tangent turns the door tangent 90 degrees counter-clockwise: a tangent of
		// (1,0,0) gives a normal of (0,1,0).
		Vector3d crossDir = Util3D.cross(GeomConstants.VEC3D_ZPOS, doorDir);

		//create 2d vector from the cross direction
		Vector2d crossDir2d = new Vector2d(crossDir.x, crossDir.y);
		crossDir2d.normalize();
		
		//flip if necessary
		if(onewayDir.dot(crossDir2d) < 0d)
			crossDir2d.negate();
		
		return crossDir2d;
	}
	
	/**
	 * The orientation picks which side of the door the normal points to, so into and out of give
	 * opposite directions for the same segment.
	 */
	public static EgressDoorDir toDir(LineSeg doorSeg, boolean into) {
		ICurve.Orient orient = (into ? ICurve.Orient.POSITIVE : ICurve.Orient.NEGATIVE);
		Vector3d doorDir = doorSeg.getTangent(0d, orient, true);
		Vector3d travelDir = Util3D.cross(GeomConstants.VEC3D_ZPOS, doorDir);
		Vector2d dir = new Vector2d(travelDir.x, travelDir.y);
		return toDir(dir);
	}
	
	public static IGeom generateDisplayGeom(IEgressObj src, IMerlinDispProps dispProps, Vector2d onewayDir, Point3d[] boundary, IEgressOccupiable adjRoom1, IEgressOccupiable adjRoom2, PropsBuilder props) {

		final int doorOpts = dispProps.getDoorDrawOptions();
		// Bit 1 of the door draw options turns the arrow on; with it clear, or with no oneway
		// direction, nothing is drawn.
		if(onewayDir == null || (doorOpts & 1) == 0)
			return EmptyGeom.INSTANCE;

		final Vector3d onewayDir3d = new Vector3d(onewayDir.x, onewayDir.y, 0d);
		
		final Point3d p1, p2;

		//figure out which side of the door the oneway dir points to
		final boolean dirPositive = Util3D.cross(onewayDir3d, Util3D.vector(boundary[boundary.length-2], boundary[boundary.length-1])).z >= 0d;
		final IEgressOccupiable adjRoom = dirPositive ? adjRoom2 : adjRoom1;

		// A two-point boundary is the door line itself; a longer one has a face on each side, and
		// the arrow is drawn on the face for the chosen side.
		if(boundary.length == 2) {
			p1 = boundary[0];
			p2 = boundary[1];
		} else {
			if(!dirPositive) {
				p1 = boundary[0];
				p2 = boundary[1];
			}
			else {
				p1 = boundary[2];
				p2 = boundary[3];
			}
		}
			
		// The arrow is at most two feet wide and never wider than half the door, so it fits on
		// narrow doors.
		final double arrowSize = Math.min(Util.feetToMeters(2d), 0.5d * p1.distance(p2));

		//project the oneway dir onto the plane of the adjacent area
		Point3d center = Util3D.getMidPoint(p1, p2);
		if(adjRoom != null) {
			Face adjFace = adjRoom.getModel().findFace(center);
			if(adjFace != null) {
				Plane3d alignPlane = adjFace.plane;
				// Tilts the arrow to follow a sloped floor so it lies on the adjacent room's
				// surface instead of cutting into it.
				projectAlongZ(onewayDir3d, alignPlane, onewayDir3d, true);
			}
		}
		
		Vector3d dir = Util3D.vectorN(p1, p2);
		dir.scale(arrowSize * 0.5d);
		Point3d t1 = Util3D.add(center, dir);
		Point3d t2 = Util3D.add(center, Util3D.scale(onewayDir3d, arrowSize * 0.5d));
		Point3d t3 = Util3D.sub(center, dir);
		Triangle t = new Triangle(t1, t2, t3);
		// The small z lift keeps the arrow from z-fighting with the floor surface beneath it.
		t = t.transform(TransformUtil.translate(0d, 0d, 0.003d).getInfo(), 0);
		// Face and edge properties are added in the same order as the geometry in the group that
		// follows.
		props.add(new IPrimProps.Face(Color.BLACK, null, 0));
		
		PolyLine outline = new PolyLine(new Point3d[] { t.p1, t.p2, t.p3, t.p1 });
		props.add(new IPrimProps.Edge(Color.BLACK, 2d, IPrimProps.DEF_STIPPLE, 0));
		
		return GeomUtil.group(new IGeom[] { t, outline });
	}

	/**
	 * Projects the given direction along z onto the plane.  If the plane is vertical, returns the +z direction.
	 * @param result output vector
	 * @param plane input plane
	 * @param dir input relative vector
	 * @param reLengthen makes output vector length equal to input vector if true, otherwise the z component is only replaced
	 */
	private static Vector3d projectAlongZ(Vector3d result, Plane3d plane, Vector3d dir, boolean reLengthen) {
		//a zero dir or one already lying in the plane is returned unchanged
		if((dir.x != 0d || dir.y != 0d) &&
				plane.x * dir.x + plane.y * dir.y + plane.z * dir.z != 0d) {

			// A vertical plane cannot be reached by moving along z, so straight up is returned
			// instead.
			if(plane.z == 0d) {
				result.set(0d, 0d, 1d);
				return result;
			}
			
			// Solves the plane equation for the z of the direction, so that a*x + b*y + c*z = 0.
			double dirz = (-plane.x * dir.x - plane.y * dir.y) / plane.z;
			if(reLengthen) {
				double len = dir.length();
				result.set(dir.x, dir.y, dirz);
				result.normalize();
				result.scale(len);
			}
			else {
				result.set(dir.x, dir.y, dirz);
			}
			
			return result;
		}
		
		result.set(dir.x, dir.y, dir.z);
		return result;
	}
	
	public static Map<EgressDoorDir,String> getMap(Predicate<EgressDoorDir> filter) {
		// The identity map keeps the entries in declaration order.
		Map<EgressDoorDir,String> map = new LinkedIdentityHashMap<>();
		for(EgressDoorDir state : EgressDoorDir.values())
			if(filter.test(state)) map.put(state, state.name);
		return map;
	}
}
