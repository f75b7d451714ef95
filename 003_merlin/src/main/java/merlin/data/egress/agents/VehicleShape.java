package merlin.data.egress.agents;

import inferno.geom.Inter;
import inferno.sim.VehicleBody;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IRestorable;

import org.jscience.physics.units.SI;

import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.NGon;
import melvotra.geometry.objs.PolyUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

/**
 * A {@link VehicleShape} stores a {@link PropertySet} of information that defines the shape of
 * either a wheelchair or a bed. These are used in the addition of vehicles to the model during runtime.</br>
 * 
 * The user should be aware that this class assumes that its properties are already in the model's unit system.
 */
@SuppressWarnings("serial")
public class VehicleShape extends AMerlinObj implements Serializable, ICompElement, IRestorable {

	private static final long serialVersionUID = -425533861258326633L;

	// temporary variable that stores a polygon of the default shape of a wheel chair (height in z direction not
	// considered)
	private static Point3d[] pointsWheelchair; // without pivot point
	// polygon storing the wheelchair shape, can be fed into the property
	private static IPolygon polygonWheelchair;
	// array of agent position vectors relative to the vehicle pivot
	// basically, this array holds information about where the agent will be attached to the vehicle when starting
	// a vehicle task. The vehicle pivot is assumed to be (0,0,0)
	private static Point3d[] attachedAgentsPositionsWheelchair;
	// temporary variable that stores a polygon of the default shape of a bed (height in z direction not considered)
	private static Point3d[] pointsBed; // without pivot point
	// polygon storing the bed shape, can be fed into the property
	private static IPolygon polygonBed;
	// array of agent position vectors relative to the vehicle pivot
	// basically, this array holds information about where the agent will be attached to the vehicle when starting
	// a vehicle task. The vehicle pivot is assumed to be (0,0,0)
	private static Point3d[] attachedAgentsPositionsBed;

	static {
		// create default Wheelchair
		// pivot is in the middle
		double widthWC = 0.76; // width
		// The wheelchair polygon uses this length, so the footrest lies outside the body rectangle
		// and only the attached agent reaches into it.
		double lengthWC = 1.32; // length without footrest
		double fullLengthWC = 1.72; // length with footrest
		// Corners are generated around the origin, so the pivot starts at the rectangle's center.
		pointsWheelchair = generateRectangle(lengthWC, widthWC); // pointsWheelchair stores corners of the rectangle
		polygonWheelchair = new NGon(pointsWheelchair);

		// add the attached agent position at the middle of the footrest
		Point3d p1 = new Point3d(-(fullLengthWC / 2 - 0.15), 0., 0.);
		attachedAgentsPositionsWheelchair = new Point3d[] { p1 };

		// create default Bed
		// pivot is in the middle
		double widthB = 1.0; // width
		double lengthB = 2.15; // length
		// Only the agent positions use the full length; the body polygon stays 2.15 long.
		double fullLengthB = lengthB + 0.6; // full length with footrest
		// generate array with corners of the rectangle. assume that the points were generated in 2D (with 0 z
		// position)
		pointsBed = generateRectangle(lengthB, widthB);
		polygonBed = new NGon(pointsBed);
		// add the 2 attached agents at the center of the footrest and the headrest respectively
		Point3d p2 = new Point3d(-(fullLengthB / 2 - 0.15), 0., 0.);
		// With a full length of 2.75 the two agents sit at x = -1.225 and x = +1.225, each 0.15
		// past the body edges at +/-1.075.
		Point3d p3 = new Point3d(fullLengthB / 2 - 0.15, 0., 0.);
		attachedAgentsPositionsBed = new Point3d[] { p2, p3 };
	}

