/*
 * Base for stored geometry records that converts each one into an ImportedGeom carrying the
 * record's name. fromLegacy asks the subclass for geometry, then for props, wraps both in a
 * DisplayGeom, and finally applies the local-to-world transform and the visibility flag. By
 * default the props are one uniform entry built from the meta, chosen by which primitive types the
 * geometry contains.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Color;
import java.io.Serializable;

import javax.vecmath.Matrix4d;

import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.NamedMerlinObj;
import merlin.geom.IMerlinGeomSrc;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.HashPool;
import melvotra.util.Meta;

public abstract class AGeom extends NamedMerlinObj implements IGeom,
		Serializable {

	static final long serialVersionUID = 1L;

	public boolean d_visible = true;
	
	/**
	 * Transform applied to geometry to transform it into "world" coordinates.
	 * Null implies an identity transform.
	 */
	public Matrix4d d_localToWorldXform = null;

	public Meta d_meta;

	protected abstract melvotra.geometry.objs.IGeom convertGeom();

	protected IPropsSrc convertProps(HashPool<IPrimProps> propsPool, melvotra.geometry.objs.IGeom geom) {
		int primTypes = getPrimTypes(geom);
		// Geometry with no faces, edges or vertices takes the empty display's props without
		// reading the meta.
		if (primTypes == 0)
			return DisplayGeom.EMPTY.props;
		return convertMetaToSrc(propsPool, primTypes);
	}

	public ICompElement fromLegacy(HashPool<IPrimProps> propsPool) {
		melvotra.geometry.objs.IGeom geom = convertGeom();
		IPropsSrc props = convertProps(propsPool, geom);
		ImportedGeom newObj = new ImportedGeom(getName(),
				new DisplayGeom(GeomNodeUtil.newNode(geom), props));
		return fromLegacy(newObj);
	}

	protected <T extends IMerlinGeomSrc> T fromLegacy(T obj) {
		// A null transform or one equal to the identity is skipped, so only a real transform is
		// applied.
		if (d_localToWorldXform != null
				&& !d_localToWorldXform.equals(GeomConstants.IDENTITY4d))
			obj.transform(new TransformInfo(d_localToWorldXform));
		
		obj.setVisible(d_visible);
		return obj;
	}

	private static final IPrimProps s_defProps = new IPrimProps.GenericProps(
			Color.WHITE, null, 1.0, IPrimProps.DEF_STIPPLE, 1.0, 0);

	private static final IPropsSrc s_defPropsSrc = new UniformProps(s_defProps);

	/**
	 * Converts meta data to props
	 * 
	 * @param cullFace
	 *            whether face props enable back-face culling
	 */
	protected IPrimProps convertMeta(HashPool<IPrimProps> propsPool,
			int primTypes, boolean cullFace) {
		// Without meta, the shared white default is returned directly, without going through the
		// pool.
		if (d_meta == null)
			return s_defProps;

		Color color = (Color) d_meta.get(GeomMeta.COLOR);
		Double lineWidth = (Double) d_meta.get(GeomMeta.LINE_WIDTH);
		Double pointSize = (Double) d_meta.get(GeomMeta.POINT_SIZE);

		IPrimProps props;
		// A mask with exactly one type picks type-specific props; a mixed mask such as 3 (faces
		// and edges) or 5 falls to the default branch with generic props carrying color, line
		// width and point size.
		switch (primTypes) {
		case 0:
		case 8:
		default:
			props = new IPrimProps.GenericProps(color, null, lineWidth, IPrimProps.DEF_STIPPLE,
					pointSize, 0);
			break;
		case 1:
			// cullFace sets the options value to 2, otherwise 0.
			props = new IPrimProps.Face(color, null, cullFace ? 2 : 0);
			break;
		case 2:
			props = new IPrimProps.Edge(color, lineWidth, IPrimProps.DEF_STIPPLE, 0);
			break;
		case 4:
			props = new IPrimProps.Vertex(color, pointSize);
			break;
		}

		return propsPool.getExisting(props);
	}

	protected IPropsSrc convertMetaToSrc(HashPool<IPrimProps> propsPool,
			int primTypes) {
		if (d_meta == null)
			return s_defPropsSrc;

		// cullFace is always false here, and one props entry serves every primitive.
		return new UniformProps(convertMeta(propsPool, primTypes, false));
	}

	/**
	 * Bit mask of the primitive types (faces 1, edges 2, vertices 4) present
	 * in the geometry.
	 */
	protected static int getPrimTypes(melvotra.geometry.objs.IGeom geom) {
		// Probes each type bit separately: 12 faces, no edges and 8 vertices give 1 | 4 = 5.
		final int[] allTypes = new int[] { 1, 2, 4 };
		int types = 0;
		for (int type : allTypes) {
			int np = geom.getNumPrims(type);
			if (np > 0)
				types |= type;
		}
		return types;
	}
}
