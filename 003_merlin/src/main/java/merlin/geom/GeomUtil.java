package merlin.geom;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.RoomUtil;

import melvotra.geometry.IParametric2D;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPlanarFace;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.Pair;
import melvotra.util.TriFunction;
import melvotra.util.theUtil;

public class GeomUtil
{

    public static double dist(Tuple3d a, Tuple3d b)
    {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double dz = b.z - a.z;
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    public static double dist(Tuple3f a, Tuple3f b)
    {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double dz = b.z - a.z;
        return Math.sqrt(dx*dx + dy*dy + dz*dz);
    }

    public static boolean samePt(Tuple3d pt1, Tuple3d pt2, double tol)
    {
        return dist(pt1, pt2) <= tol;
    }

    public static boolean samePt(Tuple3f pt1, Tuple3f pt2, double tol)
    {
        return dist(pt1, pt2) <= tol;
    }

    /**
     * Loops until at least one component is nonzero, so the result can always be normalized. Each
     * component lies in [-0.5, 0.5).
     */
    public static Vector2d randomVec(Random rand)
    {
        double x=0, y=0;
        while (x == 0 && y == 0)
        {   x = rand.nextDouble() - 0.5;
            y = rand.nextDouble() - 0.5;
        }

        return new Vector2d(x, y);
    }

    /**
     * Returns null for an empty boundary. The random generator is seeded with 0, so the same
     * polygon always yields the same point.
     */
    public static Point2d findPointInPoly(List<? extends IParametric2D> poly, double tol)
    {
        if (poly.isEmpty())
            return null;
        // The ray origin is the midpoint of the first boundary curve, so it lies on the boundary
        // and any trimmed interval with nonzero length runs through the interior.
        Point2d startPoint = poly.get(0).get(0.5);
        Random rand = new Random(0);

        // Up to ten random directions are tried. If every direction gives only degenerate
        // intervals, the boundary start point is returned instead of an interior point.
        final int numTrys = 10;
        for (int i=0; i<numTrys; i++)
        {   Vector2d rvec = randomVec(rand);
            List<double[]> trimmed = Inter2D.trimLineToPoly(poly, startPoint, rvec, tol);
            for (double[] seg : trimmed)
            {   if (theUtil.eq(seg[0], seg[1], tol))
                    continue; // skip degenerate segments
                // The midpoint of the first non-degenerate interval is used. For an interval from
                // t=0.2 to t=0.8, midt is 0.5.
                double midt = 0.5 * (seg[0] + seg[1]);
                return Util2D.linePoint(startPoint, rvec, midt);
            }
        }

        return startPoint; // just return the first point as a fallback
    }

    /**
     * Returns false for an unsupported primtype. Lines are added as edges and do not affect the
     * result, so a line mesh always returns true once its loop completes.
     */
    public static boolean addToModel(Model model, int groupid, Mesh mesh)
    {
        boolean result = true;
        switch (mesh.primtype)
        {   case 2: // triangles
            {   int i=0;
                // Indices are read in groups of 3 (triangles), 4 (quads) or 2 (lines). An index
                // length that is not a multiple of the group size throws
                // ArrayIndexOutOfBoundsException.
                while (i < mesh.indices.length)
                {   Point3d p1 = mesh.vertices[mesh.indices[i++]];
                    Point3d p2 = mesh.vertices[mesh.indices[i++]];
                    Point3d p3 = mesh.vertices[mesh.indices[i++]];
                    result &= model.addPolygonFace(groupid, new Plane3d(true, p1, p2, p3), p1, p2, p3);
                }
            } break;
            case 3: // quads
            {   int i=0;
                while (i < mesh.indices.length)
                {   Point3d p1 = mesh.vertices[mesh.indices[i++]];
                    Point3d p2 = mesh.vertices[mesh.indices[i++]];
                    Point3d p3 = mesh.vertices[mesh.indices[i++]];
                    Point3d p4 = mesh.vertices[mesh.indices[i++]];
                    result &= model.addPolygonFace(groupid, new Plane3d(true, p1, p2, p3, p4), p1, p2, p3, p4);
                }
            } break;
            case 1: // lines
            {   int i=0;
                while (i < mesh.indices.length)
                {   Point3d p1 = mesh.vertices[mesh.indices[i++]];
                    Point3d p2 = mesh.vertices[mesh.indices[i++]];
                    model.addEdge(groupid, new LineSeg3D(p1, p2));
                }
            } break;
            default: return false;
        }
        return result;
    }

    public static boolean addFaceToModel(Model model, int groupid, Plane3d plane, Collection<? extends IParametric3D> boundary)
    {
        return model.addFace(groupid, plane, boundary);
    }

    public static boolean addFaceToModel(IFace face, Model model, int groupid, double edgeError, double faceError)
    {  return addFaceToModel(face, true, model, groupid, edgeError, faceError);
    }

    /**
     * Triangles and planar faces are added directly. Any other face is triangulated with
     * faceError, and the result is the AND of every triangle add.
     */
    public static boolean addFaceToModel(IFace face, final boolean ccw, Model model, int groupid, double edgeError, double faceError)
    {
        if (face instanceof Triangle)
        {   Triangle tri = (Triangle)face;
            Plane3d plane = new Plane3d(ccw, tri.p1, tri.p2, tri.p3);
            if (ccw)
                return model.addPolygonFace(groupid, plane, tri.p1, tri.p2, tri.p3);
            else
                return model.addPolygonFace(groupid, plane, tri.p3, tri.p2, tri.p1);
        }

        if (face instanceof IPlanarFace)
        {
            // extract plane and boundary curves to add as a polygon face to the model
            IPolygon poly = ((IPlanarFace)face).toPoly(edgeError);
            Plane3d plane = poly.getPlane(ccw);

            // Each loop is closed implicitly: point i is joined to point (i+1) mod n, so the last
            // point connects back to the first.
            Point3d[][] loops = PolyUtil.getLoops(poly, false);
            List<LineSeg3D> curves = new ArrayList<LineSeg3D>();
            for (Point3d[] loop : loops)
            {   if (loop.length == 0) continue; // skip empty loops
                if (ccw)
                { for (int i=0; i<loop.length; i++) {
                    Point3d p1 = loop[i], p2 = loop[(i+1) % loop.length];
                    if (p1.equals(p2)) continue; // skip zero-length line segments
                    curves.add(new LineSeg3D(p1,p2));
                }}
                else
                {   // build curve list in reverse point order so when ccw != face orientation
                    // we create an edge list with proper orientation in the model
                    Point3d p1 = loop[0];
                    // The reverse walk starts and ends on loop[0]. For loop A,B,C the edges are
                    // A→C, C→B, B→A, which is the forward loop with every direction flipped.
                    for (int i=loop.length-1; i>=0; i--) {
                        Point3d p2 = loop[i];
                        if (!p1.equals(p2)) // skip zero-length line segments
                            curves.add(new LineSeg3D(p1,p2));
                        p1=p2;
                    }
                }
            }
            return model.addFace(groupid, plane, curves);
        }

        boolean result = true;
        // triangulate face to add as a face to the model
        final Pair<Mesh, Boolean> triResult = face.triangulate(faceError, ccw);
        Mesh triangles = triResult.v1;
        TriFunction<Point3d, Point3d, Point3d, Boolean> addTri;
        // Triangulation reports the winding it actually produced. When that winding is not ccw,
        // vertices are swapped to p3,p2,p1 so each face still gets a consistent normal.
        final boolean tccw = triResult.v2;
        if (tccw)
            addTri = (pt1, pt2, pt3) ->
            {  Plane3d plane = new Plane3d(true, pt1, pt2, pt3);
               return model.addPolygonFace(groupid, plane, pt1, pt2, pt3);
            };
        else
            addTri = (pt1, pt2, pt3) ->
            {  Plane3d plane = new Plane3d(true, pt3, pt2, pt1);
               return model.addPolygonFace(groupid, plane, pt3, pt2, pt1);
            }; // add tri faces with opposite orientation
        int i=0;
        // Assumes the triangulated indices come in whole triples.
        while (i < triangles.indices.length)
        {   Point3d p1 = triangles.vertices[triangles.indices[i++]];
            Point3d p2 = triangles.vertices[triangles.indices[i++]];
            Point3d p3 = triangles.vertices[triangles.indices[i++]];
            result &= addTri.apply(p1, p2, p3);
        }
        return result;
    }

    public static void addCurveToModel(ICurve curve, Model model, int groupid, double edgeError)
    {
        if (curve instanceof LineSeg)
        {   // just pass the line segment to the model
            LineSeg ls = (LineSeg)curve;
            model.addEdge(groupid, new LineSeg3D(ls.p1, ls.p2));
        }
        else
        {   // tesselate the curve and add its line segments to the model
            Mesh mesh = curve.getSegments(edgeError);
            int i=0;
            // Tessellated curve indices are consumed in pairs, one pair per line segment.
            while (i < mesh.indices.length)
            {   Point3d p1 = mesh.vertices[mesh.indices[i++]];
                Point3d p2 = mesh.vertices[mesh.indices[i++]];
                model.addEdge(groupid, new LineSeg3D(p1, p2));
            }
        }
    }

    /** Extract geometric faces from the face objects contained in the given topological model.
     * @param model - the topological model to extract faces from
     * @param groupid - only extract faces associated with this groupid (may be null to extract all faces)
     * @return list of geometric faces from the objects contained in the model
     */
    public static List<IFace> extractFaces(Model model, Integer groupid)
    {
        List<IFace> faces = new ArrayList<>();
        for (Face face : model.getFaces())
            {   if (groupid != null && !face.partOfGroup(groupid))
                    continue; // skip faces not associated with the given groupid
                IFace gface = toGeomFace(face);
                if (gface != null)
                    faces.add(gface);
            }
        return faces;
    }

    /**
     * Loops with fewer than three edges cannot bound an area and are dropped. Returns null when no
     * loop is left.
     */
    public static IFace toGeomFace(Face face)
    {
        List<Point3d[]> loops = new ArrayList<>(face.edgeLoops.size());
        for (FaceLoop loop : face.edgeLoops)
        {   if (loop.edges.size() < 3)
                continue; // skip loops with less than 3 edges
            Point3d[] points = new Point3d[loop.edges.size()];
            for (int i=0; i<loop.edges.size(); i++)
            {   EdgeUse eu = loop.edges.get(i);
                // Each edge use contributes only its start vertex. The next edge's start closes
                // the segment, so no point is duplicated.
                points[i] = eu.v1().loc;
            }
            loops.add(points);
        }
        if (loops.isEmpty())
            return null;
        return PolyUtil.newPoly(loops.toArray(new Point3d[loops.size()][]));
    }

    public static ICurve toGeomCurve(EdgeUse eu)
    {  return toGeomCurve(eu.curve());
    }

    public static ICurve toGeomCurve(IParametric3D curve)
    {
        // Only linear curves are converted, using their endpoints at t=0 and t=1. Any other curve
        // returns null, or fails the assertion when assertions are enabled.
        if (curve.isLinear())
            return new LineSeg(curve.get(0), curve.get(1));
        // TODO: support conversion of other curve types to general curve types
        assert false;
        return null;
    }

    public static Model transform(Model model, ITransform xform, Matrix4d matrix)
    {
        // The input model is left unchanged, and the transformed copy is returned.
        Model mclone = (Model)model.clone();
        mclone.transform(xform, matrix);

        // return room model with face normals in proper orientation
        RoomUtil.ensureProperFaceOrient(mclone);
        return mclone;
    }

    public static List<? extends IPolygon> toPolys(IFace face, double error)
    {
        if (face instanceof IPolygon)
            return Arrays.asList((IPolygon)face);

        // convert mismatched IFace type to polygon subclass
        return melvotra.geometry.objs.GeomUtil.convertToTriangles(error, face);
    }

    /** Convert the face shape projected into its own plane to an area shape.
     * @param face - the face to project and convert to an area
     * @return area AWT object
     */
    public static Area toArea(Face face)
    {
        return toArea(face, face.plane);
    }

    /** Convert the face shape projected into the given plane to an area.
     * @param face - the face to project and convert to an area
     * @param projPlane - the plane to project the face into
     * @return area AWT object
     */
    public static Area toArea(Face face, Plane3d projPlane)
    {
        Matrix4d wlXform = Util.getWorldToLocalXform(projPlane);
        // Even-odd winding lets inner loops cut holes out of the outer loop regardless of their
        // direction.
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        for (FaceLoop loop : face.edgeLoops)
        {   List<IParametric2D> subPath = new ArrayList<>();
            for (EdgeUse eu : loop.edges)
                subPath.add(eu.curve().projectToPlane(projPlane, wlXform));
            ShapeUtil.appendAsSubPath(path, subPath);
        }

        return new Area(path);
    }

    public static Vector3d to3d(Vector2d v, boolean normalize)
    {
        Vector3d result = new Vector3d(v.x, v.y, 0);
        if (normalize)
        {   double lsq = result.lengthSquared();
            // A zero vector is returned unnormalized, which avoids division by zero.
            if (lsq > 0)
                result.scale(1.0 / Math.sqrt(lsq));
        }

        return result;
    }

    public static Vector2d to2d(Vector3d v, boolean normalize)
    {
        Vector2d result = new Vector2d(v.x, v.y);
        if (normalize)
        {   double lsq = result.lengthSquared();
            // Dropping z can leave a zero 2D vector even when the input is nonzero. In that case
            // the vector is not normalized.
            if (lsq > 0)
                result.scale(1.0 / Math.sqrt(lsq));
        }

        return result;
    }


}
