/*
 * Holds the editor's current drawing settings as typed properties stored in one map keyed by
 * strings, and uses them to build and configure model objects from drawn geometry. reset fills
 * every default, and update repairs settings that point at surfaces, particles or objects removed
 * from the model. getPropTypes tells which settings apply to an object kind and geometry class.
 * newObject first passes the drawn node through finalizeGeom, which may reshape or reject it, then
 * builds the object for its kind and passes it through updateObject to apply name, surface, color
 * and kind-specific settings. Registered listeners are notified only when fireStateChanged is
 * called; set and reset do not notify them.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;

import lombok.SneakyThrows;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.Dependency;
import eltabex.domain.devices.AttachedPointGeom;
import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.ISurfObj;
import eltabex.domain.geom.InitRegion;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.gui.actions.ActionsMesh;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.PlanarSurface;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.WallGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Sets;
import melvotra.util.theUtil;

public class DrawProps {
	/**
	 * Kinds of object that can be drawn; reset stores each defName under the key from getNameKey,
	 * and newObject and updateObject read the object's name from there.
	 */
	public static enum ObjType {
		OBSTRUCTION(Intl.intl("Obstruction")),
		HOLE(Intl.intl("Hole")),
		VENT(Intl.intl("Vent")),
		PART_CLOUD(Intl.intl("Particle Cloud")),
		INIT_REGION(Intl.intl("Init Region")),
		POINT_DEVC(Intl.intl("Device")),
		MESH(Intl.intl("MESH")),
		SLICE(Intl.intl("Slice")),
		SLICE3D(Intl.intl("3D Slice")),
		MESH_SPLIT(""),
		ZONE(Intl.intl("Zone")),
		HVAC_NODE(Intl.intl("Node")),
		HVAC_DUCT(Intl.intl("Duct"));
		
		public final String defName;
		ObjType(String defName) {
			this.defName = defName;
		}
	}
	
	/**
	 * Chosen through CELL_TYPE; finalizeGeom takes per-axis counts from CELL_COUNT for
	 * FIXED_COUNT, or derives them from CELL_SIZE otherwise.
	 */
	public static enum MeshCellType {
		FIXED_SIZE,
		FIXED_COUNT
	}
	
	public static enum GeomSpace {
		S0D,
		S1D,
		S2D,
		S3D
	}
	
	/**
	 * Typed key for a setting; values are stored under the key string, so two Prop instances with
	 * the same key read and write the same value, and the type parameter is checked only at
	 * compile time.
	 */
	public static class Prop<DataT> {
		public final String key;
		
		public Prop(String key) {
			this.key = key;
		}
	}
	
	public static final Prop<GeomSpace> GEOM_SPACE = new Prop<GeomSpace>("GEOM_SPACE");
	
	public static final Prop<UnitDouble> THICKNESS = new Prop<UnitDouble>("THICKNESS");
	public static final Prop<UnitDouble> LOCATION = new Prop<UnitDouble>("LOCATION");
	public static final Prop<UnitDouble> HEIGHT = new Prop<UnitDouble>("HEIGHT");
	public static final Prop<Surface> SURFACE = new Prop<Surface>("SURFACE");
	public static final Prop<Color> COLOR = new Prop<Color>("COLOR");
	public static final Prop<Boolean> THICKEN = new Prop<Boolean>("THICKEN");
	public static final Prop<Boolean> PERMIT_HOLES = new Prop<Boolean>("PERMIT_HOLES");
	
	public static final Prop<Particle> PARTICLES = new Prop<Particle>("PARTICLES");
	public static final Prop<PartCloud.IDropletCount> DROP_COUNT =
			new Prop<PartCloud.IDropletCount>("DROP_COUNT");
	/**
	 * v1 is the insertion mode; v2 is an optional control whose first output pin drives the
	 * cloud's input pin, and null means the input is left disconnected.
	 */
	public static final Prop<Pair<PartCloud.IInsertion,ControlBridge>> INSERTION =
			new Prop<Pair<PartCloud.IInsertion,ControlBridge>>("INSERTION");
	public static final Prop<InitRegion> INIT = new Prop<InitRegion>("INIT");
	public static final Prop<IDevice> DEVC = new Prop<IDevice>("DEVC");
	
	/**
	 * reset sets this to an empty map; object names are read through the per-type keys from
	 * getNameKey instead.
	 */
	public static final Prop<Map<ObjType,String>> NAME = new Prop<Map<ObjType,String>>("NAME");
	
	public static final Prop<Boolean> SPECIFY_COLOR = new Prop<Boolean>("SPECIFY_COLOR");
	public static final Prop<Boolean> SPECIFY_SURFACE = new Prop<Boolean>("SPECIFY_SURFACE");
	public static final Prop<Geometry.Axis> AXIS = new Prop<Geometry.Axis>("AXIS");
	
	public static final Prop<Boolean> SLICE_VECTOR = new Prop<Boolean>("SLICE_VECTOR");
	public static final Prop<IQuantity> SLICE_QUANTITY = new Prop<>("SLICE_QUANTITY");
	public static final Prop<Boolean> SLICE_CENTERED = new Prop<>("SLICE_CENTERED");
	
	public static final Prop<MeshCellType> CELL_TYPE = new Prop<MeshCellType>("CELL_TYPE");
	/**
	 * One count per axis in x, y, z order, used only when CELL_TYPE is FIXED_COUNT.
	 */
	public static final Prop<int[]> CELL_COUNT = new Prop<int[]>("CELL_COUNT");
	/**
	 * One cell size per axis in x, y, z order, used when CELL_TYPE is not FIXED_COUNT.
	 */
	public static final Prop<UnitDouble[]> CELL_SIZE = new Prop<UnitDouble[]>("CELL_SIZE");
	public final PyroMod d_mediator;
	/**
	 * Values for every Prop, keyed by Prop.key.
	 */
	private final Map<String,Object> d_values;
	/**
	 * Notified in the order they were added; the same listener added twice is notified twice.
	 */
	private final Collection<ChangeListener> d_listeners;
	
	public DrawProps(PyroMod mediator) {
		d_mediator = mediator;
		d_values = new HashMap<>();
		d_listeners = new ArrayDeque<>();
		// Must run after the fields above are set, because reset writes into d_values and reads
		// the default surface and particles from the mediator.
		reset();
	}
	
	
	
	public void addChangeListener(ChangeListener listener) {
		d_listeners.add(listener);
	}
	
	public void fireStateChanged() {
		ChangeEvent evt = new ChangeEvent(this);
		for(ChangeListener listener : d_listeners)
			listener.stateChanged(evt);
	}
	
	/**
	 * A whole-model change resets every setting and returns at once, since the targeted repairs
	 * below would be overwritten anyway.
	 */
	public void update(Events events) {
		if(events.getEvents(PyroMod.class).containsChange(PyroMod.EVT_MODEL_CHANGED)) {
			reset();
			return;
		}
		
		IEventRecord<Surface> surfevts = events.getEvents(Surface.class);
		// A removed surface falls back to the mediator's default surface so later objects never
		// get a deleted surface.
		if(surfevts.getRemovedObjs().contains(get(SURFACE))) {
			set(SURFACE, d_mediator.getDefaultSurface());
		}
		
		IEventRecord<Particle> partevts = events.getEvents(Particle.class);
		if(partevts.getRemovedObjs().contains(get(PARTICLES))) {
			// Falls back to the first remaining particle, or null when no particles are left.
			Particle newPart = d_mediator.getPartList().flatten().isEmpty() ? null :
					d_mediator.getPartList().flatten().iterator().next();
			set(PARTICLES, newPart);
		}
		// When particles appear while none is selected, the first one becomes the selection.
		if(partevts.hasAddedObjs()) {
			if(get(PARTICLES) == null) {
				set(PARTICLES, d_mediator.getPartList().flatten().iterator().next());
			}
		}
		
		Collection<? extends IPyroObject> delObjs =
				events.getEvents(IPyroObject.class).getRemovedObjs();
		if(!delObjs.isEmpty()) {
			// The template region or device is replaced with a fresh default when the deletion
			// would take it down with it.
			if(!validateDeletedReferences(get(INIT), delObjs)) {
				set(INIT, new InitRegion());
			}
			if(!validateDeletedReferences(get(DEVC), delObjs)) {
				set(DEVC, getDefaultDevc());
			}
			// Clears only the control reference and keeps the insertion mode in v1.
			if(delObjs.contains(get(INSERTION).v2)) {
				set(INSERTION, new Pair<>(get(INSERTION).v1, null));
			}
		}
	}
	
	/**
	 * Simulates the cascade of a deletion over a dependency snapshot of obj. It returns false when
	 * any dependency on a removed object is REQUIRED, or when obj itself is a STRONG dependent
	 * that would be deleted. STRONG dependents not yet removed join the next round of deletions;
	 * other links have their reference to the removed object replaced with null by running the
	 * source's replace task. Returns true when obj survives.
	 */
	private <T extends IPyroObject> boolean validateDeletedReferences(T obj,
			Collection<? extends IPyroObject> delObjs) {
		DepSnapshot ds = new DepSnapshot();
		ds.takeSnapshot(obj);
		
		Set<IPyroObject> allToRemove = new LinkedIdentityHashSet<>();
		Set<IPyroObject> toRemove = new LinkedIdentityHashSet<>(delObjs);
		Set<IPyroObject> incidentalDeletes;
		
		// Worklist loop: each round handles only the objects newly pulled in, and allToRemove
		// keeps an object from being queued again, so the loop ends once a round adds no new
		// strong dependents.
		while(!toRemove.isEmpty()) {
			allToRemove.addAll(toRemove);
			incidentalDeletes = new LinkedIdentityHashSet<>();
			
			for(IPyroObject remObj : toRemove) {
				Set<Dependency> deps = ds.getDependents(remObj);
				
				for(Dependency<? extends IPyroObject,T> dep : deps) {
					if(dep.link == DLink.REQUIRED) return false;
					else if(dep.link == DLink.STRONG
							&& dep.source instanceof IPyroObject
							&& !allToRemove.contains(dep.source)) {
						// obj would be deleted as a side effect, so it cannot be kept.
						if(dep.source == obj) return false;
						incidentalDeletes.add((IPyroObject)dep.source);
					} else {
						// Reached for weak links, and for STRONG links whose source is already
						// being removed or is not a model object; the dependent keeps living with
						// the reference cleared.
						dep.source.taskReplaceDep(remObj, null).run();
					}
				}
			}
			
			toRemove = incidentalDeletes;
		}
		
		return true;
	}
	
	/**
	 * Restores every setting to its default; an instance with no further sets always has a value
	 * for each Prop used in this class.
	 */
	public void reset() {
		set(GEOM_SPACE, GeomSpace.S3D);
		
		set(LOCATION, new UnitDouble(0, SI.METER));
		set(HEIGHT, new UnitDouble(1, SI.METER));
		set(THICKNESS, new UnitDouble(0.2, SI.METER));
		
		set(SURFACE, d_mediator.getDefaultSurface());
		set(COLOR, null);
		set(THICKEN, false);
		set(PERMIT_HOLES, true);
		
		// A default cloud built only to read its default insertion mode and initial drop count.
		PartCloud defPC = new PartCloud();
		set(INSERTION, new Pair<>(defPC.getInsertion(), null));
		set(DROP_COUNT, defPC.getInitDrops());
		
		Particle part =
				!d_mediator.getPartList().flatten().isEmpty() ? 
				d_mediator.getPartList().flatten().iterator().next() : null;
		set(PARTICLES, part);
		set(INIT, new InitRegion());
		set(DEVC, getDefaultDevc());
		
		set(CELL_TYPE, MeshCellType.FIXED_SIZE);
		// Together with FIXED_SIZE, a freshly reset mesh tool draws cells of 0.25 m on each axis.
		UnitDouble defCellSize = new UnitDouble(0.25, SI.METER);
		set(CELL_SIZE, new UnitDouble[]{defCellSize, defCellSize, defCellSize});
		set(CELL_COUNT, new int[]{10,10,10});
		
		set(NAME, new HashMap<>());
		// Per-type names are stored under keys such as "MESH_NAME"; a fresh Prop is enough because
		// lookup uses only the key string.
		for(ObjType type : ObjType.values()) {
			set(new Prop<>(getNameKey(type)), type.defName);
		}
		
		set(SPECIFY_COLOR, false);
		set(SPECIFY_SURFACE, true);
		set(AXIS, null);
		set(SLICE_QUANTITY, Quantity.TEMPERATURE.create());
		set(SLICE_VECTOR, false);
		set(SLICE_CENTERED, false);
	}
	
	/**
	 * Returns a new temperature measurer at a free point on each call, so no two defaults share an
	 * instance.
	 */
	private static IDevice getDefaultDevc() {
		return new GasPointMeasurer(Intl.intl("Device"), Quantity.TEMPERATURE.create(),
				new FreePointLoc());
	}
	
	/**
	 * Overwrites any earlier value, null included, without notifying listeners.
	 */
	public <T> void set(Prop<T> prop, T val) {
		d_values.put(prop.key, val);
	}
	/**
	 * Unchecked cast: a value stored with a different type under the same key fails only where the
	 * caller uses it. Returns null for a key never set.
	 */
	public <T> T get(Prop<T> prop) {
		return (T)d_values.get(prop.key);
	}
	
	/**
	 * For example, MESH gives "MESH_NAME".
	 */
	public static String getNameKey(ObjType type) {
		return type.name() + "_NAME";
	}
	
	/**
	 * Only obstructions and vents accept surfaces; every other kind gets a filter that rejects all
	 * surfaces, whatever the geometry class.
	 */
	public Predicate<Surface> getSurfFilter(ObjType objType,
			Class<? extends IGeom> geomType) {
		switch(objType) {
			case OBSTRUCTION:
				return Obstruction.getSurfaceFilter();
			case VENT:
				return Vent.getSurfaceFilter();
			default:
				return Filters.<Surface>rejectAll();
		}
	}
	
	/**
	 * The label depends only on the geometry class: "Size" for boxes, "Wall Thickness" for walls,
	 * "Thickness" otherwise.
	 */
	public String getThicknessDesc(ObjType objType,
			Class<? extends IGeom> geomType) {
		if(AABoxGeom.class.isAssignableFrom(geomType))
			return Intl.intl("Size");
		else if(WallGeom.class.isAssignableFrom(geomType))
			return Intl.intl("Wall Thickness");
		else return Intl.intl("Thickness");
	}
	
	/**
	 * Settings that apply to an object kind regardless of geometry; HVAC kinds fall to the default
	 * and get an empty set.
	 */
	public Set<Prop<?>> getObjPropTypes(ObjType objType) {
		switch(objType) {
			case OBSTRUCTION:
				return Sets.fromArrayHS(NAME, SURFACE, COLOR, THICKEN, PERMIT_HOLES);
			case VENT:
				return Sets.fromArrayHS(NAME, SURFACE, COLOR);
			case HOLE:
				return Sets.fromArrayHS(NAME, SPECIFY_COLOR);
			case PART_CLOUD:
				return Sets.fromArrayHS(NAME, PARTICLES, INSERTION, DROP_COUNT);
			case INIT_REGION:
				return Sets.fromArrayHS(NAME, INIT);
			case POINT_DEVC:
				return Sets.fromArrayHS(NAME, DEVC);
			case MESH:
				return Sets.fromArrayHS(NAME, SPECIFY_COLOR, CELL_TYPE, CELL_COUNT, CELL_SIZE);
			case ZONE:
				return Sets.fromArrayHS(NAME);
			case MESH_SPLIT:
				return Sets.fromArrayHS(AXIS);
			case SLICE:
				return Sets.fromArrayHS(NAME, SLICE_VECTOR, SLICE_CENTERED, SLICE_QUANTITY, AXIS);
			case SLICE3D:
				return Sets.fromArrayHS(NAME, SLICE_VECTOR, SLICE_CENTERED, SLICE_QUANTITY);
			default:
				return Collections.emptySet();
		}
	}
	
	/**
	 * The checks run in order and the first match wins, so a class matching more than one branch
	 * gets only the earlier set; for example a class that is both an IPolygon and an ExtrudedPoly
	 * gets just LOCATION.
	 */
	public Set<Prop<?>> getGeomPropTypes(Class<? extends IGeom> geomType) {
		if(AABoxGeom.class.isAssignableFrom(geomType)
				|| WallGeom.class.isAssignableFrom(geomType)) {
			 return Sets.fromArrayHS(THICKNESS, LOCATION, HEIGHT);
		} else if(IPolygon.class.isAssignableFrom(geomType)) {
			return Sets.fromArrayHS(LOCATION);
		} else if(ExtrudedPoly.class.isAssignableFrom(geomType)) {
			return Sets.fromArrayHS(THICKNESS, LOCATION);
		} else if(Point.class.isAssignableFrom(geomType)) {
			return Sets.fromArrayHS(LOCATION);
		} else if(PlanarSurface.class.isAssignableFrom(geomType)) {
			return Sets.fromArrayHS(AXIS);
		} else {
			return Collections.emptySet();
		}
	}
	
	/**
	 * For example, OBSTRUCTION with an AABoxGeom gives NAME, SURFACE, COLOR, THICKEN,
	 * PERMIT_HOLES, THICKNESS, LOCATION and HEIGHT.
	 */
	public Set<Prop<?>> getPropTypes(ObjType objType,
			Class<? extends IGeom> geomType) {
		Set<Prop<?>> props = new HashSet<>(getObjPropTypes(objType));
		props.addAll(getGeomPropTypes(geomType));
		return props;
	}
	
	/**
	 * Returns null when finalizeGeom rejects the geometry. Only POINT_DEVC passes the device
	 * prototype to finalizeGeom, so that the point can be wrapped in the device's location
	 * geometry.
	 */
	@SneakyThrows
	public IPyroGeomSrc newObject(ObjType type, IGeomNode node) {
		IPyroGeomSrc protoType = type == ObjType.POINT_DEVC ? get(DEVC) : null;
		node = finalizeGeom(protoType, type, node);
		if(node == null) return null;
		
		String nameKey = getNameKey(type);
		String name = get(new Prop<>(nameKey));
		
		IPyroGeomSrc result = null;
		switch(type) {
			case OBSTRUCTION: {
				result = new Obstruction(name, node,
						new Surface[] { get(SURFACE) });
				break;
			}
			case VENT: {
				// Each kind that needs a specific geometry flattens the node and asserts the class
				// of its local geometry before casting.
				IGeom geom = node.flatten().getLocalGeom();
				assert geom instanceof AARectangle;
				result = new Vent(name, get(SURFACE), (AARectangle)geom);
				break;
			}
			case HOLE: {
				result = new Hole(name, node);
				break;
			}
			case PART_CLOUD: {
				IGeom geom = node.flatten().getLocalGeom();
				// local geom should be an AABoxGeom, but can accept a point
				assert (geom instanceof AABoxGeom
						|| geom instanceof Point);
				result = new PartCloud(name, get(PARTICLES), geom);
				break;
			}
			case INIT_REGION: {
				IGeom geom = node.flatten().getLocalGeom();
				assert geom instanceof AABoxGeom;
				result = new InitRegion(name, (AABoxGeom)geom);
				break;
			}
			case POINT_DEVC: {
				IDevice protoDevc = get(DEVC);
				if(protoDevc != null) {
					// The device comes from the prototype, not from the drawn node; updateObject
					// clones the prototype again, and that later clone is what newObject returns.
					result = (IDevice)protoDevc.clone();
				}
				break;
			}
			case MESH: {
				IGeom geom = node.flatten().getLocalGeom();
				assert geom instanceof Grid.GridGeom;
				result = new Grid(name, (Grid.GridGeom)geom);
				break;
			}
			case ZONE: {
				IGeom geom = node.flatten().getLocalGeom();
				assert geom instanceof AABoxGeom;
				// The zone stores the box's bounding box in Geometry.LU units instead of the
				// geometry itself.
				result = new Zone(name, new UnitAABox(
						((AABoxGeom)geom).getBoundingBox(new AABox()), Geometry.LU));
				break;
			}
			case MESH_SPLIT: {
				// Starts with empty display properties; updateObject replaces them with the split
				// preview style.
				result = new GenericGeomSrc(name, node, DisplayGeom.EMPTY.props);
				break;
			}
			case SLICE: {
				IGeom geom = node.flatten().getLocalGeom();
				assert geom instanceof PlanarSurface;
				// Built with temperature and both flags off; updateObject then applies
				// SLICE_QUANTITY, SLICE_VECTOR and SLICE_CENTERED.
				result = new PlanarSlice((PlanarSurface)geom,
						 Quantity.TEMPERATURE.create(), false, false);
				break;
			}
			case SLICE3D: {
				IGeom geom = node.flatten().getLocalGeom();
				assert geom instanceof AABoxGeom;
				
				IQuantity quant = get(SLICE_QUANTITY);
				
				// The name comes from the quantity's description, made unique among volume slices,
				// instead of from the SLICE3D name setting.
				name = d_mediator.getNames().getNames(VolumeSlice.class)
						.generateValidName(quant.getDescription());
				
				result = new VolumeSlice(name, geom, quant, false, false);
				break;
			}
			case HVAC_NODE: {
				assert node.flatten().getLocalGeom() instanceof Point;
				HvacNode hvacnode = new HvacNode(name);
				hvacnode.setGeom(node);
				result = hvacnode;
				break;
			}
			case HVAC_DUCT: {
				HvacDuct duct = new HvacDuct(name);
				duct.setGeom(node);
				result = duct;
				break;
			}
		}
		
		// Every built object gets the shared settings applied the same way as when an existing
		// object is edited.
		if(result != null) {
			result = updateObject(result, type);
		}
		return result;
	}
	
	@SneakyThrows
	public IPyroGeomSrc updateObject(IPyroGeomSrc existing, ObjType type) {
		if(existing == null) return null;
		String nameKey = getNameKey(type);
		String name = get(new Prop<>(nameKey));
		
		if(existing instanceof INamed) {
			((INamed)existing).setName(name);
		}
		
		if(existing instanceof ISurfObj) {
			((ISurfObj)existing).setSurfaces(new Surface[] { get(SURFACE) });
		}
		
		if(existing instanceof FDSObject) {
			((FDSObject)existing).setColors(get(COLOR));
		}
		
		switch(type) {
			case OBSTRUCTION: {
				Obstruction obst = (Obstruction)existing;
				obst.setOptions(1, get(THICKEN));
				obst.setOptions(4, get(PERMIT_HOLES));
				break;
			}
			case PART_CLOUD: {
				PartCloud cloud = (PartCloud)existing;
				cloud.setParticle(get(PARTICLES));
				Pair<PartCloud.IInsertion,ControlBridge> insertion = get(INSERTION);
				cloud.setInsertion(insertion.v1);
				// With no control the cloud input is disconnected; otherwise it is connected to
				// the control's first output pin.
				if(insertion.v2 == null) {
					cloud.getInputPin().disconnectAll();
				} else {
					cloud.getInputPin().connect((IOutPin)insertion.v2.getOutputPins().get(0));
				}
				
				cloud.setInitDrops(get(DROP_COUNT));
				break;
			}
			case INIT_REGION: {
				InitRegion region = (InitRegion)existing;
				InitRegion template = get(INIT);
				region.setDensity(template.getDensity());
				// The species map is copied so the region and the template never share one map.
				region.setExtraSpecies(new LinkedIdentityHashMap<>(template.getExtraSpecies()),
						template.getExtraSpeciesType());
				region.setTemperature(template.getTemperature());
				break;
			}
			case POINT_DEVC: {
				IDevice protoDevc = get(DEVC);
				if(protoDevc != null) {
					IDevice devc = (IDevice)protoDevc.clone();
					devc.setName(name);
					existing = devc;
				}
				break;
			}
			case MESH: {
				Grid grid = (Grid)existing;
				grid.setColor(get(COLOR));
				break;
			}
			case MESH_SPLIT: {
				GenericGeomSrc src = (GenericGeomSrc)existing;
				IGeomNode geom = src.getGeom();
				
				// Split preview style: translucent white faces and thick stippled white edges.
				IPrimProps faceProps = new IPrimProps.Face(
						new Color(255, 255, 255, 128), null, 0);
				IPrimProps edgeProps = new IPrimProps.Edge(
						new Color(255, 255, 255, 255), 3, IPrimProps.DEF_STIPPLE, 0);
				
				PropsBuilder props = new PropsBuilder();
				// One property is added per primitive in the order explodeToTypes returns them, so
				// faces and edges line up with their styles.
				for(IPrimitive prim : GeomUtil.explodeToTypes(geom.flatten().getLocalGeom(), 7)) {
					if(prim instanceof IFace) {
						props.add(faceProps);
					} else {
						props.add(edgeProps);
					}
				}
				
				src.setDisplayProps(props.finalizeProps());
				break;
			}
			case SLICE: {
				PlanarSlice slice = (PlanarSlice)existing;
				slice.setQuantity(get(SLICE_QUANTITY));
				slice.setIncludeFlowVector(get(SLICE_VECTOR));
				slice.setCellCentered(get(SLICE_CENTERED));
				break;
			}
			case SLICE3D: {
				VolumeSlice slice = (VolumeSlice)existing;
				IQuantity quant = get(SLICE_QUANTITY);
				// The name is regenerated from the quantity, so changing SLICE_QUANTITY also
				// renames the slice.
				slice.setName(d_mediator.getNames().getNames(VolumeSlice.class)
						.generateValidName(quant.getDescription()));
				slice.setQuantity(quant);
				slice.setIncludeFlowVector(get(SLICE_VECTOR));
				slice.setCellCentered(get(SLICE_CENTERED));
				break;
			}
		}
		
		return existing;
	}
	
	/**
	 * Turns the drawn node into the geometry the object kind needs; returns null to reject the
	 * drawing, and kinds not handled here keep the node as it is.
	 */
	public IGeomNode finalizeGeom(IPyroGeomSrc existing, ObjType type, IGeomNode node) {
		IGeom geom = node.getLocalGeom();
		switch(type) {
			case MESH_SPLIT: {
				// Each drawn plane is snapped to a grid line of every selected mesh; a single
				// geometry is treated as a one-element list.
				List<IGeom> planes = geom instanceof GeomGroup
						? ((GeomGroup)geom).children
						: Arrays.asList(geom);
				List<IGeom> resultGeoms = new ArrayList<>();
				for(Grid grid : EltaBex.getApp().getMediator().getSelectionModel()
						.flatten(Grid.class)) {
					
					AABox bounds = grid.getBounds();
					UnitDouble[][] divs = new UnitDouble[][]{null,null,null};
					
					for(PlanarSurface ps :
							theUtil.filter(planes, PlanarSurface.class)) {
						// The mesh's line positions are fetched once per axis and reused for every
						// plane with that normal.
						int axis = Util3D.getClosestAxis(ps.plane.getNormal());
						if(divs[axis] == null)
							divs[axis] = grid.getLinePositions(axis);
						
						// -w is used as the plane's position along its axis to find the nearest
						// grid line index.
						int ix = ActionsMesh.SplitMeshAction.getSplitIndex(
								divs[axis], new UnitDouble(-ps.plane.w, Geometry.LU));
						// Only interior lines qualify, since index 0 and the last index are the
						// mesh's outer faces; for example 10 cells give 11 positions and accept
						// indices 1 to 9.
						if(ix > 0 && ix < divs[axis].length - 1) {
							double[] min = new double[] { bounds.getMinX(), bounds.getMinY(), bounds.getMinZ() };
							double[] max = new double[] { bounds.getMaxX(), bounds.getMaxY(), bounds.getMaxZ() };
							// Collapsing the mesh bounds onto the split position yields a
							// rectangle spanning the mesh's full cross-section.
							min[axis] = max[axis] = divs[axis][ix].getValue(Geometry.LU);
							
							AARectangle rect =
									AARectangle.construct(new Point3d(min), new Point3d(max),
											1e-9, false);
							assert rect != null;
							resultGeoms.add(rect);
							// The rectangle's boundary curves are added too, so the preview shows
							// its edges.
							List<ICurve> outline = new ArrayList<>();
							rect.getBoundary(outline);
							resultGeoms.addAll(outline);
						}
					}
				}
				
				// When no plane matched an interior line, the result is a group of an empty list.
				return GeomNodeUtil.newNode(GeomUtil.group(resultGeoms));
			}
			case OBSTRUCTION:
			case VENT:
			case HOLE:
			case INIT_REGION:
			case ZONE:
			case SLICE3D:
				break;
			// A free-point device gets its location set to the drawn point; an attached device has
			// its attached location moved to the point's location.
			case POINT_DEVC: {
				assert geom instanceof Point;
				Point p = (Point)geom;
				
				if(existing instanceof IFreePointDevice) {
					IFreePointDevice devc = (IFreePointDevice)existing;
					FreePointLoc loc = devc.getLocation();
					return GeomNodeUtil.newNode(new FreePointGeom(loc.setGeom(p)));
				}
				if(existing instanceof IAttachedPointDevice) {
					IAttachedPointDevice devc = (IAttachedPointDevice)existing;
					AttachedPointLoc loc = devc.getAttachedLocation();
					return GeomNodeUtil.newNode(new AttachedPointGeom(loc.setLoc(p.loc)));
				}
				
				// other devices fall through to the mesh handling
			}
			// A box with zero extent on any axis is rejected. In the size-based path the counts
			// are rounded and max is moved so cells have exactly the given size: x from 0 to 1.1 m
			// with 0.25 m cells gives 4.4, rounded to 4 cells, so max x becomes 1.0 m.
			case MESH: {
				assert geom instanceof AABoxGeom;
				try {
					AABoxGeom boxGeom = (AABoxGeom)geom;
					if(boxGeom.min.x == boxGeom.max.x
							|| boxGeom.min.y == boxGeom.max.y
							|| boxGeom.min.z == boxGeom.max.z) {
						return null;
					}
					UnitPoint3D min = new UnitPoint3D(boxGeom.min, Geometry.LU);
					UnitPoint3D max = new UnitPoint3D(boxGeom.max, Geometry.LU);
					
					int[] counts;
					if(get(CELL_TYPE) == MeshCellType.FIXED_COUNT) {
						counts = get(CELL_COUNT);
					} else {
						UnitDouble[] sizes = get(CELL_SIZE);
						counts = new int[] {
								countDivs(sizes[0], boxGeom.min.x, boxGeom.max.x),
								countDivs(sizes[1], boxGeom.min.y, boxGeom.max.y),
								countDivs(sizes[2], boxGeom.min.z, boxGeom.max.z)
						};
						max = new UnitPoint3D(
								min.xu().add(sizes[0].scale(counts[0])),
								min.yu().add(sizes[1].scale(counts[1])),
								min.zu().add(sizes[2].scale(counts[2])));
					}
					// Guards the FIXED_COUNT path, where counts come straight from CELL_COUNT and
					// may be zero or negative.
					if(counts[0] <= 0 || counts[1] <= 0 || counts[2] <= 0)
						return null;
					
					Grid.GridGeom ggeom = new Grid.GridGeom(min, max,
							Grid.makeUniformDivisions(counts[0], min.xu(), max.xu()),
							Grid.makeUniformDivisions(counts[1], min.yu(), max.yu()),
							Grid.makeUniformDivisions(counts[2], min.zu(), max.zu()));
					return GeomNodeUtil.newNode(ggeom);
				} catch(Throwable t) {
					System.out.println(t.getMessage());
					return null;
				}
			}
			case PART_CLOUD:
				break;
			case SLICE:
				break;
			default:
				break;
		}
		return node;
	}
	
	/**
	 * Rounds length over cell size, with min and max taken as Geometry.LU values; a length of 0.1
	 * m with 0.25 m cells gives 0.4, which rounds to 0 and is raised to 1.
	 */
	private static int countDivs(UnitDouble size, double min, double max) {
		double sized = size.getValue(Geometry.LU);
		double length = max - min;
		return Math.max(1, (int)Math.round(length/sized));
	}
}