	// public shape, (null) point that can be checked by the client
	public static final VehicleShape NONE = null;
	/**
	 * Defaults listed here come back when a property has not been set on the instance.
	 */
	public static final IPropertySet.Prop<String> PROP_NAME = new IPropertySet.Prop<>("VehicleShape.NAME", "");
	public static final IPropertySet.Prop<String> PROP_DESC = new IPropertySet.Prop<>("VehicleShape.DESC", "");
	public static final IPropertySet.Prop<UnitDouble> PROP_HEIGHT = new IPropertySet.Prop<>("VehicleShape.HEIGHT",
			new UnitDouble(1.0, SI.METER));
	public static final IPropertySet.Prop<AnimType> PROP_ANIM_TYPE = new IPropertySet.Prop<>("VehicleShape.ANIM_TYPE",
			AnimType.NORMAL);
	// the distance by which the occavatar has to be shifted in relation to the piis
	// note: it is assumed that the upperCenter of the occavatar is aligned with the piis plus the avatar is rotated
	// like the vehicle
	public static final IPropertySet.Prop<UnitPoint3D> PROP_OCCAVATAR_OFFSET = new IPropertySet.Prop<>(
			"VehicleShape.OCCAVATAR_OFFSET", new UnitPoint3D(0.,0.,0.,SI.METER));
	// IAvatar abstraction for the vehicle shape
	public static final IPropertySet.Prop<IAvatar> PROP_MODEL = new IPropertySet.Prop<>("VehicleShape.MODEL", null);
	// default properties for the wheelchair
	public static IPropertySet.Prop<IPolygon> PROP_POINTS_DEFAULT_WHEELCHAIR = new IPropertySet.Prop<>(
			"VehicleShape.POINTS_DEFAULT_WHEELCHAIR", polygonWheelchair);
	/**
	 * These static holders share one polygon and one array, so edits to those objects show up in
	 * every shape that uses the defaults.
	 */
	public static IPropertySet.Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR = new IPropertySet.Prop<>(
			"VehicleShape.ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR",
			attachedAgentsPositionsWheelchair);
	// default for the bed
	public static IPropertySet.Prop<IPolygon> PROP_POINTS_DEFAULT_BED_TWO_NURSES = new IPropertySet.Prop<>(
			"VehicleShape.POINTS_DEFAULT_BED_TWO_NURSES", polygonBed);
	/**
	 * This key string is the same one the wheelchair positions property uses.
	 */
	public static IPropertySet.Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES = new IPropertySet.Prop<>(
			"VehicleShape.ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR",
			attachedAgentsPositionsBed);

	// property for storing the real, modifiable points of the wheel chair
	public static IPropertySet.Prop<IPolygon> PROP_POINTS = new IPropertySet.Prop<>("VehicleShape.POINTS",
			polygonWheelchair);
	// property for the attached agent position vectors of the wheel chair
	public static IPropertySet.Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS = new IPropertySet.Prop<>(
			"VehicleShape.ATTACHED_AGENTS_POSITIONS", attachedAgentsPositionsWheelchair);
	// the point that is fit onto the current location of an agent when starting a task with the vehicle
	// This implies that this point not necessarily has to be the center of the footwell or the midpoint of a bed
	// the point has to be relative to the local coordinate system (pivot is (0,0,0))
	public static IPropertySet.Prop<Point3d> PROP_PIVOT = new IPropertySet.Prop<>("VehicleShape.PIVOT",
			new Point3d(0.0, 0.0, 0.0));
	// should vehicle shape move sidewards for nurses to follow?
	public static IPropertySet.Prop<Boolean> PROP_ALLOW_LATERAL = new IPropertySet.Prop<>("VehicleShape.ALLOW_LATERAL",
			false);

	/**
	 * Only these properties are reported by getPropTypes; description, animation type, model and
	 * occavatar offset are left out.
	 */
	public static final Set<Object> PROP_TYPES;
	static {
		// A LinkedHashSet keeps the properties in the order they are added here.
		PROP_TYPES = new LinkedHashSet<>();
		PROP_TYPES.add(PROP_NAME);
		PROP_TYPES.add(PROP_HEIGHT);
		PROP_TYPES.add(PROP_POINTS);
		PROP_TYPES.add(PROP_ATTACHED_AGENTS_POSITIONS);
		PROP_TYPES.add(PROP_PIVOT);
		PROP_TYPES.add(PROP_ALLOW_LATERAL);
	}

	/** wheel chair or bed */
	public enum AnimType {
		NORMAL, // normal animation
		WHEELCHAIR, // upper body sitting positions etc.
		BED
	}

	/**
	 * All per-instance state lives here, so cloning and restoring only need to handle this set.
	 */
	private PropertySet d_props = new PropertySet();

	// ----------------------------------
	// Class Constructor
	// ----------------------------------
	
	/**
	 * Default constructor for a {@link VehicleShape}.
	 */
	public VehicleShape() {
	}

