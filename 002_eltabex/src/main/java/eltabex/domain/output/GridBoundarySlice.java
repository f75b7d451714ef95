/*
 * A `Slice` fixed to one face of a `Grid`. The axis and coordinate are not stored but computed on
 * each call from the face number and the grid's current bounds, so the slice follows the mesh when
 * it moves. Beyond `Slice`'s own dependencies, the grid is a strong dependency. Replacing the grid
 * is merged with whatever task `Slice` produces for the same replacement.
 */
package eltabex.domain.output;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.domain.quantity.IQuantity;
import eltabex.geom.Geometry;
import eltabex.util.Util;

import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Task;
import melvotra.util.AUndoableTask;

/**
 * A slice on one face of a mesh: the plane of that face, following the mesh when it moves.
 * Faces are numbered 0..5 for the low x, high x, low y, high y, low z and high z side.
 */
public class GridBoundarySlice extends Slice {
	static final long serialVersionUID = 1L;

	public static final int X_MIN = 0, X_MAX = 1, Y_MIN = 2, Y_MAX = 3, Z_MIN = 4, Z_MAX = 5;

	private Grid d_grid;
	private int d_gridFace;

	public GridBoundarySlice(Grid grid, int gridFace, IQuantity measurement, boolean includeFlowVector,
			boolean cellCentered) {
		super(measurement, includeFlowVector, cellCentered);
		// Faces outside 0..5 are rejected.
		if (gridFace < X_MIN || gridFace > Z_MAX)
			throw new IllegalArgumentException("grid face " + gridFace);
		d_grid = grid;
		d_gridFace = gridFace;
	}

	public Grid getGrid() {
		return d_grid;
	}

	public void setGrid(Grid grid) {
		d_grid = grid;
		changedEvt();
	}

	public int getGridFace() {
		return d_gridFace;
	}

	/** The axis normal to the face: {@link PlanarSlice#X}, Y or Z. */
	public int getPlane() {
		// Faces pair up by axis: faces 0 and 1 give 0, faces 2 and 3 give 1, faces 4 and 5 give 2.
		return d_gridFace / 2;
	}

	/** The coordinate of the face along its axis, or null without a mesh. */
	public UnitDouble getLocation() {
		if (d_grid == null)
			return null;
		// Even faces take the minimum corner and odd faces the maximum; for example, face 5
		// (`Z_MAX`) reads z from `getMaxPoint`.
		UnitPoint3D p = (d_gridFace % 2 == 0) ? d_grid.getMinPoint() : d_grid.getMaxPoint();
		double v = getPlane() == PlanarSlice.X ? p.x(Geometry.LU) : getPlane() == PlanarSlice.Y ? p.y(Geometry.LU) : p.z(Geometry.LU);
		return new UnitDouble(v, Geometry.LU);
	}

	/** The face of the mesh, or no geometry without a mesh. */
	@Override
	public IGeom getSliceGeom() {
		if (d_grid == null)
			return super.getSliceGeom();
		// `getLocation` cannot return null here because the grid was checked just above.
		return new PlanarSlice.SliceGeom(getPlane(), getLocation().getValue(Geometry.LU), Collections.singletonList(d_grid));
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj instanceof GridBoundarySlice && super.equals(obj)
				&& ((GridBoundarySlice) obj).d_grid == d_grid && ((GridBoundarySlice) obj).d_gridFace == d_gridFace);
	}

	@Override
	public int hashCode() {
		// The grid is left out of the hash; equal slices share their face and the `Slice` hash, so
		// `equals` and `hashCode` stay consistent.
		return super.hashCode() * 31 + d_gridFace;
	}

	// --- the mesh is referenced as well as the quantity

	@Override
	public void takeDepSnapshot(DepList deps) {
		super.takeDepSnapshot(deps);
		// The grid is recorded as a strong link, added after the links `Slice` records.
		deps.add(DLink.STRONG, d_grid);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
		// Only `Grid` candidates, or null, may replace the grid; other replacements go to
		// `Slice`'s rule.
		if (old == d_grid)
			Util.keepIfNullOr(objs, Grid.class);
		else
			super.removeInvalidReplacements(old, objs);
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
		Task t = super.taskReplaceDep(old, replacement);
		// When the object replaced is not the grid, `Slice`'s task is returned as it is.
		if (old != d_grid)
			return t;
		Task gridTask = new AReplaceRefTask<Grid>(old, replacement) {
			@Override
			protected void set(Grid obj) {
				setGrid(obj);
			}
		};
		// A null task from `Slice` means only the grid changes.
		if (t == null)
			return gridTask;
		final Task quantTask = t;
		// The combined task runs the `Slice` change first and then the grid change, and undoes
		// them in reverse order.
		return new AUndoableTask() {
			@Override
			public void run() {
				quantTask.run();
				gridTask.run();
			}

			@Override
			public void undo() {
				gridTask.undo();
				quantTask.undo();
			}
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
		// There is nothing for the grid to add here.
		return super.taskUpdateDep(dep, changes);
	}
}
