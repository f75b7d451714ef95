package merlin.data;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import merlin.geom.IMerlinGeomSrc;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import melvotra.cad.bim.BIMCoveringType;
import melvotra.cad.bim.BIMTransportType;
import melvotra.cad.bim.BIMType;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.units.UnitDouble;
import melvotra.util.ColorPool;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.Sets;
import melvotra.util.theUtil;

/** this models the information and graphics for an imported object.
 */
public class ImportedGeom extends NamedMerlinObj implements IMerlinGeomSrc, ICompElement, IRestorable {
	static final long serialVersionUID = 1L; 

	/** this option excludes this imported geometry from room
	 * extraction operations.
	 * 
	 * NOTE: this option is deprecated and replaced by the IMPORTED_TYPE field.
	 * It is kept here only for backward compatibility.
	 */
	@Deprecated
	private static final int OPT_EXCLUDE_FROM_ROOM_EXTRACTION = 1;

	/** property types */
	public static final Object PROP_OPTIONS = "OPTIONS";
	public static final Object PROP_MATERIAL = "MATERIAL";
	public static final Object PROP_DISPLAY_PROPS = "DISPLAY_PROPS";
	public static final Object PROP_GEOM = "GEOM";
	public static final IPropertySet.Prop<BIMType> PROP_BIM_TYPE = new IPropertySet.Prop<BIMType>("BIM_TYPE",BIMType.UNKNOWN);
	public static final IPropertySet.Prop<String> PROP_OBJECT_TYPE = new IPropertySet.Prop<String>("OBJECT_TYPE","");
	public static final IPropertySet.Prop<ImportType> PROP_IMPORTED_TYPE = new IPropertySet.Prop<ImportType>("IMPORTED_TYPE",ImportType.OBSTRUCTION);
	public static final IPropertySet.Prop<UnitDouble> PROP_DOOR_WIDTH = new IPropertySet.Prop<UnitDouble>("DOOR_WIDTH",null);
	public static final IPropertySet.Prop<UnitDouble> PROP_DOOR_HEIGHT = new IPropertySet.Prop<UnitDouble>("DOOR_HEIGHT",null);
	public static final IPropertySet.Prop<IGeomNode> PROP_DOOR_VOID = new IPropertySet.Prop<IGeomNode>("DOOR_VOID",null);
	public static final IPropertySet.Prop<Vector3d> PROP_DOOR_DIR = new IPropertySet.Prop<Vector3d>("DOOR_DIR",null);
	public static final IPropertySet.Prop<BIMCoveringType> PROP_COVERING_TYPE = new IPropertySet.Prop<BIMCoveringType>("PROP_COVERING_TYPE",BIMCoveringType.UNKNOWN);
	public static final IPropertySet.Prop<BIMTransportType> PROP_TRANSPORT_TYPE = new IPropertySet.Prop<BIMTransportType>("PROP_TRANSPORT_TYPE",BIMTransportType.UNKNOWN);
	
