package eltabex.domain.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.rasterization.IFragGenerator;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.geom.Geometry;

import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Task;

/**
 * An FDS VENT: a rectangle on a mesh or obstruction face with a surface (a burner, a supply, an
 * opening, an HVAC vent, ...), optionally circular, with a fire spread from a point, a louver
 * direction, and the exterior conditions of open vents.
 */
public class Vent extends AFDSObject implements ISurfObj {
	static final long serialVersionUID = 1L;

	/** The option flag: shown as an outline (FDS OUTLINE). */
	public static final int OPT_OUTLINE = 1;

	/**
	 * The rectangle of a vent with the vent's own direction (null: automatic), the centre of a
	 * circular vent or of the fire spread (null: the centre of the rectangle), the louver direction
	 * and the radius of a circular vent (null: rectangular).
	 */
	public static class VentGeom extends AARectangle {
		static final long serialVersionUID = 1L;

		public final Vector3d normal;
		public final UnitPoint3D centerPoint;
		public final Vector3d louver;
		public final UnitDouble radius;

		public VentGeom(AARectangle rect, Vector3d normal, UnitPoint3D centerPoint, Vector3d louver, UnitDouble radius) {
			// Copies the plane, bounds and flipped flag so this covers the same rectangle as rect.
			super(rect.d_plane, rect.d_planeVal, rect.d_minx, rect.d_miny, rect.d_maxx, rect.d_maxy, rect.flipped);
			this.normal = normal;
			this.centerPoint = centerPoint;
			this.louver = louver;
			this.radius = radius;
		}

		/** The rectangle moved by the transform, with its centre point and directions moved along. */
		@Override
		public IPolygon transform(TransformInfo ti, int options) {
			IPolygon moved = super.transform(ti, options);
			// When the moved shape is no longer an AARectangle, the vent data are dropped and the
			// plain polygon is returned.
			if (!(moved instanceof AARectangle)) return moved;
			UnitPoint3D newCenter = null;
			if (centerPoint != null) {
				Point3d p = centerPoint.getPoint3dValue(Geometry.LU);
				// A point takes the whole transform, translation included.
				ti.getMatrix().transform(p);
				newCenter = new UnitPoint3D(p, Geometry.LU);
			}
			// The radius is kept as is, so a scaling transform does not resize a circular vent.
			return new VentGeom((AARectangle)moved, turn(normal, ti), newCenter, turn(louver, ti), radius);
		}

