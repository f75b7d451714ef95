package eltabex.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.domain.appearance.Material;
import eltabex.domain.geom.TexOrigin;

import melvotra.geometry.objs.node.IGeomNode;

import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.PlanarCoordMapper;

/**
 * Assigns texture coordinates by projecting the model's points on the face plane, measured from a
 * texture origin and scaled by the texture size of the appearance.
 */
public class TexCoordGenerator {
	/** Reads the texture size of an appearance; other materials map with a unit size. */
	private static class MatSizeRetriever implements Serializable, Function<IMaterial, Point2d> {
		static final long serialVersionUID = 1L;
		/**
		 * Serializable and resolved to this one instance, so mappers read back share the same
		 * retriever.
		 */
		static final MatSizeRetriever INSTANCE = new MatSizeRetriever();

		@Override
		public Point2d apply(IMaterial m) {
			// Other materials map with a 1 by 1 size in the model length unit.
			if (!(m instanceof Material)) return new Point2d(1, 1);
			Material mat = (Material)m;
			// The texture size is read in the model length unit, the same unit as the projected
			// points.
			return new Point2d(mat.getWidth().getValue(Geometry.LU), mat.getHeight().getValue(Geometry.LU));
		}

		/** Keeps the one instance after reading. */
		private Object readResolve() throws ObjectStreamException { return INSTANCE; }
	}

	/** The mapper of objects without an origin of their own (texture origin at the model origin). */
	public static final PlanarCoordMapper DEFAULT_OBJ = newGenerator(new Point3d(0, 0, 0));

	/**
	 * The mapper of an object's geometry: from the object's own texture origin, or the default one
	 * when it has none.
	 */
	public static PlanarCoordMapper newGenerator(IGeomNode geom, TexOrigin origin) {
		// A missing origin object and an unset origin both give the shared default mapper. The
		// geom argument is not read.
		if (origin == null || origin.getOrigin() == null) return DEFAULT_OBJ;
		return newGenerator(origin.getOrigin().getPoint3dValue(Geometry.LU));
	}

	/** A mapper with the given texture origin. */
	public static PlanarCoordMapper newGenerator(Point3d texOrigin) {
		// Each call makes a new mapper. The origin is in the model length unit.
		return new PlanarCoordMapper(MatSizeRetriever.INSTANCE, texOrigin);
	}
}
