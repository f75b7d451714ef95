package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import org.jscience.physics.units.SI;

import melvotra.units.UnitPoint3D;
import melvotra.util.TypeFilter;

/**
 * Composite of vehicle shapes.
 */
public class VehicleShapeComp extends Composite<VehicleShape> {
	static final long serialVersionUID = 1L;

	public VehicleShapeComp() {
		// Only the no-argument constructor fills in defaults; named groups made by newGroup start
		// empty.
		this(Intl.intl("Vehicle Shapes"));
		addDefault();
	}

	public VehicleShapeComp(String name) {
		super(name);
	}

	/**
	 * TypeFilter is a raw type, which is why the unchecked warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	private static final Predicate<ICompElement> s_filter = new TypeFilter(new Class[]{VehicleShape.class,
		VehicleShapeComp.class});

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new VehicleShapeComp(name);
	}

	// add default wheel chair and bed to the group
	public void addDefault() {
		// create default wheelchair
		VehicleShape defaultWheelchair = new VehicleShape();
		// Each call creates fresh shape objects but reuses the shared static default polygons and
		// position arrays.
		defaultWheelchair.setProperty(VehicleShape.PROP_NAME, Intl.intl("Default Wheelchair"));
		// one rigid polygon for the wheel chair shape
		defaultWheelchair.setProperty(VehicleShape.PROP_POINTS, VehicleShape.PROP_POINTS_DEFAULT_WHEELCHAIR.defVal);
		// position for the one attached agent of the vehicle shape (mid foot rest)
		defaultWheelchair.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS,
			VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR.defVal);
		// set the animation type of the shape appropriately
		defaultWheelchair.setProperty(VehicleShape.PROP_ANIM_TYPE, VehicleShape.AnimType.WHEELCHAIR);
		// TODO: what would be a sensible default offset for the vertical placement of the occavatar in the model?
		defaultWheelchair.setProperty(VehicleShape.PROP_MODEL, new ResourceAvatar("props/Wheelchair/Wheelchair.bea"));
		// The wheelchair stays still sideways, while the bed below allows lateral moves.
		defaultWheelchair.setProperty(VehicleShape.PROP_ALLOW_LATERAL, false);
		add(defaultWheelchair);

		// create a default hospital bed
		VehicleShape defaultBed = new VehicleShape();
		defaultBed.setProperty(VehicleShape.PROP_NAME, Intl.intl("Default Bed"));
		// one rigid polygon for the bed shape
		defaultBed.setProperty(VehicleShape.PROP_POINTS, VehicleShape.PROP_POINTS_DEFAULT_BED_TWO_NURSES.defVal);
		// position for the two attached agent of the vehicle shape, center of footrest and headrest
		defaultBed.setProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS,
			VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES.defVal);
		// set the animation type of the shape appropriately
		defaultBed.setProperty(VehicleShape.PROP_ANIM_TYPE, VehicleShape.AnimType.BED);
		// The avatar resource path is given as a string relative to the resource root.
		defaultBed.setProperty(VehicleShape.PROP_MODEL, new ResourceAvatar("props/HospitalBed02/HospitalBed02.bea"));
		// TODO: what would be a sensible default offset for the vertical placement of the occavatar in the model?
		defaultBed.setProperty(VehicleShape.PROP_OCCAVATAR_OFFSET, new UnitPoint3D(-0.15, 0., 0.9, SI.METER));
		defaultBed.setProperty(VehicleShape.PROP_ALLOW_LATERAL, true);
		add(defaultBed);
	}

	public void restoreFrom(VehicleShapeComp vShapeComp) {
		// Restoring an empty group would leave it with no shapes, so the defaults are added again
		// below.
		super.restoreFrom(vShapeComp);

		// add the defaults if this vehicle shape group is empty
		if (isEmpty()) addDefault();
	}

	public void reset() {
		// Updates are paused so clearing and refilling send one update instead of one per element.
		pauseUpdates();
		clear();
		addDefault();
		resumeUpdates();
	}

	@Override
	public Object getProperty(Object property) {
		// The group's own name is returned for the shape name key, so the group lines up with its
		// elements in a name column.
		if (property == VehicleShape.PROP_NAME) return getName();
		return super.getProperty(property);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Vehicle Shape Group");
	}

}
