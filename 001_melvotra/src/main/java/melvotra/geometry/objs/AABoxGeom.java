package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;

/**
 * An axis aligned box, as six outward facing faces: -x, +x, -y, +y, -z, +z.
 */
public class AABoxGeom extends ACompositeGeom
{
    static final long serialVersionUID = 1L;

    public final Point3d min;
    public final Point3d max;
    // which texture axes of the faces are swapped, one bit a face
    public final short swizzle;

    public AABoxGeom(AABox box)
    {
        this(box.getMin(), box.getMax(), 0);
    }

    public AABoxGeom(Point3d min, Point3d max)
    {
        this(min, max, 0);
    }

    public AABoxGeom(Point3d min, Point3d max, int swizzle)
    {
        // The corners are copied, so changing the given points later does not move the box.
        this.min = new Point3d(min);
        this.max = new Point3d(max);
        // Only the low 16 bits are kept.
        this.swizzle = (short) swizzle;
    }

    public AABox getBox()
    {
        return new AABox(min, max);
    }

    /** An empty (inverted) box adds nothing. */
    @Override
    public AABox getBoundingBox(AABox bb)
    {
        bb.add(getBox());
        return bb;
    }

    @Override
    protected List<? extends IGeom> makeParts()
    {
        final List<IGeom> faces = new ArrayList<>(6);
        final Point3d[][] f = getBox().getFaces();
        // One quad a face, in the order getFaces gives. getIndexToNameFaceOrder depends on that
        // order being XMIN to ZMAX.
        for (Point3d[] q : f) {
            faces.add(new Quad(q[0], q[1], q[2], q[3]));
        }
        return faces;
    }

    @Override
    public AABoxGeom optimize(IPointOptimizer pool)
    {
        return this;
    }

    /**
     * @return for each face (primitive index), the index of its name in the order XMIN, XMAX,
     * YMIN, YMAX, ZMIN, ZMAX
     */
    public int[] getIndexToNameFaceOrder()
    {
        // the faces are made in that order
        return new int[] {0, 1, 2, 3, 4, 5};
    }

    /** @return for each face name (XMIN, XMAX, ...), the index of its face */
    public int[] getNameToIndexFaceOrder()
    {
        final int[] ix = getIndexToNameFaceOrder();
        final int[] r = new int[ix.length];
        for (int i = 0; i < ix.length; i++) {
            // This inverts the permutation: if face i has name n, then r[n] is i.
            r[ix[i]] = i;
        }
        return r;
    }

    @Override
    public boolean isShell()
    {
        return false;
    }

    @Override
    public boolean isAxisAlignedBlock(TransformInfo parentXform)
    {
        return parentXform.isAccepted(IDOF.ALIGNED);
    }

    @Override
    public IDOF getRetainingDOF()
    {
        return IDOF.ALIGNED;
    }

    /** With option 1 and an aligned transform the result stays a box. */
    @Override
    public IGeom transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) {
            return this;
        }
        // Option bit 1 asks to keep the kind of geometry. An aligned transform maps a box to a
        // box, so only the two corners are moved.
        if (GeomUtil.test(options, 1) && ti.isAccepted(IDOF.ALIGNED)) {
            return newBox(Util3D.xform(ti.getMatrix(), min), Util3D.xform(ti.getMatrix(), max));
        }
        // Otherwise the faces are transformed, and the result is no longer a box.
        return super.transform(ti, options);
    }

    /** @return the box of the two corners a and b, which a transform may have swapped */
    protected AABoxGeom newBox(Point3d a, Point3d b)
    {
        // The box of both points takes the min and max on each axis, so corners swapped by a
        // mirroring transform still give min <= max.
        final AABox box = new AABox(new Point3d[] {a, b});
        return new AABoxGeom(box.getMin(), box.getMax(), swizzle);
    }

    @Override
    public boolean equals(Object obj)
    {
        // The classes must match exactly, so a BlockGeom never equals an AABoxGeom with the same
        // corners.
        return obj != null && obj.getClass() == getClass() && ((AABoxGeom) obj).min.equals(min)
                && ((AABoxGeom) obj).max.equals(max) && ((AABoxGeom) obj).swizzle == swizzle;
    }

    @Override
    public int hashCode()
    {
        // swizzle is left out of the hash. Boxes that differ only in swizzle share a hash, which
        // equals allows.
        return min.hashCode() * 31 + max.hashCode();
    }
}
