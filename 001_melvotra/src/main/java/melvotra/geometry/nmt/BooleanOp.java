package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;

/**
 * Boolean operations on the faces of models, by binary space partitioning of their polygons
 * (each face's outline with its holes cut out as triangles). The faces of the results keep the
 * groups of the faces they come from; the edges of the results have no groups.
 */
public class BooleanOp
{
    /**
     * Plane values within EPS count as on the plane. It is also the tolerance for the bounding box
     * overlap test.
     */
    private static final double EPS = 1e-7;

    /** A convex polygon with the groups of the face it came from. */
    private static final class Poly
    {
        final List<Point3d> pts;
        final Plane3d plane;
        final int[] groups;

        Poly(List<Point3d> pts, Plane3d plane, int[] groups)
        {
            this.pts = pts;
            this.plane = plane;
            this.groups = groups;
        }

        Poly flip()
        {
            final List<Point3d> r = new ArrayList<>(pts);
            java.util.Collections.reverse(r);
            return new Poly(r, plane.negate(), groups);
        }
    }

    /** A node of a BSP tree of polygons. */
    private static final class Node
    {
        Plane3d plane;
        Node front;
        Node back;
        final List<Poly> polys = new ArrayList<>();

        Node(List<Poly> polys)
        {
            build(polys);
        }

        void invert()
        {
            for (int i = 0; i < polys.size(); i++) {
                polys.set(i, polys.get(i).flip());
            }
            if (plane != null) {
                plane = plane.negate();
            }
            if (front != null) {
                front.invert();
            }
            if (back != null) {
                back.invert();
            }
            // Once the plane is negated, the old front subtree lies behind it, so the children
            // swap.
            final Node t = front;
            front = back;
            back = t;
        }

        /**
         * @return the parts of the polygons outside the solid this tree bounds; parts on its
         * boundary count as outside when they face against it
         */
        List<Poly> clipPolys(List<Poly> in)
        {
            if (plane == null) {
                // A node with no plane splits nothing, so every polygon is kept.
                return new ArrayList<>(in);
            }
            List<Poly> f = new ArrayList<>();
            List<Poly> b = new ArrayList<>();
            for (Poly p : in) {
                // Coplanar polygons facing with the plane go back, and those facing against it go
                // front.
                split(plane, p, b, f, f, b);
            }
            if (front != null) {
                f = front.clipPolys(f);
            }
            // Without a back child, the space behind the plane is inside the solid, so those parts
            // are dropped.
            b = back != null ? back.clipPolys(b) : new ArrayList<>();
            f.addAll(b);
            return f;
        }

        void clipTo(Node bsp)
        {
            final List<Poly> kept = bsp.clipPolys(polys);
            polys.clear();
            polys.addAll(kept);
            if (front != null) {
                front.clipTo(bsp);
            }
            if (back != null) {
                back.clipTo(bsp);
            }
        }

        List<Poly> all()
        {
            final List<Poly> r = new ArrayList<>(polys);
            if (front != null) {
                r.addAll(front.all());
            }
            if (back != null) {
                r.addAll(back.all());
            }
            return r;
        }

        void build(List<Poly> in)
        {
            if (in.isEmpty()) {
                return;
            }
            if (plane == null) {
                // The first polygon's plane splits this node.
                plane = in.get(0).plane;
            }
            final List<Poly> f = new ArrayList<>();
            final List<Poly> b = new ArrayList<>();
            for (Poly p : in) {
                // Coplanar polygons of either facing stay in this node.
                split(plane, p, polys, polys, f, b);
            }
            if (!f.isEmpty()) {
                if (front == null) {
                    // A node built from an empty list has no plane until build sets one.
                    front = new Node(new ArrayList<>());
                }
                front.build(f);
            }
            if (!b.isEmpty()) {
                if (back == null) {
                    back = new Node(new ArrayList<>());
                }
                back.build(b);
            }
        }
    }

