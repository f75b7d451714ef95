/*
 * Describes one deprecated stop in a camera tour: the time to reach it (TREACH, default 10 s), the
 * time to wait there (TWAIT, default 0 s), and the camera view as a CameraRecord under CAMDATA.
 * All three are kept in a private PropertySet. Its name is not stored but derived from its
 * position among the children of the nearest enclosing CameraTour in the domain's hierarchy. It is
 * never visible and has no geometry, and setName, setVisible and setGeom ignore their arguments.
 */
package merlin.data.camera;

import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.Sets;
import melvotra.util.theUtil;

@Deprecated
public class CameraTourKeyFrame extends AMerlinObj
	implements ICameraObj, IMerlinGeomSrc, IRestorable, IViewObj
{
	static final long serialVersionUID = 1L;
	
	public static final IPropertySet.Prop<UnitDouble> TREACH = new IPropertySet.Prop<>(0, new UnitDouble(10, SI.SECOND));  // t to get to point
	public static final IPropertySet.Prop<UnitDouble> TWAIT = new IPropertySet.Prop<>(1, new UnitDouble(0, SI.SECOND));
	/**
	 * CAMDATA defaults to null and is left out of PROPS, so getPropTypes omits it. getProperty and
	 * setProperty still accept it, since they take any Prop.
	 */
	public static final IPropertySet.Prop<CameraRecord> CAMDATA = new IPropertySet.Prop<>(2, null);
	
	public static final Set<IPropertySet.Prop<?>> PROPS = Sets.fromArrayLHS(TREACH, TWAIT);
	public static final Set<Object> ALL_PROPS = Sets.appendLHS(PROPS, NamedMerlinObj.NAME);
	
	private PropertySet d_props = new PropertySet();
	
	
	public void setCameraState(CameraRecord cs) {
		set(CAMDATA, cs);
	}
	public CameraRecord getCameraState() {
		return get(CAMDATA);
	}
	
	// ICompElement
	public Set<Object> getPropTypes(int options) { return ALL_PROPS; }
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		// A NAME value goes to setName, which ignores it, so the name stays derived from tour
		// position.
		if (property == NamedMerlinObj.NAME) setName((String)value);
		else if (property instanceof IPropertySet.Prop) set((IPropertySet.Prop<T>) property, value);
	}
	@SuppressWarnings("unchecked")
	public Object getProperty(Object property) {
		if (property == NamedMerlinObj.NAME) return getName();
		else if (property instanceof IPropertySet.Prop) return get((IPropertySet.Prop<Object>) property);
		else return ICompElement.NOT_SUPPORTED;
	}
	
	// IPropertySet
	public <T> T get(IPropertySet.Prop<T> prop) { return d_props.get(prop); }
	public <T> void set(IPropertySet.Prop<T> prop, T val) {
		// Only a changed value is stored and announced through changedEvt.
		if (!theUtil.equal(val, get(prop))) {
			d_props.set(prop, val);
			changedEvt(prop);
		}
	}
	public <T> void remove(IPropertySet.Prop<T> prop) {
		if (d_props.isDefined(prop)) {
			d_props.remove(prop);
			changedEvt(prop);
		}
	}
	
	public Object clone() {
		try {
			CameraTourKeyFrame clone = (CameraTourKeyFrame) super.clone();
			// The copy gets its own clone of d_props so it does not share the original's property
			// set.
			clone.d_props = d_props.clone();
			return clone;
		} catch (Throwable e) { throw rethrow(e); }
	}
	// IRestorable
	public Object getRestoreObj() { return clone(); }
	public void restoreFrom(Object obj) {
		// Unlike Camera.restoreFrom, there is no pause around the update and the name is not
		// copied; one changedEvt follows the props replacement.
		if (!(obj instanceof CameraTourKeyFrame)) return;
		CameraTourKeyFrame kf = (CameraTourKeyFrame)obj;
		d_props = kf.d_props.clone();
		changedEvt();
	}
	
	// ICameraObj
	public String getName() {
		// Returns "" when there is no MerlinData domain or no CameraTour ancestor. For example, a
		// frame at index 2 of its tour yields the localized "Tour View %d" formatted with 3, i.e.
		// "Tour View 3" untranslated; a negative index gives plain "Tour View".
		MerlinData md = (MerlinData)getDomain();
		if (md == null) return "";
		Object parent = md.hierarchy.getParent(this);
		while (parent != null && !(parent instanceof CameraTour))
			parent = md.hierarchy.getParent(parent);
		if (parent == null) return "";
		CameraTour script = (CameraTour)parent;
		int ix = script.indexOf(this);
		if (ix >= 0) return String.format(Intl.intl("Tour View %d"), ix + 1);
		else return Intl.intl("Tour View");
	}
	public void setName(String name) {
		return;
	}
	
	// IVisibleObj
	public boolean isVisible() { return false; }
	public void setVisible(boolean visible) {
		return;
	}
	// IGeomSrc
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return DisplayGeom.EMPTY;
	}
	
	// IMutableGeomSrc
	public void setGeom(IGeomNode geom) {
		return;
	}
	public IGeomNode getGeom() {
		return GeomNodeUtil.EMPTY_NODE;
	}
	
	/** Rethrows any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
