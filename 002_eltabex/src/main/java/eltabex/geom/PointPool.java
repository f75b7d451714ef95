package eltabex.geom;

import java.util.Map;
import java.util.WeakHashMap;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.IPointOptimizer;

/**
 * Hands out one shared instance for each distinct point value. The points are held weakly, so
 * the pool does not keep geometry alive that the model dropped.
 */
class PointPool implements IPointOptimizer {
	/**
	 * Both keys and values are weak. A strong value would hold the very point that is its own key
	 * and keep the entry alive.
	 */
	private final Map<Point3d, java.lang.ref.WeakReference<Point3d>> d_points = new WeakHashMap<>();

	@Override
	public synchronized Point3d getExisting(Point3d p) {
		// Null is never pooled.
		if (p == null) return null;
		java.lang.ref.WeakReference<Point3d> ref = d_points.get(p);
		Point3d existing = ref != null ? ref.get() : null;
		if (existing != null) return existing;
		// The first point of a value becomes the shared one, and later equal points get it back.
		d_points.put(p, new java.lang.ref.WeakReference<>(p));
		return p;
	}
}
