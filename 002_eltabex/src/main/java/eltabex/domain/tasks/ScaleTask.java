/*
 * Scales objects about a base point given in model length units. The transform for each iteration
 * number comes from getXFormForIteration.
 */
package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.units.UnitPoint3D;

/**
 * Scales the objects about a base point, or makes copies each one scaled again.
 */
public class ScaleTask extends TransformTask {
	private final Point3d d_base;
	private final Vector3d d_scale;

	public ScaleTask(PyroMod pyMod, Collection<? extends IPyroObject> objs, int numCopies, UnitPoint3D base,
			Tuple3d scale) {
		super(pyMod, objs, numCopies);
		d_base = base.getPoint3dValue(Geometry.LU);
		d_scale = new Vector3d(scale);
	}

	@Override
	public ITransform getXFormForIteration(int iteration) {
		ITransform toOrigin = TransformUtil.translate(-d_base.x, -d_base.y, -d_base.z);
		// Each factor is raised to the iteration's power. With a factor of 2, iteration 3 scales
		// by 8, and iteration 0 gives a factor of 1.
		ITransform scale = TransformUtil.scale(Math.pow(d_scale.x, iteration), Math.pow(d_scale.y, iteration),
				Math.pow(d_scale.z, iteration));
		ITransform back = TransformUtil.translate(d_base.x, d_base.y, d_base.z);
		// The base point is moved to the origin, scaled there and moved back, so the scaling
		// happens about the base point.
		return TransformUtil.concatenate(TransformUtil.concatenate(back, scale), toOrigin);
	}
}
