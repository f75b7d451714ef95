package eltabex.domain.tasks;

import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.geom.Geometry;

import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.units.UnitDouble;

/**
 * Mirrors the objects in the planes x = X, y = Y and z = Z (a null value leaves that axis alone).
 * Copies alternate: odd copies are mirrored, even ones fall back on the originals' place.
 */
public class MirrorTask extends TransformTask {
	private final UnitDouble d_x, d_y, d_z;

	public MirrorTask(PyroMod pyMod, Collection<? extends IPyroObject> objs, int numCopies, UnitDouble x,
			UnitDouble y, UnitDouble z) {
		super(pyMod, objs, numCopies);
		d_x = x;
		d_y = y;
		d_z = z;
	}

	@Override
	public ITransform getXFormForIteration(int iteration) {
		ITransform result = TransformUtil.IDENTITY;
		// Even iterations, 0 included, get the identity, so copies alternate between mirrored and
		// original places.
		if (iteration % 2 == 0) return result;
		if (d_x != null)
			result = TransformUtil.concatenate(result, TransformUtil.mirror(new Plane3d(1, 0, 0, -d_x.getValue(Geometry.LU))));
		if (d_y != null)
			result = TransformUtil.concatenate(result, TransformUtil.mirror(new Plane3d(0, 1, 0, -d_y.getValue(Geometry.LU))));
		if (d_z != null)
			result = TransformUtil.concatenate(result, TransformUtil.mirror(new Plane3d(0, 0, 1, -d_z.getValue(Geometry.LU))));
		return result;
	}
}
