package eltabex.geom;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.units.UnitPoint3D;

/**
 * The units the model geometry is kept in, and shared geometry constants.
 */
public class Geometry {
	/** The length unit of the model geometry. */
	public static final Unit LU = SI.METER;
	/** The angle unit of the model geometry. */
	public static final Unit AU = SI.RADIAN;

	/** The origin, in the length unit. */
	public static final UnitPoint3D UP3D_ZERO = new UnitPoint3D(0, 0, 0, LU);

	/** The pool that lets equal points of the model geometry share one instance. */
	public static final IPointOptimizer P3D_POOL = new PointPool();

	/** The coordinate axes. */
	public enum Axis {
		X("X"), Y("Y"), Z("Z");

		private final String d_name;

		Axis(String name) {
			d_name = name;
		}

		@Override
		public String toString() {
			return d_name;
		}
	}

	/**
	 * Readies edited geometry for storing in the model: with prune, the groups left empty by the
	 * edit are removed (a group keeping a single child is replaced by it).
	 */
	public static IGeomNode finalize(IGeomNode node, boolean prune) {
		// Null passes through unchanged, whatever prune is.
		if (node == null)
			return null;
		return prune ? GeomNodeUtil.prune(node) : node;
	}

	/** The length in the model unit, in the unit lu. */
	public static double toUnit(double len, Unit lu) {
		// A null unit means the model unit. For example, 2.5 m in millimeters gives 2500.
		return lu == null || lu.equals(LU) ? len : LU.getConverterTo(lu).convert(len);
	}
}