	/**
	 * Static defaults are rebuilt by the class initializer and are not part of the serialized
	 * state.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

	// ----------------------------------
	// Getter and Setter
	// ----------------------------------

	@Override
	public String getName() {
		return getProperty(PROP_NAME);
	}

	@Override
	public void setName(String name) {
		setProperty(PROP_NAME, name);
	}

	// ----------------------------------
	// Additional Methods
	// ----------------------------------

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		// Keys that are not Prop are ignored without an error.
		if (property instanceof IPropertySet.Prop<?>)
			setProperty((IPropertySet.Prop<T>) property, value);
	}

	public <T> void setProperty(IPropertySet.Prop<T> prop, T value) {
		d_props.set(prop, value);
		// Listeners are notified after every set, even when the value has not changed.
		changedEvt(prop);
	}

	@Override
	public Object getProperty(Object property) {
		if (property instanceof IPropertySet.Prop<?>)
			return getProperty((IPropertySet.Prop<?>) property);
		// Keys that are not Prop return NOT_SUPPORTED rather than null.
		return NOT_SUPPORTED;
	}

	public <T> T getProperty(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}

	@Override
	public VehicleShape clone() {
		try {
			// The property set is cloned so the copy and the original can be edited separately.
			VehicleShape clone = (VehicleShape) super.clone();
			clone.d_props = d_props.clone();
			return clone;

		} catch (Throwable e) {
			// Checked exceptions from clone are rethrown unchecked, so callers need no throws
			// clause.
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates unchanged.
		throw (T) thrown;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof VehicleShape))
			return;

		VehicleShape vs = (VehicleShape) obj;
		// The property set is shared with the source, not copied; getRestoreObj passes in a clone,
		// which keeps that source private.
		d_props = vs.d_props;
		// A single change event covers every replaced property.
		changedEvt();
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	/**
	 * Describe whether the geometry in the shape property is a polygon or a cylinder.
	 */
	public enum ShapeType {
		POLYGON, CYLINDER
	}

	/**
	 * Returns the points of this shape, moved according to the location of the vehicle and rotated according to the
	 * orientation of the vehicle.
	 * 
	 * @param loc the location of the vehicle
	 * @param angle the orientation of the vehicle in radians
	 * @return the shape of this vehicle, moved/rotated to the loc/angle
	 */
	public Point3d[] getBodyPoints(Point3d loc, double angle) {
		// Loop 0 of the stored polygon is taken as the outline.
		Point3d[] bodyShapePoints = PolyUtil.getLoop(getProperty(PROP_POINTS), 0, false);
		// rotate/move the shape points according to loc and angle
		return getPoints(loc, angle, bodyShapePoints);
	}

	/**
	 * Returns the points of this shape, rotated according to the orientation of the vehicle.
	 * 
	 * @param angle the orientation of the vehicle in radians
	 * @return the shape of this vehicle, rotated to angle.
	 */
	public Point3d[] getBodyPoints(double angle) {
		// get the normal body shape of this vehicle
		Point3d[] bodyShapePoints = getBodyPoints();
		// rotate the shape points around the pivot
		return getPoints(angle, bodyShapePoints);
	}

	/**
	 * Returns the 'normal' body shape of this vehicle
	 * 
	 * @return the points of this vehicle starting from position (0,0,0) at angle 0.0
	 */
	public Point3d[] getBodyPoints() {
		// extract points from IPolygon
		return PolyUtil.getLoop(getProperty(PROP_POINTS), 0, false);
	}

	/**
	 * @param loc the pivot of the vehicle
	 * @param angle the orientation angle of the vehicle
	 * @return the positions of the attached agents according to the vehicle pivot at position loc.
	 */
	public Point3d[] getAttachedPositions(Point3d loc, double angle) {
		// Positions are relative to the origin pivot; PROP_PIVOT is not applied here.
		Point3d[] attachedPositions = getProperty(PROP_ATTACHED_AGENTS_POSITIONS);
		return getPoints(loc, angle, attachedPositions);
	}

	/**
	 * @param angle the orientation angle of the vehicle
	 * @return the attached agent positions of this vehicle relative to the pivot point in the global coordinate system
	 */
	public Point3d[] getAttachedPositions(double angle) {
		Point3d[] attachedPositions = getProperty(PROP_ATTACHED_AGENTS_POSITIONS);
		return getPoints(angle, attachedPositions);
	}

