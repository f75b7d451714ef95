package eltabex.domain;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.geom.IGeomSource;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;
import melvotra.geometry.ConvexHull;

/**
 * A model object with geometry: it is shown in the model view, picked there and moved by the
 * transform tools.
 */
public interface IPyroGeomSrc extends IPyroObject, IGeomSource {
	/** The geometry, in the model's length unit. */
	public IGeomNode getGeom();

	public void setGeom(IGeomNode geom);

	@Override
	default AABox getBounds() {
		// A fresh box is passed to be filled on each call.
		return getGeom().getBoundingBox(new AABox());
	}

	@Override
	default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd,
			Vector3d rayDirN, ITest<AABox> tester) {
		// Picking tests the display geometry, not getGeom(). It is passed as a supplier, so the
		// picking code decides whether it is built.
		IPickable.pickPoints(this, () -> getDisplayGeom(null), isects, filter, rayBegin, rayEnd, rayDirN, tester);
	}

	@Override
	default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
		// Box picking uses the same display geometry as point picking.
		IPickable.pickBox(this, () -> getDisplayGeom(null), result, filter, region);
	}
}
