/*
 * Offers the world origin to the picking tools as one snap vertex, while the marker drawing comes
 * from OriginDisp. It adds no display geometry of its own and answers no box picks.
 */
package eltabex.mv.snappers;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.nativebuffered.OriginDisp;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;

/**
 * The model origin: drawn as a marker in the 2D views, and a point the tools
 * snap to.
 */
public class OriginSnapper extends OriginDisp implements ISnapper {
    private static final Point3d ORIGIN = new Point3d(0, 0, 0);

    @Override
    public AABox getBounds() {
        // A zero-size box at the origin, the only point this snapper ever yields.
        return new AABox(0, 0, 0, 0, 0, 0);
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        return DisplayGeom.EMPTY;
    }

    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) {
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayStart, Point3d rayEnd,
            Vector3d rayDir, ITest<AABox> test) {
        // Nothing is added unless the filter accepts both this snapper and vertex hits.
        if (!filter.acceptPickObject(this) || !filter.acceptGeomType(this, GeomType.VERTEX))
            return;
        // A fresh copy on each pick, so a collector that changes the point cannot move the shared
        // ORIGIN constant.
        isects.addInfinite(this, new Point3d(ORIGIN), GeomType.VERTEX, null);
    }
}