		/**
		 * Transforms a copy, so the caller's vector is never changed; null stays null.
		 */
		private static Vector3d turn(Vector3d v, TransformInfo ti) {
			if (v == null) return null;
			Vector3d r = new Vector3d(v);
			// Transforming a Vector3d with the matrix ignores its translation, so directions only
			// turn.
			ti.getMatrix().transform(r);
			return r;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof VentGeom) || !super.equals(obj)) return false;
			VentGeom v = (VentGeom)obj;
			return Objects.equals(normal, v.normal) && Objects.equals(centerPoint, v.centerPoint) &&
				Objects.equals(louver, v.louver) && Objects.equals(radius, v.radius);
		}

		@Override
		public int hashCode() {
			// Hashes only the rectangle; equal VentGeoms have equal rectangles, so this agrees
			// with equals.
			return super.hashCode();
		}
	}

	/** The exterior conditions of an open vent (FDS TMP_EXTERIOR, DYNAMIC_PRESSURE, PRESSURE_RAMP). */
	public static class OpenProps implements Serializable {
		static final long serialVersionUID = 1L;

		/** The ambient exterior: 20 °C, no dynamic pressure. */
		public static final OpenProps DEFAULT = new OpenProps(new UnitDouble(20.0, SI.CELSIUS),
			new TimeBasedValue<>(new UnitDouble(0.0, SI.PASCAL), TimeFunction.newDefault()));

		public final UnitDouble temp;
		public final TimeBasedValue<UnitDouble> pressure;

		public OpenProps(UnitDouble temp, TimeBasedValue<UnitDouble> pressure) {
			this.temp = temp;
			this.pressure = pressure;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof OpenProps && Objects.equals(((OpenProps)obj).temp, temp) &&
				Objects.equals(((OpenProps)obj).pressure, pressure);
		}

		@Override
		public int hashCode() {
			return Objects.hash(temp, pressure);
		}
	}

	/** One option flag, as an editable property of a selection. */
	public static class OptionProp extends Composite.AObjectProp<Vent, Boolean> {
		private final int d_option;

		public OptionProp(int option) {
			super(Vent.class);
			d_option = option;
		}

		@Override
		public void set(Vent obj, Boolean val) {
			obj.setOptions(d_option, val);
		}

		@Override
		public Object get(Vent obj) {
			return obj.getOptions(d_option);
		}
	}

	/** The surface, as an editable property of a selection. */
	public static final Composite.IObjectProp<Vent, Surface> surfProp = new Composite.AObjectProp<Vent, Surface>(Vent.class) {
		@Override
		public void set(Vent obj, Surface val) {
			obj.setSurface(val);
		}

		@Override
		public Object get(Vent obj) {
			return obj.getSurface();
		}
	};

	/** The surfaces a vent may have: any. */
	private static final Predicate<Surface> s_surfFilter = surf -> true;

	private Surface d_surf;
	private VentGeom d_geom;
	private UnitDouble d_fireSpreadRate;
	/**
	 * null: the ambient exterior conditions.
	 */
	private OpenProps d_openProps = null;
	private TexOrigin d_texOrigin = TexOrigin.defaultWorld();

	public Vent(String name, Surface surf, AARectangle geom) {
		this(name, surf, geom, null, null);
	}

	/** A vent with a fire spreading at the rate from the centre point (both may be null). */
	public Vent(String name, Surface surf, AARectangle geom, UnitDouble fireSpreadRate, UnitPoint3D centerPoint) {
		super(name);
		d_surf = surf;
		// A VentGeom passed in keeps its own centre, and the centerPoint argument is then ignored.
		d_geom = geom instanceof VentGeom ? (VentGeom)geom : new VentGeom(geom, null, centerPoint, null, null);
		d_fireSpreadRate = fireSpreadRate;
		// Colours come from the surface only here; setSurface does not change them later.
		if (surf != null) setColors(surf.getColor());
	}

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes) {
		recTypes.add("VENT");
	}

	//// surface

	public Surface getSurface() {
		return d_surf;
	}

	public void setSurface(Surface surf) {
		// Same surface object: no change event.
		if (d_surf == surf) return;
		d_surf = surf;
		changedEvt();
	}

	@Override
	public Surface[] getSurfaces() {
		// Always one entry, which is null when there is no surface.
		return new Surface[] { d_surf };
	}

	@Override
	public void setSurfaces(Surface[] surfaces) {
		// An empty array clears the surface; entries after the first are ignored.
		setSurface(surfaces.length > 0 ? surfaces[0] : null);
	}

	@Override
	public Predicate<Surface> getSurfFilter() {
		return s_surfFilter;
	}

	public static Predicate<Surface> getSurfaceFilter() {
		return s_surfFilter;
	}

	/** Whether a control may open and close a vent with the surface (not the open boundaries). */
	public static boolean isControllableSurf(Surface surf) {
		// Open, mirror and periodic boundaries cannot be switched by a control; null is never
		// controllable.
		return surf != null && !surf.isPredefined(PredefSurf.OPEN) && !surf.isPredefined(PredefSurf.MIRROR) &&
			!surf.isPredefined(PredefSurf.PERIODIC);
	}

	/** Whether a fire may spread over a vent with the surface (a burner). */
	public static boolean isValidFireSpreadSurf(Surface surf) {
		return surf != null && surf.getSurfDesc() instanceof BurnerSurfDesc;
	}

	@Override
	public boolean isControllable() {
		return isControllableSurf(d_surf);
	}

	//// geometry

	public VentGeom getVentGeom() {
		return d_geom;
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(d_geom);
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// Only a rectangle is taken; any other geometry is ignored without a change event.
		IGeom local = geom.flatten().getLocalGeom();
		if (local instanceof VentGeom) d_geom = (VentGeom)local;
		else if (local instanceof AARectangle)
			d_geom = new VentGeom((AARectangle)local, d_geom.normal, d_geom.centerPoint, d_geom.louver, d_geom.radius);
		else return;
		changedEvt();
	}

	@Override
	public int getNumFaces() {
		return 1;
	}

	/** The vent's direction (FDS IOR), or the zero vector when FDS works it out. */
	public Vector3d getNormal() {
		// A new zero vector on every call, so changing the result does not touch the vent.
		return d_geom.normal != null ? d_geom.normal : new Vector3d();
	}

	/** The centre of the fire spread or of the circle; the centre of the rectangle when not set. */
	public UnitPoint3D getCenterPoint() {
		return d_geom.centerPoint != null ? d_geom.centerPoint : getDefaultCenterPoint();
	}

	public void setCenterPoint(UnitPoint3D p) {
		// Passing null goes back to the centre of the rectangle; a change event fires even when
		// nothing changes.
		d_geom = new VentGeom(d_geom, d_geom.normal, p, d_geom.louver, d_geom.radius);
		changedEvt();
	}

	/** The centre of the rectangle. */
	public UnitPoint3D getDefaultCenterPoint() {
		// Centre of the bounds, in the model's length unit; e.g. a rectangle from (0,0,1) to
		// (2,4,1) gives (1,2,1).
		Point3d c = d_geom.getBoundingBox(new melvotra.geometry.AABox()).getCenter();
		return new UnitPoint3D(c, Geometry.LU);
	}

	/** The radius of a circular vent, or null. */
	public UnitDouble getRadius() {
		return d_geom.radius;
	}

	/** The louver direction of an HVAC vent (FDS UVW), or null. */
	public Vector3d getLouver() {
		return d_geom.louver;
	}

	public void setLouver(Vector3d louver) {
		d_geom = new VentGeom(d_geom, d_geom.normal, d_geom.centerPoint, louver, d_geom.radius);
		changedEvt();
	}

	/** The rate a fire spreads from the centre point (FDS SPREAD_RATE), or null. */
	public UnitDouble getFireSpreadRate() {
		return d_fireSpreadRate;
	}

	public void setFireSpreadRate(UnitDouble rate) {
		d_fireSpreadRate = rate;
		changedEvt();
	}

	/** The exterior conditions of an open vent, or null for the ambient ones. */
	public OpenProps getOpenProps() {
		return d_openProps;
	}

	public void setOpenProps(OpenProps props) {
		d_openProps = props;
		changedEvt();
	}

	public void setOptions(int options, boolean set) {
		// Same bit rules as IObstruction.setOptions; OPT_OUTLINE is the only flag defined here.
		setFlags(options, set);
	}

	public boolean getOptions(int options) {
		return testFlags(options);
	}

	@Override
	public TexOrigin getTextureOrigin() {
		return d_texOrigin;
	}

	@Override
	public void setTextureOrigin(TexOrigin origin) {
		d_texOrigin = origin;
		changedEvt();
	}

	@Override
	public DisplayGeom getDisplayGeom(PyroMod domain, IDisplayProps props) {
		// The vent's own colour wins; the surface colour is used only when that is unset.
		Color color = getColors()[0];
		if (d_surf != null && color == null) color = d_surf.getColor();
		// The last value is 1 with OPT_OUTLINE and 0 without.
		return new DisplayGeom(getGeom(), new IPrimProps.Face(color, d_surf, getOptions(OPT_OUTLINE) ? 1 : 0));
	}

	@Override
	public IFDSObjProps getFragGenerator() {
		return new IFDSObjProps() {
			@Override
			public IFragGenerator getFragGenerator(RasterizationOptions rastOptions) {
				return new IFragGenerator() {
					@Override
					public IGeom transformGeom(IGeom geom) {
						// Vent geometry is used as given, without a transform.
						return geom;
					}

					@Override
					public FDSObject generateFrag(IGeom geom, FaceProps[] faceProps) {
						// Each fragment is a clone of the whole vent, with the same surface,
						// options and exterior.
						Vent frag = (Vent)Vent.this.clone();
						// A fragment that is not a rectangle keeps the whole vent's geometry.
						if (geom instanceof AARectangle)
							frag.d_geom = new VentGeom((AARectangle)geom, d_geom.normal, d_geom.centerPoint, d_geom.louver, d_geom.radius);
						return frag;
					}

					@Override
					public IPrimProps generateDisplayProps(FaceProps fp) {
						// Fragments are drawn without an outline, whatever OPT_OUTLINE says.
						return new IPrimProps.Face(fp.color, fp.surface, 0);
					}
				};
			}

			@Override
			public FaceProps getFace(int ix) {
				// A vent has one face, so every index gives the same surface and colour.
				return new FaceProps(d_surf, getColors()[0]);
			}

			@Override
			public boolean thickenEnabled() {
				// A vent is never thickened.
				return false;
			}
		};
	}

	//// dependencies: the surface, and those of every FDS object

	@Override
	public void takeDepSnapshot(DepList deps) {
		super.takeDepSnapshot(deps);
		// The surface is a required link; null is added too when the vent has none.
		deps.add(DLink.REQUIRED, d_surf);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// A replacement for the surface must be a Surface passing the filter, or null.
		if (old == d_surf)
			eltabex.util.Util.keepIfNullOr(objs, o -> o instanceof Surface && s_surfFilter.test((Surface)o));
		else
			super.removeInvalidReplacements(old, objs);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		if (old == d_surf)
			return new AReplaceRefTask<Surface>(old, replacement) {
				@Override
				protected void set(Surface obj) {
					// Goes through setSurface so a change event fires.
					setSurface(obj);
				}
			};
		return super.taskReplaceDep(old, replacement);
	}
}
