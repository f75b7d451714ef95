/*
 * Models a named camera whose view, security flag and pan/tilt/zoom limits are stored as typed
 * Prop entries in one PropertySet. Any entry still missing is filled from its Prop's default, both
 * at construction and after deserialization. The whole view (location, reference point, up vector,
 * zoom, clipping planes and frustum) is one CameraRecord under PROP_CAMDATA, which getCameraState
 * and setCameraState expose to the IViewObj defaults. readObject upgrades older serialized layouts
 * before the defaults are applied. Editors reach the values through setProperty and getProperty,
 * and undo works by cloning in getRestoreObj and copying back in restoreFrom.
 */
package merlin.data.camera;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.NonSI;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.Sets;
import melvotra.util.theUtil;

public class Camera extends NamedMerlinObj implements IPropertySet, ICameraObj,
	IRestorable, IMerlinGeomSrc, IViewObj
{
	static final long serialVersionUID = 1L;
	
	// enums
	public static enum Type { ORTHO, PERSPECTIVE };
	
	// props
	public static final Prop<Type> PROP_TYPE = new Prop<>(1, Type.PERSPECTIVE);
	/**
	 * PROP_TYPE and the per-field view props from here to PROP_FOV are not in LOCAL_PROPS. They
	 * are only read by readObject to build a CameraRecord from older data, and are then removed.
	 */
	public static final Prop<Point3d> PROP_LOC = new Prop<>(2, new Point3d(0, 0, 1));
	public static final Prop<Point3d> PROP_REF = new Prop<>(3, new Point3d(0, 0, 0));
	public static final Prop<Vector3d> PROP_UP = new Prop<>(4, new Vector3d(0, 1, 0));
	public static final Prop<double[]> PROP_CLIP =
		new Prop<>(5, new double[] { 0.1, Double.POSITIVE_INFINITY });
	public static final Prop<Double> PROP_ZOOM = new Prop<>(6, 1.0);
	public static final Prop<Point2d> PROP_ZOOM_LOC = new Prop<>(7, new Point2d(0, 0));
	public static final Prop<Double> PROP_FOV =
		new Prop<>(8, UnitDouble.convert(65.0, NonSI.DEGREE_ANGLE, Geometry.ANGLE_UNIT));
	
	public static final Prop<Boolean> PROP_SECURITY = new Prop<>(9, Boolean.FALSE);
	/**
	 * Default limits: pan is unbounded both ways with max speed π/4, tilt is limited to [-π/2, 0]
	 * at π/4, and zoom runs from 1.0 upward at speed 2.0.
	 */
	public static final Prop<PTZSpec> PROP_PAN_INFO =
		new Prop<>(10, new PTZSpec(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
			Math.PI / 4.0));
	public static final Prop<PTZSpec> PROP_TILT_INFO =
		new Prop<>(11, new PTZSpec(-Math.PI / 2.0, 0, Math.PI / 4.0));
	public static final Prop<PTZSpec> PROP_ZOOM_INFO =
		new Prop<>(12, new PTZSpec(1.0, Double.POSITIVE_INFINITY, 2.0));
	public static final Prop<Vector3d> PROP_PTZ_ORIENT = new Prop<>(13, GeomConstants.VEC3D_ZPOS);
	
	/**
	 * This default mirrors the legacy per-field defaults: location (0,0,1) looking at the origin,
	 * up +Y, zoom 1, near 0.1, far infinite, and a perspective frustum of 65 degrees passed
	 * through Math.toRadians.
	 */
	public static final Prop<CameraRecord> PROP_CAMDATA = new Prop<>(14,
		new CameraRecord(new Point3d(0, 0, 1), new Point3d(0, 0, 0), new Vector3d(0, 1, 0), 1.0,
			new Point2d(0, 0), 0.1, Double.POSITIVE_INFINITY,
			new PerspectiveCamera.FrustumRecord(Math.toRadians(65.0))));
	
	/**
	 * initDefaults fills exactly these props, and setProperty and getProperty route them to
	 * d_props. ALL_PROPS adds name and visibility, which are kept outside d_props.
	 */
	public static final Set<Prop<? extends Serializable>> LOCAL_PROPS = Sets.fromArrayLHS(
		PROP_CAMDATA, PROP_SECURITY, PROP_PAN_INFO, PROP_TILT_INFO, PROP_ZOOM_INFO,
		PROP_PTZ_ORIENT);
	public static final Set<Object> ALL_PROPS = Sets.appendLHS(LOCAL_PROPS, NAME, MerlinData.VISIBILITY);
	
	private PropertySet d_props = new PropertySet();
	/**
	 * Visibility lives in this field, not in d_props, so restoreFrom leaves it as it is.
	 */
	private boolean d_visible = true;
	
	public static class PTZSpec implements Serializable {
		static final long serialVersionUID = 1L;
	
		public final double rangeMin, rangeMax;
		public final double maxSpeed;
		
		public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
			this.maxSpeed = maxSpeed;
		}
		
		public boolean equals(Object obj) {
			return obj == this || obj instanceof PTZSpec
				&& ((PTZSpec)obj).rangeMin == rangeMin && ((PTZSpec)obj).rangeMax == rangeMax
				&& ((PTZSpec)obj).maxSpeed == maxSpeed;
		}
		public int hashCode() {
			// Because ^ binds looser than +, the constant is XORed with the sum of the three field
			// hashes; equal specs therefore hash alike.
			return 0xFE2323A9 ^ theUtil.hashCode(rangeMin) + theUtil.hashCode(rangeMax)
				+ theUtil.hashCode(maxSpeed);
		}
	}
	
	
	/** Constructor. */
	@SuppressWarnings("deprecation")
	public Camera(String name) {
		super(name);
		initDefaults();
	}
	
	private void initDefaults() {
		// Only undefined props are set, so values read from a stream survive; after readObject
		// this supplies props that older data lacked.
		for (Prop<?> prop : LOCAL_PROPS)
			if (!d_props.isDefined(prop))
				d_props.set(prop, prop.defVal);
	}
	
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		Map<Object,Object> map = d_props.getMap();
		@SuppressWarnings({ "unchecked", "cast" })
		Prop<PTZSpec>[] legProps = new Prop[] { PROP_PAN_INFO, PROP_TILT_INFO, PROP_ZOOM_INFO };
		for (Prop<PTZSpec> prop : legProps) {
			Object val = map.get(prop.key);
			// Older data stored the pan/tilt/zoom limits as a double[] {min, max}. Such an array
			// is turned into a PTZSpec whose max speed comes from the prop's default, e.g. a
			// legacy tilt {-1.2, 0} becomes PTZSpec(-1.2, 0, π/4).
			if (val instanceof double[]) {
				double[] dval = (double[]) val;
				PTZSpec spec = new PTZSpec(dval[0], dval[1], prop.defVal.maxSpeed);
				map.put(prop.key, spec);
			}
		}
		
		// A defined PROP_LOC marks the older per-field layout. Its values are folded into one
		// CameraRecord, with PROP_TYPE choosing a perspective or ortho frustum built from
		// PROP_FOV, and PROP_CLIP[0] and [1] giving the near and far planes.
		if (d_props.isDefined(PROP_LOC)) {
			Object frustum;
			if (get(PROP_TYPE) == Camera.Type.PERSPECTIVE)
				frustum = new PerspectiveCamera.FrustumRecord(get(PROP_FOV));
			else
				frustum = new OrthoCamera.FrustumRecord(get(PROP_FOV));
			
			CameraRecord cr = new CameraRecord(get(PROP_LOC), get(PROP_REF), get(PROP_UP),
				get(PROP_ZOOM), get(PROP_ZOOM_LOC), get(PROP_CLIP)[0],
				get(PROP_CLIP)[1], (CameraRecord.IFrustumRecord) frustum);
			set(PROP_CAMDATA, cr);
			
			@SuppressWarnings({ "unchecked", "cast" })
			Prop<?>[] legCamdataProps = { PROP_LOC, PROP_REF, PROP_UP, PROP_CLIP, PROP_ZOOM,
				PROP_ZOOM_LOC, PROP_TYPE, PROP_FOV };
			// Removing the legacy keys keeps them from being written again, and because PROP_LOC
			// is then undefined this branch is skipped on the next load.
			for (Prop<?> legProp : legCamdataProps)
				d_props.remove(legProp);
		}
		
		// This runs last so migrated values are not overwritten, and any prop still absent gets
		// its default.
		initDefaults();
	}
	
	public Camera clone() {
		try {
			// Object.clone copies fields shallowly, so d_props is replaced by its own clone;
			// otherwise both cameras would hold the same property set.
			Camera clone = (Camera) super.clone();
			clone.d_props = d_props.clone();
			return clone;
		} catch (Throwable e) { throw rethrow(e); }
	}
	
	// IRestorable
	public Object getRestoreObj() {
		return clone();
	}
	public void restoreFrom(Object obj) {
		// Objects other than Camera are ignored.
		if (!(obj instanceof Camera)) return;
		
		pauseUpdates();
		Camera c = (Camera)obj;
		setName(c.getName());
		// Only the name and properties are copied over; d_visible is not touched.
		d_props = c.d_props.clone();
		changedEvt();
		resumeUpdates();
	}
	
	public <T> T get(Prop<T> prop) { return d_props.get(prop); }
	public <T> void set(Prop<T> prop, T val) {
		// An event fires only when theUtil.equal reports a change, so setting the current value
		// again is silent; setCameraState goes through this path as well.
		if (!theUtil.equal(val, get(prop))) {
			d_props.set(prop, val);
			changedEvt(prop);
		}
	}
	public <T> void remove(Prop<T> prop) {
		if (d_props.isDefined(prop)) {
			d_props.remove(prop);
			changedEvt(prop);
		}
	}
	public <T> boolean isDefined(Prop<T> prop) {
		return d_props.isDefined(prop);
	}
	
	public void setCameraState(CameraRecord cs) {
		set(PROP_CAMDATA, cs);
	}
	public CameraRecord getCameraState() {
		return get(PROP_CAMDATA);
	}
	
	// ICompElement
	public Set<Object> getPropTypes(int options) { return ALL_PROPS; }
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		// Keys outside LOCAL_PROPS, NAME and VISIBILITY are ignored here, including the legacy
		// view props. getProperty answers NOT_SUPPORTED for them.
		if (LOCAL_PROPS.contains(property))
			set((Prop<T>)property, (T)value);
		else if (property == NAME)
			setName((String)value);
		else if (property == MerlinData.VISIBILITY)
			setVisible((Boolean)value);
	}
	@SuppressWarnings("unchecked")
	public Object getProperty(Object property) {
		if (LOCAL_PROPS.contains(property))
			return get((Prop<Object>)property);
		else if (property == NAME)
			return getName();
		else if (property == MerlinData.VISIBILITY)
			return isVisible();
		return ICompElement.NOT_SUPPORTED;
	}
	
	// IGeomSrc
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// getGeom is the IViewObj default, a point at the current camera location, which is drawn
		// as a pink vertex of size 10.
		IGeomNode p = getGeom();
		IPrimProps pprops = new IPrimProps.Vertex(Color.PINK, 10);
		return new DisplayGeom(p, pprops);
	}
	
	public boolean isVisible() { return d_visible; }
	public void setVisible(boolean visible) {
		// The early return avoids an event when visibility does not change.
		if (d_visible == visible) return;
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}
	
	/** Rethrows any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable, even a checked
		// CloneNotSupportedException, propagates unchanged. The method never returns normally, and
		// its RuntimeException return type lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
