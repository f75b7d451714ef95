/*
 * Named model object holding a geometry node with a per-primitive display property source, plus
 * visibility, a description and a fixed BIM type. Edits go through setters that fire change
 * events. readObject upgrades older streams to the current layout. The object tracks the materials
 * referenced by its props as weak dependencies. When a material is replaced, the props and
 * geometry are rewritten together as one undoable task. colorProp exposes per-primitive colors for
 * composite editing.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Set;

import javax.vecmath.Point2d;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.geom.TexCoordGenerator;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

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
import melvotra.scene3d.geom.PropsUtil;
import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class GenericGeomSrc extends NamedPyroObject implements IModelObj, IDirectDependent {

	static final long serialVersionUID = 1L;

	/**
	 * Typed as Object because older streams stored a bare IGeom here; readObject converts it so
	 * the cast in getGeom holds after loading.
	 */
	private Object d_geom; // IGeom -> IGeomNode after 87

	@Deprecated
	private Object d_texMapper; // IElemSource<Point2d>

	@SkipDep
	private IPropsSrc d_props;

	private boolean d_visible;

	private String d_description;

	private final BIMType d_bimType;

	/** Per-face color property, either one color for all faces or one per face. */
	public static final Composite.IObjectProp colorProp;

	static {
		TVEntryPoint.registerReferencedUpdateTypes(Material.class);

		colorProp = new Composite.AObjectProp<GenericGeomSrc, Color[]>(GenericGeomSrc.class) {
			@Override
			public void set(GenericGeomSrc obj, Color[] colors) {
				// Rebuilds the whole property source one primitive at a time. A single color
				// applies to all primitives, otherwise colors[m] applies to primitive m, and a
				// null entry keeps that primitive's existing color. Example: colors={red} with
				// count 3 gives three red primitives.
				PropsBuilder props = new PropsBuilder();
				int count = obj.getGeom().getNumPrims(7);
				assert colors.length == 1 || colors.length == count;
				for (int m = 0; m < count; m++) {
					IPrimProps primProp = obj.getDisplayProps().get(m);
					Color newColor = colors.length == 1 ? colors[0] : colors[m];
					if (newColor != null)
						primProp = primProp.setColor(newColor);
					props.add(primProp);
				}
				obj.setDisplayProps(props.finalizeProps());
			}

			@Override
			public Object get(GenericGeomSrc obj) {
				// Returns one entry per primitive in the same order set expects, so get followed
				// by set round-trips.
				int count = obj.getGeom().getNumPrims(7);
				Color[] colors = new Color[count];
				for (int m = 0; m < count; m++)
					colors[m] = obj.getDisplayProps().get(m).getColor();
				return colors;
			}

			@Override
			public boolean equal(Color[] colors1, Color[] colors2) {
				return Arrays.equals(colors1, colors2);
			}
		};
	}

	public GenericGeomSrc(String name, IGeomNode geom, IPropsSrc props) {
		this(name, geom, props, BIMType.UNKNOWN);
	} /* GenericGeomSrc() */

	public GenericGeomSrc(String name, IGeomNode geom, IPropsSrc props, BIMType bimType) {
		super(name);

		d_geom = geom;
		d_props = props;
		d_bimType = bimType;

		d_visible = true;
		d_description = "";
	} /* GenericGeomSrc() */

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		int version = EltaBexObjectInputStream.getVersion(in);
		// For streams before 87, a bare IGeom is wrapped in a node with no elements. A separate UV
		// mapper is then moved onto the node's "uvset" set, where each primitive index takes the
		// mapper's source for that primitive. Finally the node is pruned.
		if (version < 87) {
			IElemSource<Point2d> uvSrc = (IElemSource<Point2d>) d_texMapper;
			d_texMapper = null;
			if (d_geom instanceof IGeom) {
				d_geom = GeomNodeUtil.newNode((IGeom) d_geom, Elements.NONE);
			} else {
				assert d_geom instanceof IGeomNode;
			}

			if (uvSrc != Elements.NO_UV) {
				IElemSource<Point2d> uv = uvSrc;
				d_geom = ((IGeomNode) d_geom).applyUVElements("uvset", (pix, oldUV) -> uv.getPrimSource(pix));
			}
			d_geom = ((IGeomNode) d_geom).prune(); // remove any unattached nodes for normalization
		} /* if old serialized form */

		// d_bimType is final, so a reflective assignment is needed to give streams older than 130
		// the UNKNOWN type.
		if (version < 130) {
			try {
				theUtil.assignFinalField(this, GenericGeomSrc.class, "d_bimType", BIMType.UNKNOWN);
			} catch (Exception e) {
				throw new IOException(e); // report any failure as an IOException
			}
		}
		// Restores the non-null description that the constructor guarantees, for streams that
		// carry none.
		if (d_description == null)
			d_description = "";
	} /* readObject() */

	@Override
	public IGeomNode getGeom() {
		return (IGeomNode) d_geom;
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// Identity comparison, so reassigning the same node fires no change event.
		if (d_geom == geom)
			return;
		d_geom = geom;
		changedEvt();
	}

	@Override
	public String getDesc() {
		return d_description;
	}

	@Override
	public void setDesc(String desc) {
		d_description = desc;
		changedEvt();
	}

	/** Get the display properties for this geometry. */
	public IPropsSrc getDisplayProps() {
		return d_props;
	}

	/** Set the property source for this geometry. */
	public void setDisplayProps(IPropsSrc src) {
		d_props = src;
		changedEvt();
	}

	@Override
	public BIMType getBIMType() {
		return d_bimType;
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), d_props);
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible) {
		// Fires the visibility-specific event only on a real change.
		if (d_visible == visible)
			return;
		d_visible = visible;
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}

	@Override
	public void takeDepSnapshot(DepList deps) {
		// Identity-based set, so each referenced material is recorded once; only Material
		// instances become weak dependencies.
		Set<IMaterial> refedMats = new LinkedIdentityHashSet<>();
		PropsUtil.getReferencedMaterials(getGeom(), d_props, refedMats);
		deps.add(DLink.WEAK, theUtil.filter(refedMats, Material.class));
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		if (old instanceof Material)
			Util.keepIfNullOr(objs, Material.class);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		if (old instanceof Material) {
			return new AUndoableTask() {
				// Hold the props and node from before run so undo can restore them; these shadow
				// the outer object's fields.
				private IPropsSrc d_props;
				private IGeomNode d_node;

				@Override
				public void run() {
					IGeomNode geom = GenericGeomSrc.this.getGeom();
					d_props = GenericGeomSrc.this.getDisplayProps();
					d_node = geom;
					int numPrims = geom.getNumPrims(7);

					BitSet replacedMats = new BitSet(numPrims);

					PropsBuilder props = new PropsBuilder();
					// Walks runs of identical props rather than single primitives. Example: with
					// 10 primitives where 0–3 share props and 4–9 share props, the loop runs
					// twice, with m=0, ucount=4 and then m=4, ucount=6.
					for (int m = 0, ucount; m < numPrims; m += ucount) {
						ucount = d_props.getUniformCount(m, numPrims - m);
						IPrimProps pprops = d_props.get(m);

						if (pprops.getMaterial() == old) {
							pprops = pprops.setMaterial((Material) replacement);
							// Marks every primitive of the run that now uses the replacement, so
							// only those get their UVs reset below.
							replacedMats.set(m, m + ucount);
						}

						props.add(pprops, ucount);
					}

					Material newMat = (Material) replacement;
					IPropsSrc newProps = props.finalizeProps();
					IGeomNode newNode = d_node;
					// A null replacement clears the material in the props but leaves all UV sets
					// as they were.
					if (newMat != null) {
						// For each UV set the new material reads, the replaced primitives get the
						// default object texture generator, and the other primitives keep their
						// elements.
						for (String uvSet : newMat.getAttributes().getUVSets()) {
							newNode = newNode.applyUVElements(uvSet,
															 (m, oldEl) -> replacedMats.get(m) ? TexCoordGenerator.DEFAULT_OBJ : oldEl);
						}

					}

					setData(newProps, newNode);
				}

				@Override
				public void undo() {
					setData(d_props, d_node);
				} /* undo() */

				private void setData(IPropsSrc props, IGeomNode node) {
					// change both together, so only update once
					GenericGeomSrc.this.pauseUpdates();
					GenericGeomSrc.this.setDisplayProps(props);
					GenericGeomSrc.this.setGeom(node);
					GenericGeomSrc.this.resumeUpdates();
				}
			};
		} else {
			return EmptyTask.INSTANCE;
		}
	} /* taskReplaceDep() */

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		// Any change to a referenced material is treated as a change to this geometry; all other
		// dependencies need no work.
		if (dep instanceof Material)
			return GeomUtil.taskChanged(this);
		else
			return EmptyTask.INSTANCE;
	} /* taskUpdateDep() */

} /* GenericGeomSrc */
