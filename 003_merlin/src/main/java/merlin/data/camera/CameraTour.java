/*
 * Holds a deprecated camera tour: a GeomComposite whose children may only be CameraTourKeyFrame
 * objects. It also keeps its own PropertySet of tour settings: start time, loop, repeat and
 * Catmull-Rom spline type. setProperty and getProperty send any Prop key to that set and every
 * other key to GeomComposite. The tour draws nothing, reports an empty geometry node and ignores
 * setGeom.
 */
package merlin.data.camera;

import java.util.Set;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import melvotra.geometry.objs.CatmullRomSpline;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.Sets;
import melvotra.util.TypeFilter;
import melvotra.util.theUtil;

@Deprecated
public class CameraTour extends GeomComposite<CameraTourKeyFrame>
	implements ICameraObj, IMerlinGeomSrc, IPropertySet, IRestorable
{
	static final long serialVersionUID = 1L;
	
	public static final Prop<UnitDouble> TSTART = new Prop<>(0, new UnitDouble(0, SI.SECOND));
	public static final Prop<Boolean> LOOP = new Prop<>(1, Boolean.FALSE);
	public static final Prop<Boolean> REPEAT = new Prop<>(2, Boolean.FALSE);
	public static final Prop<CatmullRomSpline.Type> CRSTYPE =
		new Prop<>(3, CatmullRomSpline.Type.CHORDAL);
	
	/**
	 * getPropTypes reports the superclass's property types plus these four tour settings.
	 */
	public static final Set<Object> LOCAL_PROPS = Sets.appendLHS(GeomComposite.PROP_TYPES,
		TSTART, LOOP, REPEAT, CRSTYPE);
	
	private PropertySet d_props = new PropertySet();
	
	
	/**
	 * Being private, this constructor cannot be called from other classes.
	 */
	private CameraTour(String name) { super(name); }
	
	private static final Predicate<ICompElement> s_filter = new TypeFilter(CameraTourKeyFrame.class);
	public Predicate<ICompElement> getFilter() { return s_filter; }
	
	public Composite<?> newGroup(String name) {
		// A null group means a tour offers no sub-groups.
		return null;
	}
	
	@Override public void add(ICompElement obj) {
		// Children that fail the key-frame filter are dropped without error.
		if (!getFilter().test(obj)) return;
		super.add(obj);
	}
	
	@Override
	public Object clone() {
		CameraTour clone = (CameraTour)super.clone();
		// The shallow clone would share d_props, so the copy gets its own clone of it.
		clone.d_props = d_props.clone();
		return clone;
	}
	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof CameraTour)) return;
		
		pauseUpdates();
		CameraTour c = (CameraTour)obj;
		// The composite part is restored first through the superclass; then the name and the
		// tour's own props are replaced.
		super.restoreFrom(obj);
		setName(c.getName());
		d_props = c.d_props.clone();
		changedEvt();
		resumeUpdates();
	}
	
	// ICompElement
	public Set<Object> getPropTypes(int options) { return LOCAL_PROPS; }
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		// Every Prop instance lands in this tour's own set, even one not listed in LOCAL_PROPS.
		if (property instanceof Prop) set((Prop<T>) property, value);
		else super.setProperty(property,  value);
	}
	@SuppressWarnings("unchecked")
	public Object getProperty(Object property) {
		if (property instanceof Prop) return get((Prop<Object>)property);
		else return super.getProperty(property);
	}
	
	// IPropertySet
	public <T> T get(Prop<T> prop) { return d_props.get(prop); }
	public <T> boolean isDefined(Prop<T> prop) { return d_props.isDefined(prop); }
	public <T> void set(Prop<T> prop, T val) {
		// The value is stored and an event fired only when it differs from the current one.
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
	
	// IGeomSrc
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// A tour has no drawable shape of its own, so an empty geometry is returned.
		return DisplayGeom.EMPTY;
	}
	
	// IMutableGeomSrc
	public void setGeom(IGeomNode geom) {
		return;
	}
	public IGeomNode getGeom() {
		return GeomNodeUtil.EMPTY_NODE;
	}

}
