package eltabex.gui.grid;

import java.util.ArrayList;
import java.util.List;

import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import melvotra.geometry.AABox;
import melvotra.units.UnitDouble;

/**
 * Checks a mesh against the other meshes as FDS requires: meshes that touch
 * must have matching cell lines on the shared face (the coarser mesh's lines
 * among the finer mesh's), and meshes should not overlap.
 */
public final class Validator {
    private static final double TOL = 1e-6;

    private Validator() { }

    /** The meshes the checked mesh conflicts with. */
    public static class Alignment {
        /** touching meshes whose cells do not line up */
        public final List<Grid> unalignedTouch = new ArrayList<>();
        /** overlapping meshes whose cells do not line up */
        public final List<Grid> unalignedOverlap = new ArrayList<>();
        /** overlapping meshes whose cells line up */
        public final List<Grid> alignedOverlap = new ArrayList<>();

        public boolean isValid() {
            return unalignedTouch.isEmpty() && unalignedOverlap.isEmpty() && alignedOverlap.isEmpty();
        }
    }

    private static double[] lines(Grid g, int axis) {
        UnitDouble[] pos = g.getLinePositions(axis);
        double[] d = new double[pos.length];
        for (int i = 0; i < pos.length; ++i)
            d[i] = pos[i].getValue(Geometry.LU);
        return d;
    }

    /**
     * Lines within TOL of each other count as the same line.
     */
    private static boolean contains(double[] lines, double v) {
        for (double l : lines)
            if (Math.abs(l - v) < TOL)
                return true;
        return false;
    }

    /** @return whether, within [lo, hi], every line of one mesh is a line of the other */
    private static boolean aligned(double[] a, double[] b, double lo, double hi) {
        // Only lines strictly inside [lo, hi] by more than TOL are compared. For example, 0 1 2
        // against 0 0.5 1 1.5 2 on [0, 2] is aligned, because 1 is among the finer lines.
        boolean aInB = true, bInA = true;
        for (double l : a)
            if (l > lo + TOL && l < hi - TOL)
                aInB &= contains(b, l);
        for (double l : b)
            if (l > lo + TOL && l < hi - TOL)
                bInA &= contains(a, l);
        // It is enough for either mesh's lines to lie among the other's, whichever mesh is
        // coarser.
        return aInB || bInA;
    }

    private static double min(AABox b, int axis) {
        return axis == 0 ? b.getMinX() : axis == 1 ? b.getMinY() : b.getMinZ();
    }

    private static double max(AABox b, int axis) {
        return axis == 0 ? b.getMaxX() : axis == 1 ? b.getMaxY() : b.getMaxZ();
    }

    /** @return the checked mesh's conflicts with the other enabled meshes of the list */
    public static Alignment getValidity(List<Grid> grids, Grid g) {
        Alignment result = new Alignment();
        AABox gb = g.getBounds();
        for (Grid h : grids) {
            // The checked mesh itself, by identity, and disabled meshes are skipped.
            if (h == g || !h.isEnabled())
                continue;
            AABox hb = h.getBounds();
            double[] lo = new double[3], hi = new double[3];
            int touching = 0;
            boolean apart = false;
            for (int a = 0; a < 3; ++a) {
                // lo and hi bound the common extent on each axis. A gap over TOL means apart, and
                // an extent under TOL means touching on that axis.
                lo[a] = Math.max(min(gb, a), min(hb, a));
                hi[a] = Math.min(max(gb, a), max(hb, a));
                if (hi[a] < lo[a] - TOL)
                    apart = true;
                else if (hi[a] - lo[a] < TOL)
                    touching++;
            }
            // Meshes apart on any axis, or sharing only an edge or a corner, cannot conflict.
            if (apart || touching > 1)
                continue;
            boolean ok = true;
            // The touching axis has no extent, so only the other axes are compared.
            for (int a = 0; a < 3; ++a)
                if (hi[a] - lo[a] >= TOL)
                    ok &= aligned(lines(g, a), lines(h, a), lo[a], hi[a]);
            // A touching mesh is recorded only when unaligned. An overlap is always recorded, even
            // when aligned.
            if (touching == 1) {
                if (!ok)
                    result.unalignedTouch.add(h);
            } else if (ok) {
                result.alignedOverlap.add(h);
            } else {
                result.unalignedOverlap.add(h);
            }
        }
        return result;
    }
}
