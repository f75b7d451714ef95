package eltabex.mv.snappers;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;

/**
 * A snapper that is a grid of cells: besides its lines and points, the cell
 * under the mouse can be picked (e.g. to draw one block per cell).
 */
public interface IGridSnapper extends ISnapper {

    /** Adds the cell hit by the ray as a face. */
    void pickCells(IIsectCollector isects, Point3d rayStart, Vector3d rayDir, ITest<AABox> test);
}
