/*
 * Holds three mesh actions, all building Grid objects through newGrid. Split cuts meshes at the
 * interior cell line nearest a plane. Refine scales every cell width by a factor. Merge joins two
 * meshes where one continues the other along an axis. newGrid builds a mesh from bounds and
 * per-axis cell widths in Geometry.LU and copies the source mesh's other properties. Each action
 * reads the selection, asks the user through a dialog where needed, and runs the result as one
 * task on the PyroMod task manager, so each action is one undoable step. Axes are always numbered
 * 0, 1 and 2 for x, y and z.
 */
package eltabex.gui.actions;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.EltaBex;
import eltabex.EltaBexSelectionModel;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.Tasks;
import eltabex.geom.Geometry;
import eltabex.gui.grid.RefineMeshDlg;
import eltabex.gui.grid.SplitMeshDlg;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.CompositeTask;
import melvotra.util.Task;

/**
 * The mesh actions: split a mesh along planes at its cell lines, refine or
 * coarsen meshes, and merge meshes that share a whole face into one.
 */
public final class ActionsMesh {
    private ActionsMesh() { }

    /** @return the cell widths of the grid along the axis */
    private static UnitDouble[] divisions(Grid grid, int axis) {
        // Any axis other than 0 or 1 is read as z.
        return axis == 0 ? grid.getXDivisions() : axis == 1 ? grid.getYDivisions() : grid.getZDivisions();
    }

    private static double coord(UnitPoint3D p, int axis) {
        // Every coordinate is converted to Geometry.LU, the unit all the mesh arithmetic in this
        // class uses.
        return (axis == 0 ? p.xu() : axis == 1 ? p.yu() : p.zu()).getValue(Geometry.LU);
    }

    /** @return a new mesh with the grid's properties over the given bounds and cell widths */
    private static Grid newGrid(Grid src, String name, double[] min, double[] max, UnitDouble[][] divs) {
        // The new mesh gets the caller's name, bounds and widths, and copies the listed display,
        // FDS and evacuation properties from src, so the pieces of a split or refine keep the look
        // and settings of their source.
        Grid grid = new Grid(name, new UnitPoint3D(new Point3d(min), Geometry.LU), new UnitPoint3D(new Point3d(max), Geometry.LU),
                divs[0], divs[1], divs[2]);
        grid.setFYI(src.getFYI());
        grid.setColor(src.getColor());
        grid.setVisible(src.isVisible());
        grid.setCustomFDSProps(src.getCustomFDSProps());
        grid.setEvacuation(src.getEvacuation());
        grid.setEvacHumans(src.getEvacHumans());
        grid.setEvacZOffset(src.getEvacZOffset());
        return grid;
    }

    private static double[] mins(Grid g) {
        return new double[] { coord(g.getMinPoint(), 0), coord(g.getMinPoint(), 1), coord(g.getMinPoint(), 2) };
    }

    private static double[] maxs(Grid g) {
        return new double[] { coord(g.getMaxPoint(), 0), coord(g.getMaxPoint(), 1), coord(g.getMaxPoint(), 2) };
    }

    /** Splits the selected mesh at a cell line nearest the entered position. */
    public static class SplitMeshAction extends guiAction {
        private static final long serialVersionUID = -3524591190917313018L;

        public SplitMeshAction() {
            super(Intl.intl("Split Mesh..."));
        }

        /** @return the index of the line position nearest the location */
        public static int getSplitIndex(UnitDouble[] linePositions, UnitDouble loc) {
            // A strict comparison keeps the earlier index on a tie: lines at 0, 1 and 2 with loc
            // 0.5 give 0.
            double v = loc.getValue(Geometry.LU);
            int best = 0;
            for (int i = 1; i < linePositions.length; ++i)
                if (Math.abs(linePositions[i].getValue(Geometry.LU) - v) < Math.abs(linePositions[best].getValue(Geometry.LU) - v))
                    best = i;
            return best;
        }

        /**
         * @param planes  axis planes; each splits the meshes it crosses at their nearest interior cell line
         * @return the task replacing the meshes by their pieces, or null when no plane splits a mesh
         */
        public static Task taskSplit(List<Grid> grids, List<Plane3d> planes, DepSnapshot deps) {
            // The domain is read from the first mesh, so an empty list returns null before that
            // lookup.
            if (grids.isEmpty())
                return null;
            PyroMod domain = grids.get(0).getDomain();
            CompositeTask<PyroMod> task = new CompositeTask<>(domain);
            boolean any = false;
            for (Grid grid : grids) {
                // Each plane splits every piece the earlier planes produced, so two planes across
                // one mesh can yield four pieces.
                List<Grid> pieces = new ArrayList<>(Arrays.asList(grid));
                for (Plane3d plane : planes) {
                    int axis = Util3D.getClosestAxis(plane.getNormal());
                    // The plane is n·p + w = 0 with a unit axis normal, so the location is -w over
                    // the normal's component: the plane (1, 0, 0, -2.5) gives x = 2.5 on axis 0.
                    double loc = -plane.w / (axis == 0 ? plane.x : axis == 1 ? plane.y : plane.z);
                    List<Grid> next = new ArrayList<>();
                    for (Grid piece : pieces)
                        next.addAll(split(piece, axis, new UnitDouble(loc, Geometry.LU)));
                    pieces = next;
                }
                // A mesh that no plane split is left out of the task; the task is returned only
                // when at least one mesh was split.
                if (pieces.size() > 1) {
                    any = true;
                    for (int k = 0; k < pieces.size(); ++k)
                        pieces.get(k).setName(domain.getNames(Grid.class).generateValidName(grid.getName() + "-" + (k + 1)));
                    // The original is deleted and all its pieces are added to the same parent in
                    // one composite step.
                    task.addTask(Tasks.delete(grid));
                    task.addTask(new AddTask<Grid>(grid.getParent(), pieces));
                }
            }
            return any ? task : null;
        }

