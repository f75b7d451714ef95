package eltabex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.units.UnitAABox;
import melvotra.units.UnitPoint3D;

/**
 * Helpers for the geometry of a selection of model objects.
 */
public class GeomUtil {
	/** The box around the objects. */
	public static AABox getBounds(Collection<? extends IPyroGeomSrc> objs) {
		return eltabex.domain.GeomUtil.getBounds(objs);
	}

	/** The box around the objects, in the model's length unit. */
	public static UnitAABox getUnitBounds(Collection<? extends IPyroGeomSrc> objs) {
		return new UnitAABox(getBounds(objs), Geometry.LU);
	}

	/** The centre of the box around the objects. */
	public static UnitPoint3D getCenter(Collection<? extends IPyroGeomSrc> objs) {
		return new UnitPoint3D(getBounds(objs).getCenter(), Geometry.LU);
	}

	/** The ways the objects may be moved together: what all of their geometries allow. */
	public static IDOF getDOF(Collection<? extends IPyroGeomSrc> objs) {
		List<IDOF> dofs = new ArrayList<>();
		for (IPyroGeomSrc obj : objs)
			dofs.add(obj.getGeom().getDOF());
		// With no objects nothing limits the move, so FREE is returned and group is never given an
		// empty list.
		return dofs.isEmpty() ? IDOF.FREE : IDOF.group(dofs);
	}

	/** Whether the objects may only be turned by quarter turns (they must stay axis-aligned). */
	public static boolean isAligned(IDOF dof) {
		// Aligned means a quarter turn about z is accepted but a 45° turn is not; a DOF that
		// accepts both may turn freely, so it is not aligned.
		return dof.accept(TransformUtil.rotate(0, 0, 1, Math.PI / 2).getInfo()) &&
			!dof.accept(TransformUtil.rotate(0, 0, 1, Math.PI / 4).getInfo());
	}
}
