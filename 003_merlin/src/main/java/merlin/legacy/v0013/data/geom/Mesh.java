/*
 * Indexed mesh record that converts each face set into its own mesh over the shared point array
 * and groups them all into one geometry. Face type codes keep their numeric values, and unknown
 * codes are treated as points. Props are built in the same face-set and element order, one entry
 * per element. Each entry uses its FaceProp color when one is present and the meta-derived base
 * props otherwise.
 */
package merlin.legacy.v0013.data.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.objs.GeomUtil;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.util.HashPool;

public class Mesh extends Geom3D {

	static final long serialVersionUID = 1L;

	public static final byte POLYTYPE_POINTS = 0;
	public static final byte POLYTYPE_LINESEGS = 1;
	public static final byte POLYTYPE_TRIANGLES = 2;
	public static final byte POLYTYPE_QUADS = 3;

	public FaceSet[] d_faceSets;
	
	@Override
	protected melvotra.geometry.objs.IGeom convertGeom() {
		List<melvotra.geometry.objs.Mesh> meshes = new ArrayList<melvotra.geometry.objs.Mesh>(
				d_faceSets.length);

		for (FaceSet fs : d_faceSets) {
			byte newType;
			switch (fs.d_faceType) {
			case POLYTYPE_LINESEGS:
				newType = 1;
				break;
			case POLYTYPE_TRIANGLES:
				newType = 2;
				break;
			case POLYTYPE_QUADS:
				newType = 3;
				break;
			case POLYTYPE_POINTS:
			default:
				newType = 0;
				break;
			}

			// Every face set shares d_points, and its indices select from that array.
			meshes.add(new melvotra.geometry.objs.Mesh(d_points,
					fs.d_indices, newType));
		}

		return GeomUtil.group(meshes);
	}
	
	@Override
	protected IPropsSrc convertProps(HashPool<IPrimProps> propsPool, melvotra.geometry.objs.IGeom geom) {
		// Base props come from the type mask of the whole grouped geometry, so a mesh mixing
		// triangles and segments gets generic props.
		IPrimProps baseProps = super.convertMeta(propsPool, getPrimTypes(geom),
				false);

		PropsBuilder props = new PropsBuilder();
		for (FaceSet fs : d_faceSets) {
			int numElements = fs.getNumElements();
			for (int m = 0; m < numElements; ++m) {
				IPrimProps fprops = fs.getProps(m, baseProps);
				fprops = propsPool.getExisting(fprops);
				props.add(fprops);
			}
		}
		return props.finalizeProps();
	}

	public static class FaceSet implements Serializable {
		static final long serialVersionUID = 1L;

		public byte d_faceType;
		public int[] d_indices;
		public FaceProp[] d_faceProps;

		/**
		 * Integer division drops a trailing partial element: 14 triangle indices give 4 elements,
		 * and 14 quad indices give 3.
		 */
		private int getNumElements() {
			switch (d_faceType) {
			case POLYTYPE_TRIANGLES:
				return d_indices.length / 3;
			case POLYTYPE_QUADS:
				return d_indices.length / 4;
			case POLYTYPE_LINESEGS:
				return d_indices.length / 2;
			case POLYTYPE_POINTS:
			default:
				return d_indices.length;
			}
		}

		/**
		 * element indexes d_faceProps directly, so a non-null array needs at least
		 * getNumElements() entries; a null array or a null slot gives the default props.
		 */
		private IPrimProps getProps(int element, IPrimProps defProps) {
			if (d_faceProps == null)
				return defProps;

			FaceProp prop = d_faceProps[element];
			if (prop == null)
				return defProps;

			// primitive type: faces 1, edges 2, points 4
			int primType;
			switch (d_faceType) {
			case POLYTYPE_TRIANGLES:
			case POLYTYPE_QUADS:
				primType = 1;
				break;
			case POLYTYPE_LINESEGS:
				primType = 2;
				break;
			case POLYTYPE_POINTS:
			default:
				primType = 4;
				break;
			}
			// Only the color comes from FaceProp; edge width, stipple, point size and options are
			// copied from the defaults before optimize is applied with the element's primitive
			// type.
			return new IPrimProps.GenericProps(prop.color, null, defProps.getEdgeWidth(),
					defProps.getEdgeStipple(), defProps.getPointSize(),
					defProps.getOptions()).optimize(primType);
		}
	}
}