        /** @return the two halves of the grid at the interior line nearest the location, or the grid itself */
        private static List<Grid> split(Grid grid, int axis, UnitDouble loc) {
            // A split at an end line would leave an empty piece, so the mesh comes back unchanged
            // when the nearest line is its first or last.
            UnitDouble[] lines = grid.getLinePositions(axis);
            int ix = getSplitIndex(lines, loc);
            if (ix <= 0 || ix >= lines.length - 1)
                return Arrays.asList(grid);
            UnitDouble[][] d1 = { divisions(grid, 0), divisions(grid, 1), divisions(grid, 2) };
            UnitDouble[][] d2 = d1.clone();
            d1[axis] = Arrays.copyOfRange(d1[axis], 0, ix);
            d2[axis] = Arrays.copyOfRange(d2[axis], ix, d2[axis].length);
            double[] min = mins(grid), max = maxs(grid);
            double[] mid1 = max.clone(), mid2 = min.clone();
            // Both halves take the chosen line as their shared bound on the split axis and keep
            // the original's bounds on the other two axes.
            mid1[axis] = mid2[axis] = lines[ix].getValue(Geometry.LU);
            return Arrays.asList(newGrid(grid, grid.getName(), min, mid1, d1), newGrid(grid, grid.getName(), mid2, max, d2));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex app = EltaBex.getApp();
            PyroMod pyMod = app.getMediator();
            // A copy of the selection is split, so the task's list is not the selection model's
            // collection.
            List<Grid> grids = new ArrayList<>(pyMod.getSelectionModel().flatten(Grid.class));
            if (grids.isEmpty())
                return;
            SplitMeshDlg dlg = new SplitMeshDlg(app.getMainFrame(), app.getUnitSystem(), grids.get(0).getBounds());
            // Cancel or an empty position ends the action without a task.
            if (dlg.doModal() != guiDialog.OK || dlg.getValue() == null)
                return;
            int axis = dlg.getAxis().ordinal();
            // The normal has a 1 only on the chosen axis, and w = -position, so taskSplit derives
            // the same position back from the plane.
            double[] n = new double[3];
            n[axis] = 1.0;
            Plane3d plane = new Plane3d(n[0], n[1], n[2], -dlg.getValue().getValue(Geometry.LU));
            Task task = taskSplit(grids, Arrays.asList(plane), pyMod.getDependencies(grids));
            if (task != null)
                pyMod.getTaskManager().exec(task, Intl.intl("Split Meshes"));
        }
    }

    /** Refines or coarsens the cells of the selected meshes by a factor. */
    public static class RefineMeshAction extends guiAction {
        private static final long serialVersionUID = 2043118457735000398L;

        public RefineMeshAction() {
            super(Intl.intl("Refine Mesh..."));
        }

        /** @return the cell widths refined (factor above 1) or coarsened (below 1) */
        private static UnitDouble[] scale(UnitDouble[] divs, double factor) {
            List<UnitDouble> result = new ArrayList<>();
            // A factor of 1 or more splits each cell into round(factor) equal parts: factor 2
            // turns widths 0.4, 0.4 into four widths of 0.2; 1.4 rounds to 1 and leaves the widths
            // unchanged.
            if (factor >= 1) {
                int k = (int) Math.round(factor);
                for (UnitDouble w : divs)
                    for (int m = 0; m < k; ++m)
                        result.add(new UnitDouble(w.getValue(Geometry.LU) / k, Geometry.LU));
            } else {
                // Below 1, every k = round(1/factor) neighbouring cells are summed into one, and a
                // shorter last group is kept as it is: factor 0.5 turns 0.1, 0.1, 0.1 into 0.2,
                // 0.1.
                int k = Math.max(1, (int) Math.round(1.0 / factor));
                for (int i = 0; i < divs.length; i += k) {
                    double w = 0;
                    for (int m = i; m < Math.min(i + k, divs.length); ++m)
                        w += divs[m].getValue(Geometry.LU);
                    result.add(new UnitDouble(w, Geometry.LU));
                }
            }
            return result.toArray(new UnitDouble[result.size()]);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex app = EltaBex.getApp();
            PyroMod pyMod = app.getMediator();
            Collection<Grid> grids = pyMod.getSelectionModel().flatten(Grid.class);
            if (grids.isEmpty())
                return;
            // The meshes outside the selection are passed to the dialog together with the selected
            // ones.
            List<Grid> others = new ArrayList<>(pyMod.getGridManager().flatten());
            others.removeAll(grids);
            RefineMeshDlg dlg = new RefineMeshDlg(app.getMainFrame(), grids, others);
            if (dlg.doModal() != guiDialog.OK)
                return;
            double factor = dlg.getValue();
            // Each replacement keeps its original's bounds, so only the cell widths change.
            List<Grid> originals = new ArrayList<>(grids);
            List<Grid> replacements = new ArrayList<>();
            for (Grid g : originals) {
                UnitDouble[][] divs = { scale(g.getXDivisions(), factor), scale(g.getYDivisions(), factor),
                        scale(g.getZDivisions(), factor) };
                replacements.add(newGrid(g, g.getName(), mins(g), maxs(g), divs));
            }
            pyMod.getTaskManager().exec(Tasks.replace(originals, replacements, true),
                    dlg.isRefine() ? Intl.intl("Refine Meshes") : Intl.intl("Coarsen Meshes"));
        }
    }

