package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Rotates the objects about an axis through a base point, or makes copies each one turned further
 * than the one before.
 */
public class RotateTask extends TransformTask {
	private final Point3d d_base;
	private final Vector3d d_axis;
	private final double d_angle;

	public RotateTask(PyroMod pyMod, Collection<? extends IPyroObject> objs, int numCopies, UnitPoint3D base,
			Vector3d axis, UnitDouble angle) {
		super(pyMod, objs, numCopies);
		d_base = base.getPoint3dValue(Geometry.LU);
		d_axis = new Vector3d(axis);
		// The axis is normalized, so only its direction matters.
		d_axis.normalize();
		d_angle = angle.getValue(Geometry.AU);
	}

	@Override
	public ITransform getXFormForIteration(int iteration) {
		// to the origin, turn, and back
		ITransform toOrigin = TransformUtil.translate(-d_base.x, -d_base.y, -d_base.z);
		// Iteration k turns by k times the angle, in Geometry.AU. At 30 degrees, copy 3 is turned
		// 90 degrees.
		ITransform turn = TransformUtil.rotate(d_axis.x, d_axis.y, d_axis.z, d_angle * iteration);
		ITransform back = TransformUtil.translate(d_base.x, d_base.y, d_base.z);
		// Applied right to left, a point moves to the origin first, then turns, then goes back.
		return TransformUtil.concatenate(TransformUtil.concatenate(back, turn), toOrigin);
	}
}
