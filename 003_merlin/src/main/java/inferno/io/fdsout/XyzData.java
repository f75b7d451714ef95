package inferno.io.fdsout;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Point3d;

/**
 * An XyzData object contains all the coordinate data for a 3D-slice of FDS
 * data. It also acts as an identifier for the 3D-slice as well as an index grid
 * detailing if a cell is used by the simulation or if it is "blank".
 * The methods calcIx and lookupIx find the index in the xs/ys/zs array
 * such that position matches the x,y,z positions for a point.
 */
public class XyzData implements Serializable {

    /**
     * Changing the fields or their types requires changing this id, or previously serialized
     * objects will fail to read.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The IBAR1, JBAR1 and KBAR1 names follow the grid dimensions printed by toString.
     */
    public final int ibar1, jbar1, kbar1;
    public final float[] xs, ys, zs;
    /**
     * Each flag is true when the matching coordinates are evenly spaced, so lookupIx takes the
     * evenly spaced branch only for those axes.
     */
    public final boolean xConst, yConst, zConst;
    public final int[][][] blanks;

    public XyzData(int ibar1, int jbar1, int kbar1, float[] xs, float[] ys, float[] zs, int[][][] blanks) {
        this.ibar1 = ibar1;
        this.jbar1 = jbar1;
        this.kbar1 = kbar1;
        this.xs = xs;
        this.ys = ys;
        this.zs = zs;
        xConst = isEvenlySpaced(xs);
        yConst = isEvenlySpaced(ys);
        zConst = isEvenlySpaced(zs);
        this.blanks = blanks;
    }

    private static boolean isEvenlySpaced(float[] coords) {
        if (coords.length < 2) {
            return false;
        }
        float dx = coords[1] - coords[0];
        float ends = Math.max(Math.abs(coords[0]), Math.abs(coords[1]));
        for (int i = 2; i < coords.length; i++) {
            float d = coords[i] - coords[i - 1];
            float mag = Math.max(ends, Math.max(Math.abs(coords[i - 1]), Math.abs(coords[i])));
            if (Math.abs(d - dx) > 2 * Math.ulp(mag)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return String.format("XyzData[IBAR1=%s,JBAR1=%s,KBAR1=%s,blanks=%s]", ibar1, jbar1, kbar1, Arrays.deepToString(blanks));
    }

    /**
     * Returns the {x, y, z} indices in that order. The indices are not clamped, so a point outside
     * the grid gives values below 0 or past the end of the arrays.
     */
    public int[] calcIx(Point3d testLoc) {
        int[] coords = new int[3];
        coords[0] = lookupIx(testLoc.x, xs, xConst);
        coords[1] = lookupIx(testLoc.y, ys, yConst);
        coords[2] = lookupIx(testLoc.z, zs, zConst);
        return coords;
    }

    /**
     * In the evenly spaced branch, the spacing is taken from the first two coordinates. Example:
     * coords {0, 0.5, 1.0}, pos 1.2 gives 1.2 / 0.5 = 2.4, which becomes index 2.
     */
    private static int lookupIx(double pos, float[] coords, boolean isConstCoords) {
        if (isConstCoords) {
            assert coords.length >= 2;
            double dx = coords[1] - coords[0];
            double x_min = coords[0];
            // The int cast truncates toward zero. So a position slightly below coords[0] maps to
            // 0, not -1, and equal coordinates (dx = 0) produce a division by zero.
            return (int) ((pos - x_min) / dx);
        } else {
            // The binary search needs the coordinates sorted in ascending order.
            int ix = Arrays.binarySearch(coords, (float)pos);
            if (ix < 0) {
                // This converts a miss into the insertion point. Example: {0, 1, 2} with pos 1.5
                // gives -3, which becomes 2, the first coordinate above pos.
                ix = -ix - 1;
            }
            return ix;
        }
    }
}
