package eltabex.mv.snappers;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.units.UnitDouble;

/**
 * Snaps to the cell lines of one mesh. The ray meets the mesh on the plane,
 * across the axis the ray runs most along, through the mesh's low side on that
 * axis (on the Z axis: the working height when one is set); points snap to the
 * mesh's lines on the other two axes.
 */
public class ModelGridSnapper implements IGridSnapper {
    private final Grid d_grid;
    /** the height of the horizontal snapping plane, or NaN for the mesh's bottom */
    private double d_workingZ = Double.NaN;

    public ModelGridSnapper(Grid grid) {
        d_grid = grid;
    }

    public Grid getGrid() { return d_grid; }

    /** Sets the height of the horizontal snapping plane; NaN snaps on the mesh's bottom. */
    public void setWorkingZ(double z) { d_workingZ = z; }

    @Override
    public AABox getBounds() { return d_grid.getBounds(); }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) { return DisplayGeom.EMPTY; }

    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) { }

    private static double get(Point3d p, int axis) {
        return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
    }

    private static void set(Point3d p, int axis, double v) {
        if (axis == 0) p.x = v; else if (axis == 1) p.y = v; else p.z = v;
    }

    /** @return where the ray meets the snapping plane across the axis inside the mesh, or null */
    private Point3d intersect(int axis, Point3d rayStart, Vector3d rayDir) {
        AABox b = d_grid.getBounds();
        double[] min = { b.getMinX(), b.getMinY(), b.getMinZ() };
        double[] max = { b.getMaxX(), b.getMaxY(), b.getMaxZ() };
        // Only the Z plane follows the working height; the X and Y planes always pass through the
        // mesh's low side.
        double planeVal = axis == 2 && !Double.isNaN(d_workingZ) ? d_workingZ : min[axis];
        double dir = axis == 0 ? rayDir.x : axis == 1 ? rayDir.y : rayDir.z;
        // A ray parallel to the plane never meets it.
        if (Math.abs(dir) < 1e-12)
            return null;
        // e.g. start z 10, direction z -2 and plane 4 give t 3.
        double t = (planeVal - get(rayStart, axis)) / dir;
        Point3d p = new Point3d(rayStart.x + t * rayDir.x, rayStart.y + t * rayDir.y, rayStart.z + t * rayDir.z);
        set(p, axis, planeVal);
        for (int a = 0; a < 3; ++a)
            if (a != axis && (get(p, a) < min[a] - 1e-9 || get(p, a) > max[a] + 1e-9))
                return null;
        return p;
    }

    /** @return the index of the line nearest the value */
    private static int nearest(double[] lines, double v) {
        // Ties keep the lower index, since only a strictly nearer line replaces the best.
        int best = 0;
        for (int i = 1; i < lines.length; ++i)
            if (Math.abs(lines[i] - v) < Math.abs(lines[best] - v))
                best = i;
        return best;
    }

    /** @return the index of the cell holding the value (between line i and i+1) */
    private static int cell(double[] lines, double v) {
        for (int i = 0; i < lines.length - 1; ++i)
            if (v <= lines[i + 1])
                return i;
        return lines.length - 2;
    }

    private double[] lines(int axis) {
        UnitDouble[] pos = d_grid.getLinePositions(axis);
        double[] lines = new double[pos.length];
        for (int i = 0; i < pos.length; ++i)
            lines[i] = pos[i].getValue(Geometry.LU);
        return lines;
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayStart, Point3d rayEnd,
            Vector3d rayDir, ITest<AABox> test) {
        // The filter may refuse this snapper as a whole before any work is done.
        if (!filter.acceptPickObject(this))
            return;
        int axis = Util3D.getClosestAxis(rayDir);
        Point3d p = intersect(axis, rayStart, rayDir);
        if (p == null)
            return;
        // The two axes across the plane in cyclic order: axis 2 gives 0 and 1, axis 0 gives 1 and
        // 2.
        int a1 = (axis + 1) % 3, a2 = (axis + 2) % 3;
        double[] l1 = lines(a1), l2 = lines(a2);
        double s1 = l1[nearest(l1, get(p, a1))], s2 = l2[nearest(l2, get(p, a2))];
        // The vertex snaps both coordinates, to the nearest crossing of lines.
        if (filter.acceptGeomType(this, GeomType.VERTEX)) {
            Point3d v = new Point3d(p);
            set(v, a1, s1);
            set(v, a2, s2);
            isects.addInfinite(this, v, GeomType.VERTEX, null);
        }
        if (filter.acceptGeomType(this, GeomType.EDGE)) {
            // snap only the coordinate nearer a line
            Point3d e = new Point3d(p);
            if (Math.abs(get(p, a1) - s1) <= Math.abs(get(p, a2) - s2))
                set(e, a1, s1);
            else
                set(e, a2, s2);
            isects.addInfinite(this, e, GeomType.EDGE, null);
        }
    }

    @Override
    public void pickCells(IIsectCollector isects, Point3d rayStart, Vector3d rayDir, ITest<AABox> test) {
        int axis = Util3D.getClosestAxis(rayDir);
        Point3d p = intersect(axis, rayStart, rayDir);
        if (p == null)
            return;
        // Here the axes are in ascending order: axis 0 gives 1 and 2, axis 1 gives 0 and 2, axis 2
        // gives 0 and 1.
        int a1 = axis == 0 ? 1 : 0, a2 = axis == 2 ? 1 : 2;
        double[] l1 = lines(a1), l2 = lines(a2);
        // A cell needs a line on each side, so an axis with fewer than two lines has no cells.
        if (l1.length < 2 || l2.length < 2)
            return;
        int c1 = cell(l1, get(p, a1)), c2 = cell(l2, get(p, a2));
        // The rectangle lies in the snapping plane and spans cell c1 by cell c2.
        final AARectangle rect = new AARectangle((byte) axis, get(p, axis), l1[c1], l2[c2], l1[c1 + 1], l2[c2 + 1], false);
        isects.addFace(this, p, () -> rect, () -> rect.getNormal(true), IPrimProps.DEF);
    }
}