    /** Splits p by the plane into the lists (coplanar polygons go by their facing). */
    private static void split(Plane3d plane, Poly p, List<Poly> coFront, List<Poly> coBack,
            List<Poly> front, List<Poly> back)
    {
        final int n = p.pts.size();
        final int[] side = new int[n];
        int all = 0;
        for (int i = 0; i < n; i++) {
            final double d = plane.dot(p.pts.get(i));
            // The sides are bit flags: 1 front, 2 back, 0 on the plane. OR-ing them gives 0 for
            // all coplanar, 1 or 2 for one side only, and 3 for spanning.
            side[i] = d < -EPS ? 2 : (d > EPS ? 1 : 0);
            all |= side[i];
        }
        switch (all) {
            case 0:
                (plane.dotNormal(p.plane.getNormal()) > 0 ? coFront : coBack).add(p);
                break;
            case 1:
                front.add(p);
                break;
            case 2:
                back.add(p);
                break;
            default:
                final List<Point3d> f = new ArrayList<>();
                final List<Point3d> b = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    final int j = (i + 1) % n;
                    final Point3d vi = p.pts.get(i);
                    final Point3d vj = p.pts.get(j);
                    // Vertices on the plane go to both halves.
                    if (side[i] != 2) {
                        f.add(vi);
                    }
                    if (side[i] != 1) {
                        b.add(vi);
                    }
                    // Only edges going from strictly front to strictly back get a new vertex, so
                    // di - dj is non-zero. Example: di 2 and dj -1 give t = 2/3.
                    if ((side[i] | side[j]) == 3) {
                        final double di = plane.dot(vi);
                        final double dj = plane.dot(vj);
                        final Point3d v = Util3D.linesegPoint(vi, vj, di / (di - dj));
                        f.add(v);
                        // The two halves get separate point objects.
                        b.add(new Point3d(v));
                    }
                }
                // Halves with fewer than three vertices are dropped.
                if (f.size() >= 3) {
                    front.add(new Poly(f, p.plane, p.groups));
                }
                if (b.size() >= 3) {
                    back.add(new Poly(b, p.plane, p.groups));
                }
                break;
        }
    }

    private static List<Poly> toPolys(Model m)
    {
        final List<Poly> polys = new ArrayList<>();
        for (Face f : m.getFaces()) {
            // The plane is normalized so that plane values compare with EPS at a common scale.
            final Plane3d plane = new Plane3d(f.plane);
            plane.normalize();
            final melvotra.geometry.objs.Mesh tris = f.toMesh();
            // A trailing partial triple of indices is ignored.
            for (int i = 0; i + 2 < tris.indices.length; i += 3) {
                final List<Point3d> pts = new ArrayList<>(3);
                pts.add(new Point3d(tris.vertices[tris.indices[i]]));
                pts.add(new Point3d(tris.vertices[tris.indices[i + 1]]));
                pts.add(new Point3d(tris.vertices[tris.indices[i + 2]]));
                final Vector3d n = Util3D.cross(Util3D.vector(pts.get(0), pts.get(1)), Util3D.vector(pts.get(0), pts.get(2)));
                // Each triangle is wound so that its cross-product normal agrees with the face's
                // plane.
                if (n.dot(plane.getNormal()) < 0) {
                    java.util.Collections.reverse(pts);
                }
                polys.add(new Poly(pts, plane, f.groups));
            }
        }
        return polys;
    }

    private static Model toModel(List<Poly> polys)
    {
        final Model m = new Model();
        for (Poly p : polys) {
            m.addPolygonFace(p.plane, new Point3d[][] {p.pts.toArray(new Point3d[0])}, p.groups, null);
        }
        return m;
    }

    private static boolean overlap(Model a, Model b)
    {
        final AABox ba = a.getBoundingBox();
        final AABox bb = b.getBoundingBox();
        return ba.isValid() && bb.isValid() && ba.intersects(bb, EPS);
    }

    /**
     * @param aSolid whether a bounds a solid (its cut is closed with b's faces)
     * @param bSolid whether b bounds a solid; if not, nothing can be cut away
     * @return a less the solid of b; a itself when b does not cut it
     */
    public static Model subtract(Model a, boolean aSolid, Model b, boolean bSolid)
    {
        return subtractAndIntersect(a, aSolid, b, bSolid).v1;
    }

    /**
     * @return (a less b, the part of a inside b); (a, null) when b does not cut a
     */
    public static Pair<Model, Model> subtractAndIntersect(Model a, boolean aSolid, Model b,
            boolean bSolid)
    {
        // A non-solid or disjoint b leaves a unchanged, and there is no intersection.
        if (!bSolid || !overlap(a, b)) {
            return new Pair<>(a, null);
        }
        final List<Poly> pa = toPolys(a);
        final List<Poly> pb = toPolys(b);

        // a - b
        final Node na = new Node(pa);
        final Node nb = new Node(pb);
        // Only the parts of a outside b remain.
        na.clipTo(nb);
        final List<Poly> diff = na.all();
        if (aSolid) {
            // Fresh trees are built because clipTo has already changed na.
            final Node nb2 = new Node(pb);
            final Node na2 = new Node(pa);
            // Inverting a makes clipping keep b's parts inside a. Clipping with b inverted in
            // between settles b's faces on a's boundary, and the last invert restores b's facing.
            na2.invert();
            nb2.clipTo(na2);
            nb2.invert();
            nb2.clipTo(na2);
            nb2.invert();
            // b's faces inside a, turned to face into b's hole
            for (Poly p : nb2.all()) {
                // These are flipped so they face out of the result.
                diff.add(p.flip());
            }
        }

        // a & b: the parts of a inside b, closed with b's faces inside a
        final Node ia = new Node(pa);
        final Node ib = new Node(pb);
        // Inverting b makes clipping keep a's parts inside b.
        ib.invert();
        ia.clipTo(ib);
        final List<Poly> inter = ia.all();
        if (aSolid) {
            final Node ib2 = new Node(pb);
            final Node ia2 = new Node(pa);
            ia2.invert();
            ib2.clipTo(ia2);
            ib2.invert();
            ib2.clipTo(ia2);
            ib2.invert();
            inter.addAll(ib2.all());
        }
        // When no part of a lies inside b, the cut counts as none and a is returned as it is.
        if (inter.isEmpty()) {
            return new Pair<>(a, null);
        }
        return new Pair<>(toModel(diff), toModel(inter));
    }
}
