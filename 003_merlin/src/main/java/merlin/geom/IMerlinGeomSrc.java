/*
 * Default picking, bounds and transform behaviour for a geometry source, all built on its getGeom
 * and setGeom accessors. Ray and box picks run only if the filter accepts this object. They then
 * pass the pick to the node of a DisplayGeom, which wraps the current geometry with default
 * properties and is rebuilt on each call. Transforming replaces the stored geometry with a
 * transformed copy.
 */
package merlin.geom;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;
import melvotra.util.CancelledException;

public interface IMerlinGeomSrc extends IDisplayableGeomSrc, IPickable, IMutableGeomSrc {
		
	default DisplayGeom getPickGeom() {
		return new DisplayGeom(getGeom(), DEF_PROPS);
	}

	@Override
	default AABox getBounds() {
		// A fresh AABox is passed in for the geometry to fill, so each call returns its own box.
		return getGeom().getBoundingBox(new AABox());
	}

	@Override
	default void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
		if(!filter.acceptPickObject(this)) return;
		DisplayGeom pgeom = getPickGeom();
		pgeom.node.pickPoints(IPickable.convertCollector(isects, pgeom.props), filter, this, rayBegin, rayEnd, rayDirN, tester);
	}

	@Override
	default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region) {
		if(!filter.acceptPickObject(this)) return;
		DisplayGeom pgeom = getPickGeom();
		try {
			pgeom.node.pickBox(this, filter, region, IPickable.convertCollector(result, pgeom.props));
		} catch (CancelledException e) {}
	}

	default void getAll(Consumer<Object> result, IIsectFilter filter) {
		if(filter.acceptPickObject(this))
			result.accept(this);
	}
	
	default void transform(TransformInfo ti) {
		// An identity transform returns early and leaves the stored geometry untouched.
		if(ti.isIdentity()) {
			return;
		}

		IGeomNode geom = getGeom().transform(ti);
		setGeom(geom);
	}
}