    /** Merges two selected meshes that share a whole face and its cell lines into one. */
    public static class MergeMeshAction extends guiAction {
        private static final long serialVersionUID = -1869648508779018565L;
        /**
         * The tolerance is in Geometry.LU; it is used both to compare coordinates and as the
         * rounding step for cell widths.
         */
        private static final double TOL = 1e-6;

        public MergeMeshAction() {
            super(Intl.intl("Merge Meshes"));
        }

        /** @return the axis along which b continues a, or -1 when they cannot merge */
        private static int mergeAxis(Grid a, Grid b) {
            // b continues a along an axis when a's maximum there meets b's minimum, and on the
            // other two axes both meshes have the same bounds and the same cell widths. The first
            // such axis is returned.
            double[] amin = mins(a), amax = maxs(a), bmin = mins(b), bmax = maxs(b);
            for (int axis = 0; axis < 3; ++axis) {
                if (Math.abs(amax[axis] - bmin[axis]) > TOL)
                    continue;
                boolean same = true;
                for (int o = 0; o < 3; ++o) {
                    if (o == axis)
                        continue;
                    same &= Math.abs(amin[o] - bmin[o]) < TOL && Math.abs(amax[o] - bmax[o]) < TOL
                            && Arrays.equals(widths(divisions(a, o)), widths(divisions(b, o)));
                }
                if (same)
                    return axis;
            }
            return -1;
        }

        private static long[] widths(UnitDouble[] divs) {
            long[] w = new long[divs.length];
            for (int i = 0; i < divs.length; ++i)
                w[i] = Math.round(divs[i].getValue(Geometry.LU) / TOL);
            return w;
        }

        private static Grid[] ordered(Collection<Grid> grids) {
            // Exactly two meshes are needed. Both orders are tried, and the mesh that comes first
            // along the shared axis is returned first.
            if (grids.size() != 2)
                return null;
            Grid[] g = grids.toArray(new Grid[2]);
            if (mergeAxis(g[0], g[1]) >= 0)
                return g;
            if (mergeAxis(g[1], g[0]) >= 0)
                return new Grid[] { g[1], g[0] };
            return null;
        }

        /** @return whether the selection is two meshes that can merge */
        public static boolean isMergeOptionAvailable(EltaBexSelectionModel sm) {
            Collection<Object> sel = sm.getSelected(Object.class);
            Collection<Grid> grids = sm.flatten(Grid.class);
            // The action is offered only when the selection yields as many meshes as it has
            // selected items and the two can merge.
            return grids.size() == sel.size() && ordered(grids) != null;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod pyMod = EltaBex.getApp().getMediator();
            Grid[] g = ordered(pyMod.getSelectionModel().flatten(Grid.class));
            if (g == null)
                return;
            int axis = mergeAxis(g[0], g[1]);
            // The merged mesh keeps the first mesh's widths on the two shared axes and gets the
            // second mesh's widths appended on the merge axis.
            UnitDouble[][] divs = { divisions(g[0], 0), divisions(g[0], 1), divisions(g[0], 2) };
            UnitDouble[] a = divisions(g[0], axis), b = divisions(g[1], axis);
            UnitDouble[] joined = Arrays.copyOf(a, a.length + b.length);
            System.arraycopy(b, 0, joined, a.length, b.length);
            divs[axis] = joined;
            // The first mesh's minimum and the second mesh's maximum span both meshes, because the
            // second one starts where the first one ends.
            Grid merged = newGrid(g[0], g[0].getName(), mins(g[0]), maxs(g[1]), divs);
            CompositeTask<PyroMod> task = new CompositeTask<>(pyMod);
            // The first mesh is replaced by the merged one and the second is deleted within one
            // composite task, so a single undo restores both.
            task.addTask(Tasks.replace(g[0], merged, true));
            task.addTask(Tasks.delete(g[1]));
            pyMod.getTaskManager().exec(task, Intl.intl("Merge Meshes"));
        }
    }
}
