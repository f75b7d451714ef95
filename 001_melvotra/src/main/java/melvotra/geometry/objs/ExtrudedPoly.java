/*
 * Builds a closed prism as ACompositeGeom parts from a polygon and a sweep vector. The base is
 * oriented away from the sweep, and the top is each base loop moved and reversed. Each edge of
 * each loop adds one quad side. Transforming moves both the polygon and the vector and builds a
 * new extrusion, so the result keeps this type.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;

/**
 * A polygon swept along a vector: the polygon, its moved copy, and a side face for each edge.
 * Faces face outward.
 */
public class ExtrudedPoly extends ACompositeGeom
{
    static final long serialVersionUID = 1L;

    public final IPolygon poly;
    public final Vector3d extrusion;

    public ExtrudedPoly(IPolygon poly, Vector3d extrusion)
    {
        this.poly = poly;
        this.extrusion = extrusion;
    }

    @Override
    protected List<? extends IGeom> makeParts()
    {
        final List<IGeom> faces = new ArrayList<>();
        final Vector3d n = poly.getNormalIfValid(true);
        // the base faces away from the sweep
        final boolean along = n == null || n.dot(extrusion) >= 0;
        final IPolygon base = along ? poly.flipOrient() : poly;
        final Point3d[][] loops = PolyUtil.getLoops(base, false);
        final Point3d[][] top = new Point3d[loops.length][];
        for (int l = 0; l < loops.length; l++) {
            top[l] = new Point3d[loops[l].length];
            for (int i = 0; i < loops[l].length; i++) {
                // Filling from the end reverses each loop, so the top faces the other way from the
                // base. For example, base loop p0, p1, p2 gives top p2', p1', p0', where ' means
                // moved by the extrusion.
                top[l][loops[l].length - 1 - i] = Util3D.add(loops[l][i], extrusion);
            }
        }
        faces.add(base);
        faces.add(PolyUtil.newPoly(top));
        for (Point3d[] loop : loops) {
            for (int i = 0; i < loop.length; i++) {
                final Point3d a = loop[i];
                // The modulo closes the loop: with 4 points, the last side joins point 3 back to
                // point 0.
                final Point3d b = loop[(i + 1) % loop.length];
                // base loops run clockwise seen from outside, so sides go b, a, a', b'
                faces.add(new Quad(b, a, Util3D.add(a, extrusion), Util3D.add(b, extrusion)));
            }
        }
        return faces;
    }

    @Override
    public boolean isShell()
    {
        return false;
    }

    @Override
    public IDOF getRetainingDOF()
    {
        return IDOF.FREE;
    }

    @Override
    public IGeom transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) {
            return this;
        }
        // Unlike the base class, whose transform gives a plain group of parts, this rebuilds an
        // ExtrudedPoly from the transformed polygon and vector.
        return new ExtrudedPoly(poly.transform(ti, options), Util3D.xform(ti.getMatrix(), extrusion));
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ExtrudedPoly && ((ExtrudedPoly) obj).poly.equals(poly)
                && ((ExtrudedPoly) obj).extrusion.equals(extrusion);
    }

    @Override
    public int hashCode()
    {
        return poly.hashCode() * 31 + extrusion.hashCode();
    }
}