	/** the property types handled by this class, for lookup */
	static public final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] {
			MerlinData.VISIBILITY,
			NamedMerlinObj.NAME,
			PROP_OPTIONS,
			PROP_MATERIAL,
			PROP_GEOM,
			PROP_BIM_TYPE,
			PROP_OBJECT_TYPE,
			PROP_IMPORTED_TYPE,
			PROP_DOOR_WIDTH,
			PROP_DOOR_HEIGHT,
			PROP_DOOR_VOID,
			PROP_COVERING_TYPE,
			PROP_TRANSPORT_TYPE,
			MerlinData.COLOR,
			MerlinData.OPACITY
	});
	
	/** the geom for this object */
	private Object d_geom;

	/** 
	 * The properties for d_geom (either a single props for all prims or an array for each prim
	 * of its own props)
	 */
	private IPropsSrc d_propsSrc;
	
	/** optional uv data */
	private Object d_uv;

	/** option fields for this obect, combination of OPT_XXXX fields */
	private int d_options;

	/** if true, this object is displayed */
	private boolean d_visible;

	/** the BIM type for this element */
	private BIMType d_bimType;
	
	/** the extended properties */
	private PropertySet d_props;
	
	/** create with name */
	public ImportedGeom(String name) {
		this(name,DisplayGeom.EMPTY);
	}
	
	/** create with name and display geom */
	public ImportedGeom(String name, DisplayGeom dg) {
		this(name,dg.node,dg.props);
	}
	
	/** main constructor */
	public ImportedGeom(String name, IGeomNode geom, 
							IPropsSrc propsSrc) {
		super(name);
		d_geom = geom;
		d_propsSrc = propsSrc;
		d_visible = true;
		d_options = 0;
		d_bimType = BIMType.UNKNOWN;
		d_props = new PropertySet();
	}
	
	/** handle upgrade */
	private void readObject(ObjectInputStream in) 
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		// Before version 0110, d_uv held a separate UV source and d_geom could be a bare IGeom;
		// both are folded into a single IGeomNode here so the rest of the class can cast d_geom to
		// IGeomNode.
		final boolean prior110 = MerlinOIS.isPrior(in,MerlinIO.Version.VER_0110);
		
		// In previous versions, this was an IElemSource<Point2D> -- basically an IGeom with a uvset
		// that defined the UVs for each prim. To facilitate various upgrades, we convert:
		// to trigger upgrade (or if was never set):
		if (d_uv==null && prior110) d_uv = Elements.NO_UV;
		// if this is a deprecated version:
		if (prior110) {
			// grab the old field
			final IElemSource<Point2d> uvSrc = (IElemSource<Point2d>) d_uv;
			// clear it
			d_uv = null;
			// if it was old IGeom, wrap it in a node:
			if (d_geom instanceof IGeom) d_geom = GeomNodeUtil.newNode((IGeom)d_geom,Elements.NONE);
			else assert(d_geom instanceof IGeomNode);
			// now, if we had a uvsrc, apply it:
			if (uvSrc!=Elements.NO_UV) {
				@SuppressWarnings("hiding")
				final IElemSource<Point2d> uv = uvSrc;
				// The UV source is indexed per prim, so each prim's texture coordinates come from
				// the old source at the same prim index.
				d_geom = ((IGeomNode)d_geom)
					.applyUVElements("uvset",(pix,oldUV) -> uv.getPrimSource(pix));
			}
			// finally, prune the geom to remove any nil nodes left to hold the tex coords:
			d_geom = ((IGeomNode)d_geom).prune();
		}
		// Fields added after a file was written come back null from defaultReadObject, so they get
		// the same defaults the constructor sets.
		if (d_bimType==null) d_bimType = BIMType.UNKNOWN;
		if (d_props==null) d_props = new PropertySet();

		// upgrade options to control config
		if (MerlinOIS.isPrior(in,MerlinIO.Version.VER_0133)) {
			// Files written before version 0133 kept the room-extraction exclusion in the options
			// bits; it is moved into the imported type and the bit is cleared so the deprecated
			// flag is never seen again after loading.
			if ((d_options&OPT_EXCLUDE_FROM_ROOM_EXTRACTION)==OPT_EXCLUDE_FROM_ROOM_EXTRACTION) {
				setImportedType(ImportType.IGNORED);
				d_options &= ~OPT_EXCLUDE_FROM_ROOM_EXTRACTION;
			} else {
				// Older files without the flag get the imported type derived from the BIM type,
				// which has already been defaulted above so the switch never sees a null.
				setImportedType(getImportedTypeFromBIMType());
			}
		}
	}
	
	/** get the default imported type for the current bim type */
	public ImportType getImportedTypeFromBIMType() {
		// Only the BIM types listed here map to a specific imported type; Covering and
		// TransportElement also look at their subtype property, and any other subtype falls back
		// to OBSTRUCTION.
		switch (d_bimType) {
		case Ramp: return ImportType.RAMP;
		case RampFlight: return ImportType.RAMP;
		case Slab: return ImportType.FLOOR;
		case Covering: return get(PROP_COVERING_TYPE)==BIMCoveringType.FLOORING?
								ImportType.FLOOR:
								ImportType.OBSTRUCTION;
		case Stair: return ImportType.STAIR;
		case StairFlight: return ImportType.STAIR;
		case Door: return ImportType.DOOR;
		case TransportElement: 
			switch(get(PROP_TRANSPORT_TYPE)) {
			case ESCALATOR: return ImportType.ESCALATOR;
			case MOVINGWALKWAY: return ImportType.MOVING_WALKWAY;
			default: return ImportType.OBSTRUCTION;
			}
		}
		// Any other element type, or an unknown one, counts as an obstruction; BIM types outside
		// the Element tree are ignored.
		return isA(BIMType.Element)||isA(BIMType.UNKNOWN)? ImportType.OBSTRUCTION : ImportType.IGNORED;
	}
	
	/** set the BIM type for this element, see BIMType */
	public void setBIMType(BIMType type) {
		// Setting the same type again fires no change event.
		if (d_bimType==type) return;
		d_bimType = type;
		changedEvt();
	}

	/** get the BIM type for this element, see BIMType */
	public BIMType getBIMType() {
		return d_bimType;
	}
	
	/** get the imported type for this element, see ImportType */
	public ImportType getImportedType() {
		return get(PROP_IMPORTED_TYPE);
	}

	/** set the imported type for this element, see ImportType */
	public void setImportedType(ImportType type) {
		set(PROP_IMPORTED_TYPE,type);
	}

	
	/** set one of our props */
	public <T> void set(IPropertySet.Prop<T> prop, T val) {
		// The BIM type lives in d_bimType instead of the property set, so both set and get route
		// it there to keep a single copy.
		if (prop==PROP_BIM_TYPE) {
			setBIMType((BIMType)val); 
			return;
		}
		d_props.set(prop,val);
		changedEvt(prop);
	}

	/** get one of our props */
	public <T> T get(IPropertySet.Prop<T> prop) {
		if (prop==PROP_BIM_TYPE) return (T)getBIMType();
		return (T)d_props.get(prop);
	}

	
	/** return true if this BIM type is a or an ancestor of the given bim type */
	public boolean isA(BIMType type) { return type.isAncestorOf(getBIMType()); }
	
	/** return true if this BIM type is the given imported type */
	public boolean isA(ImportType type) { return getImportedType()==type; }

	/** return true if this element should be ignored during model generation */
	public boolean isIgnoredInModelGeneration() { 
		return getImportedType()==ImportType.IGNORED;
	}


	/** set an arbitrary set of options for this object */
	public void setOptions(boolean state, int options) {
		// With state true the given bits are set, otherwise they are cleared; nothing happens and
		// no event fires when the result is unchanged.
		int newOpts = state?
				d_options | options :
				d_options & ~options;
		if (newOpts==d_options) return;
		d_options = newOpts;
		changedEvt();
	}
	
	/** return true if all the given options are set */
	public boolean getOptions(int options) { 
		// Every bit in the mask must be set; a mask of 0 always returns true.
		return (d_options&options)==options;
	}
		
	/* (non-Javadoc)
	 * @see merlin.data.AMerlinObj#clone()
	 */
	@SneakyThrows
	@Override
	public Object clone() {
		ImportedGeom clone = (ImportedGeom)super.clone();
		// the geom is aliased rather than cloned
		// deep clone of the extended properties
		clone.d_props = d_props.clone();
		return clone;
	}

	/* (non-Javadoc)
	 * @see merlin.data.IRestorable#restoreFrom(java.lang.Object)
	 */
	@Override
	public void restoreFrom(Object obj) {
		// Objects of another class are ignored. The fields are taken over by reference, and
		// updates are paused so the whole restore sends one change notification.
		if (!(obj instanceof ImportedGeom)) return;
		ImportedGeom ig = (ImportedGeom)obj;
		pauseUpdates();
		setName(ig.getName());
		d_geom = ig.d_geom;
		d_propsSrc = ig.d_propsSrc;
		d_visible = ig.d_visible;
		d_bimType = ig.d_bimType;
		d_props = ig.d_props;
		resumeUpdates();
	}

	/* (non-Javadoc)
	 * @see merlin.data.IRestorable#getRestoreObj()
	 */
	@Override
	public Object getRestoreObj() {
		return clone();
	}

	/* (non-Javadoc)
	 * @see merlin.geom.IMerlinGeomSrc#getDisplayGeom(melvotra.scene3d.geom.IDisplayProps)
	 */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) { 
		// The display props argument is not used; the stored geometry and props are returned as
		// they are.
		return new DisplayGeom((IGeomNode)d_geom,d_propsSrc);
	}

	/** get the display geom without display props */
	public DisplayGeom getDisplayGeom() { 
		return getDisplayGeom(null);
	}
	
	/** set the geom and display props from the given display geom */
	public void setDisplayGeom(DisplayGeom dg) { 
		// Pausing updates makes the geometry and props change count as one notification.
		pauseUpdates();
		setGeom(dg.node);
		setDisplayProps(dg.props);
		resumeUpdates();
	}

	/* (non-Javadoc)
	 * @see merlin.geom.IMerlinGeomSrc#getPickGeom()
	 */
	@Override
	public DisplayGeom getPickGeom() {
		return getDisplayGeom();
	}
	
	/* (non-Javadoc)
	 * @see merlin.geom.IMerlinGeomSrc#getGeom()
	 */
	@Override
	public IGeomNode getGeom() {
		return (IGeomNode)d_geom;
	}
	
	/* (non-Javadoc)
	 * @see merlin.geom.IMerlinGeomSrc#setGeom(melvotra.geometry.objs.node.IGeomNode)
	 */
	@Override
	public void setGeom(IGeomNode geom) {
		d_geom = geom;
		changedEvt();
	}
	
	/** set the display props for the geom */
	public void setDisplayProps(IPropsSrc props) {
		d_propsSrc = props;
		changedEvt();
	}
	
	/** get the display props for the geom */
	public IPropsSrc getDisplayProps() { 
		return d_propsSrc;
	}
	
	/* (non-Javadoc)
	 * @see merlin.geom.IMerlinGeomSrc#isVisible()
	 */
	@Override
	public boolean isVisible() { 
		return d_visible;
	}

	/* (non-Javadoc)
	 * @see merlin.geom.IMerlinGeomSrc#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) { 
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}
	
	/** creates a nonuniform color for the display pane to detect and give suitable ui */
	static private class NonUniformColor extends Color {
		public final IPropsSrc originalProps;
		public NonUniformColor(Color subColor, IPropsSrc originalProps) {
			super(subColor.getRed(),subColor.getGreen(),subColor.getBlue(),subColor.getAlpha());
			this.originalProps = originalProps;
		}
	}

	
	/** creates a nonuniform opacity for the display pane to detect and give suitable ui */
	static private class NonUniformOpacity implements IOpacity {
		public final IPropsSrc originalProps;
		public NonUniformOpacity(IPropsSrc originalProps) {
			this.originalProps = originalProps;
		}
		
		@Override
		public float getValue() {
			// Alpha runs 0-255 and is scaled to 0..1, e.g. 128 gives about 0.502.
			return originalProps.get(0).getColor().getAlpha()/255.0f;
		}
	}

	/* (non-Javadoc)
	 * @see merlin.data.ICompElement#getPropTypes(int)
	 */
	@Override
	public Set<Object> getPropTypes(int options) { return PROP_TYPES; }

	/* (non-Javadoc)
	 * @see merlin.data.ICompElement#getProperty(java.lang.Object)
	 */
	@Override
	public Object getProperty(Object property) {
		if (property==MerlinData.VISIBILITY) return isVisible();
		if (property==NamedMerlinObj.NAME) return getName();
		if (property==PROP_OPTIONS) return d_options;
		if (property==PROP_DISPLAY_PROPS) return getDisplayProps();
		if (property==PROP_GEOM) return getGeom();
		if (property==PROP_MATERIAL) {
			// The props source is walked in runs of prims that share the same props, so each run
			// is filled with one material at a time.
			int numPrims = getGeom().getNumPrims(7);
			IMaterial[] mats = new IMaterial[numPrims];
			for (int offset=0; offset<numPrims;) {
				final IMaterial pmat = d_propsSrc.get(offset).getMaterial();
				final int ucount = d_propsSrc.getUniformCount(offset,numPrims-offset);
				Arrays.fill(mats,offset,offset+ucount,pmat);
				offset += ucount;
			}
			return mats;
		}
		if (property==MerlinData.COLOR) {
			int numPrims = getGeom().getNumPrims(7);
			// Geometry with no prims reports white.
			if (numPrims==0) return Color.WHITE;
			Color c = null;
			for (int offset=0; offset<numPrims;) {
				final Color pc = d_propsSrc.get(offset).getColor();
				// Alpha is forced to 255 so that only RGB is compared; opacity is reported on its
				// own.
				final Color pc1 = new Color(pc.getRed(),pc.getGreen(),pc.getBlue(),255);
				if (c==null) c = pc1;
				else if (!c.equals(pc1)) return new NonUniformColor(c,d_propsSrc);
				offset += d_propsSrc.getUniformCount(offset,numPrims-offset);
			}
			return c;
		}
		if (property==MerlinData.OPACITY) {
			int numPrims = getGeom().getNumPrims(7);
			// Geometry with no prims reports opacity 0.
			if (numPrims==0) return new Opacity(0.0f);
			Float alpha = null;
			for (int offset=0; offset<numPrims;) {
				Color c = d_propsSrc.get(offset).getColor();
				final float pAlpha = c.getAlpha()/255.0f;
				if (alpha==null) alpha = pAlpha;
				else if (!theUtil.eq(alpha,pAlpha,0.0)) return new NonUniformOpacity(d_propsSrc);
				offset += d_propsSrc.getUniformCount(offset,numPrims-offset);
			}
			return new Opacity(alpha);
		}
		if (property instanceof IPropertySet.Prop) {
			return get((IPropertySet.Prop)property);
		}
		return NOT_SUPPORTED;
	}

	/* (non-Javadoc)
	 * @see merlin.data.ICompElement#setProperty(java.lang.Object, java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object property, T value) {
		if (property==MerlinData.VISIBILITY) setVisible((Boolean)value);
		else if (property==NamedMerlinObj.NAME) setName((String)value);
		else if (property==PROP_OPTIONS) {
			final int options = (Integer)value;
			if (options==d_options) return;
			d_options = options;
			changedEvt();
		} else if (property==PROP_DISPLAY_PROPS) setDisplayProps((IPropsSrc)value);
		else if (property==PROP_GEOM) {
			setGeom((IGeomNode)value);
		}
		else if (property==PROP_MATERIAL) {
			IMaterial[] mats = (IMaterial[])value;
			PropsBuilder propsBuilder = new PropsBuilder();
			// A single material is applied to every prim; otherwise the array must have one entry
			// per prim.
			final int numPrims = mats.length!=1? 
					mats.length : 
					getGeom().getNumPrims(7);
			assert(numPrims==getGeom().getNumPrims(7));
			for (int offset=0; offset<numPrims;) {
				IPrimProps pprops = d_propsSrc.get(offset);
				final int ucount = d_propsSrc.getUniformCount(offset,numPrims-offset);
				if (mats.length==1) {
					if (pprops.getMaterial()!=mats[0]) pprops = pprops.setMaterial(mats[0]);
					propsBuilder.add(pprops,ucount);
					offset += ucount;
				} else {
					// Inside a uniform run each prim may get a different material, so props are
					// added one prim at a time.
					for (int m=offset; m<offset+ucount; m++) {
						final IPrimProps newPProps = pprops.getMaterial()!=mats[m]? pprops.setMaterial(mats[m]) : pprops;
						propsBuilder.add(newPProps);
					}
					offset += ucount;
				}
			}
			setDisplayProps(propsBuilder.finalizeProps());
		}
		else if (property==MerlinData.COLOR) {
			Color c = (Color)value;
			if (c instanceof NonUniformColor) {
				// A mixed color coming back from the UI puts back the per-prim props it was made
				// from, instead of applying one color.
				setDisplayProps(((NonUniformColor)c).originalProps); //not so useful, but oh well...
				return;
			}
			PropsBuilder props = new PropsBuilder();
			int numPrims = getGeom().getNumPrims(7);
			for (int offset=0; offset<numPrims; ) {
				IPrimProps pprops = d_propsSrc.get(offset);
				final int uniformCount = d_propsSrc.getUniformCount(offset,numPrims-offset);
				Color oldColor = pprops.getColor();
				final int alpha = oldColor.getAlpha();
				// Each prim's alpha is kept so a color change does not alter opacity; a null color
				// means white.
				final Color newColor = 
						c==null? new Color(255,255,255,alpha) :
								new Color(c.getRed(),c.getGreen(),c.getBlue(),alpha);
				if (!newColor.equals(oldColor)) 
					pprops = pprops.setColor(ColorPool.get(newColor));
				props.add(pprops,uniformCount);
				offset += uniformCount;
			} // for offset,numprims
			setDisplayProps(props.finalizeProps());
		} // if setting color
		else if (property==MerlinData.OPACITY) {
			if (value instanceof NonUniformOpacity) {
				setDisplayProps(((NonUniformOpacity) value).originalProps);
				return; // not so useful, but oh well
			}
			float val = ((IOpacity)value).getValue();
			// Opacity 0..1 is truncated to 0-255, e.g. 0.5 gives 127; only runs whose alpha
			// differs get new props.
			final int alpha = (int)(val*255.0f);
			PropsBuilder props = new PropsBuilder();
			int numPrims = getGeom().getNumPrims(7);
			for (int offset=0; offset<numPrims;) {
				IPrimProps pprops = d_propsSrc.get(offset);
				final int uniformCount = d_propsSrc.getUniformCount(offset,numPrims-offset);
				Color c = pprops.getColor();
				if (alpha!=c.getAlpha()) {
					c = new Color(c.getRed(),c.getGreen(),c.getBlue(),alpha);
					pprops = pprops.setColor(ColorPool.get(c));
				}
				props.add(pprops,uniformCount);
				offset += uniformCount;
			} // for offset,numprims
			setDisplayProps(props.finalizeProps());
		} // if setting opacity
		else if (property instanceof IPropertySet.Prop) set((IPropertySet.Prop)property,value);
	}

	
}
