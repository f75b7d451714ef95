package eltabex.mv.tools;

import java.util.Collections;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.geom.Geometry;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.MouseHistory;
import melvotra.units.UnitDouble;

public class DrawGridGeomTool extends DrawAABoxGeomTool {
	public DrawGridGeomTool(IToolController controller, DrawProps toolProps) {
		super(controller, toolProps);
	}
	
	@Override
	protected CursorTool.SnapInfo snapPoint(CursorTool.SnapInfo si) {
		// Insert constraint snap to size when in fixed cell size mode
		if(getProps().get(DrawProps.CELL_TYPE) == DrawProps.MeshCellType.FIXED_SIZE && getClickHistory().committedSize() == 1) {
			// Use the first point of the click history as a base
			MouseHistory.Point first = (MouseHistory.Point)getClickHistory().getHistory().getFirst();
			
			// Get the desired sizes in each axis
			UnitDouble[] sizesud = getProps().get(DrawProps.CELL_SIZE);
			double[] sizes = new double[] {
				sizesud[0].getValue(Geometry.LU),
				sizesud[1].getValue(Geometry.LU),
				sizesud[2].getValue(Geometry.LU)
			};
			
			// Round the offset from the first point to whole multiples of the cell size
			Point3d p = si.constrained.getLast();
			// Rounding to the nearest multiple keeps each side a whole number of cells, for
			// example an offset of 2.6 with size 1 gives 3 cells; a zero size would make this
			// divide by zero.
			double multx = Math.round((p.x - first.p.x) / sizes[0]);
			double multy = Math.round((p.y - first.p.y) / sizes[1]);
			double multz = Math.round((p.z - first.p.z) / sizes[2]);

			// Snapped point; the returned snap info carries no object snaps
			Point3d newp = new Point3d(
				first.p.x + (sizes[0] * multx),
				first.p.y + (sizes[1] * multy),
				first.p.z + (sizes[2] * multz)
			);
			
			Point2d p2d = toScreen(newp);
			
			// The snapped point serves as both the constrained and reference point, with no object
			// snaps attached.
			return new CursorTool.SnapInfo(si.timestamp, p2d, newp, Collections.EMPTY_LIST, newp);
		}
		
		return si;
	}
}
