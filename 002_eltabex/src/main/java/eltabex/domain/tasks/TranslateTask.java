package eltabex.domain.tasks;

import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.units.UnitPoint3D;

/**
 * Moves the objects by an offset, or makes copies each one offset further than the one before.
 */
public class TranslateTask extends TransformTask {
	private final Point3d d_offset;

	public TranslateTask(PyroMod pyMod, Collection<? extends IPyroObject> objs, int numCopies, UnitPoint3D offset) {
		super(pyMod, objs, numCopies);
		// The offset is kept in the model length unit, so the transforms built from it work in the
		// same unit as the geometry.
		d_offset = offset.getPoint3dValue(Geometry.LU);
	}

	@Override
	public ITransform getXFormForIteration(int iteration) {
		// Iteration n moves by n times the offset. For example, offset (1, 0, 2) at iteration 3
		// gives (3, 0, 6).
		return TransformUtil.translate(d_offset.x * iteration, d_offset.y * iteration, d_offset.z * iteration);
	}
}