	// ----------------------------------
	// Static Help Methods
	// ----------------------------------

	/**
	 * Returns the points given in 'points', rotated angle around the point (0,0,0) and translated by loc's position vector.
	 * 
	 * @param loc the destination of points p after rotation by angle
	 * @param angle the rotation angle
	 * @param points the points to be rotated/translated
	 * @return the array of points rotated angle around the pivot at position loc.
	 */
	private static Point3d[] getPoints(Point3d loc, double angle, Point3d[] points) {
		// Rotation comes first and then the translation, so the shape turns around its own origin
		// before it is placed at loc.
		Point3d[] pointsOnFace = getPoints(angle, points);
		// translate the vehicle to loc
		for (int i = 0; i < pointsOnFace.length; i++)
			pointsOnFace[i].add(loc);

		return pointsOnFace;
	}

	/**
	 * @param angleRad the rotation angle
	 * @param points the points to be rotated
	 * @return the array of points  rotated angleRad around a pivot placed at the origin of a
	 * global coordinate system.
	 */
	private static Point3d[] getPoints(double angleRad, Point3d[] points) {
		Point3d origin = new Point3d(0., 0., 0.);
		// New points are made so rotating them leaves the stored property arrays unchanged.
		Point3d[] pointsOnFace = new Point3d[points.length];
		for (int i = 0; i < points.length; i++) {
			pointsOnFace[i] = new Point3d(points[i]);
			// rotate the vehicle points to angleRad
			Inter.rotateTuple2D(pointsOnFace[i], angleRad, origin);
		}
		return pointsOnFace;
	}

	// ----------------------------------
	// -- 3D -----
	// ----------------------------------
	public Point3d[] getOuterPoints(Point3d loc, double angle){
		// get the points of the vehicle
		Point3d[] pointsOnFace = getBodyPoints(loc, angle);
		// get the points of the attached agents
		Point3d[] attachedAgentsPositions = getAttachedPositions(loc, angle);
		// calculate the outer points of all these points
		return VehicleBody.calcOuterPoints(pointsOnFace, Arrays.asList(attachedAgentsPositions));
	}

	/**
	 * Returns lower and upper layer of points, the lower layer followed by the upper layer
	 * 
	 * @param points the 2d points to be transformed to 3d
	 * @param height the height of the 3d points
	 * @return the list Point3d that closes the 2d points to 3d
	 */
	public static Point3d[] get3dPoints(Point3d[] points, double height){
		// keep the original points and add a copy of each one raised by the given height
		Point3d[] ret = new Point3d[points.length * 2];
		// For n inputs the output holds 2n points: indices 0..n-1 are the bottom layer and n..2n-1
		// are the top.
		for (int i=0; i < points.length; i++) {
			// lower layer uses the original point
			ret[i] = points[i];
			// create identical point with height and create 3d point
			ret[i + points.length] = new Point3d(points[i].x, points[i].y, points[i].z + height);
		}
		return ret;
	}

	/**
	 * Translate vehicle points 'byNeg'.
	 * @param points the points to be moved to the new pivot point
	 * @param byNeg the pivot point to be translated to
	 * @return the array of points after the transformation
	 */
	private static Point3d[] translatePoints(Point3d[] points, Point3d byNeg) {
		// Each point is copied before subtracting, so the input array is not changed.
		Point3d[] translated = new Point3d[points.length];
		for (int i = 0; i < points.length; i++) {
			Point3d p = new Point3d(points[i]);
			// translate p by pivot point
			p.sub(byNeg);
			translated[i] = p;
		}
		return translated;
	}

	/**
	 * @param length x-direction length of the rectangle
	 * @param width y-direction length of the rectangle
	 * @return an array of 3d points that build a rectangle of length * width dimension
	 * located with pivot point at (0,0,0) in the center of the rectangle
	 */
	private static Point3d[] generateRectangle(double length, double width) {
		// Corners run counter-clockwise starting at (-l/2, -w/2).
		int i = 0;
		Point3d[] points = new Point3d[4];
		points[i++] = new Point3d(-length / 2, -(width / 2), 0.);
		points[i++] = new Point3d(length / 2, -(width / 2), 0.);
		points[i++] = new Point3d(length / 2, width / 2, 0.);
		points[i++] = new Point3d(-length / 2, width / 2, 0.);
		return points;
	}

}
