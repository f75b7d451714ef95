/*
 * Wraps a non-manifold topology model as pickable, explodable and transformable geometry whose
 * exposed faces and edges are chosen by predicates, with optional vertex dragging. Faces are
 * handed out either one by one as converted faces or, under OPT_OPTIMIZE_FOR_DISPLAY, summarized
 * by one EgressModelFace that does its own filtered picking. Edges passing the edge filter become
 * curves, and the straight ones are packed into one line mesh that shares vertex indices. Optimize
 * and transform return a new instance around a cloned or transformed model, keeping the filters
 * and options. Vertex handles clone the model in begin, move one vertex and rebuild faces in
 * modify, and clean up in end.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.GeomUtil;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.NmtUtil;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.AFace;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PointClassify;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.legacy.v1.util.LinkedIdentityHashMap;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.scene3d.picking.PointConstraint;
import melvotra.util.CancelledException;
import melvotra.util.Filters;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Geometry backed by an nmt model, with filters selecting the faces and edges that are exposed.
 * Edges are collected as curves, with linear edges combined into a single edge mesh.
 */
public class EgressModelGeom implements IGeom, IManipulatable
{
   private static final long serialVersionUID = 1L;
   /**
    * Option bits are meant to be OR-ed together into the options value; opt and test check them.
    */
   public final static int OPT_SNAP_TO_CREASES = 1;
   public final static int OPT_MANIP = 2;
   public final static int OPT_OPTIMIZE_FOR_DISPLAY = 4;

   public final Model model;
   /**
    * In this class this filter is only copied into new instances and handed to the cleanup run by
    * VertHandle.end.
    */
   public final Predicate<Edge> inUseEdgeFilter;
   public final Predicate<Edge> edgeFilter;
   public final Predicate<Face> faceFilter;
   public final int options;
   /**
    * Fixed at construction, so getNumPrims keeps reporting this count even if the model's vertices
    * are later moved.
    */
   private final int d_numEdges;

   public EgressModelGeom(Model geometry)
   {
      // Defaults: no edges count as in use, every face and every edge is exposed, and no options
      // are set.
      this(geometry, Filters.rejectAll(Edge.class), Filters.acceptAll(Face.class), Filters.acceptAll(Edge.class), 0);
   }

   public EgressModelGeom(Model geometry, Predicate<Edge> inUseEdgeFilter, Predicate<Face> faceFilter, Predicate<Edge> edgeFilter, int options)
   {
      this.model = geometry;
      this.inUseEdgeFilter = inUseEdgeFilter;
      this.faceFilter = faceFilter;
      this.edgeFilter = edgeFilter;
      this.options = options;
      this.d_numEdges = countEdges(geometry, edgeFilter);
   }

   /**
    * True only when every bit of option is set; with options 6, option 2 gives (6&2)==2, true, but
    * option 3 gives (6&3)=2, not 3, so false.
    */
   protected boolean opt(int option)
   {
      return (options & option) == option;
   }

   /**
    * Static form of opt, so EgressModelFace, which holds its own options but is not a subclass,
    * can check the same bits.
    */
   protected static boolean test(int options, int option)
   {
      return (options & option) == option;
   }

   /**
    * Counts edge uses over every loop of every face, ignoring the face filter, so an edge
    * bordering two faces is counted twice.
    */
   private static int countEdges(Model model, Predicate<Edge> eFilter)
   {
      int count = 0;
      for (Face face : model.getFaces())
         for (FaceLoop loop : face.edgeLoops)
            for (EdgeUse eu : loop.edges)
               if (eFilter.test(eu.edge))
                  count++;
      return count;
   }

   public boolean isAxisAlignedBlock(TransformInfo parentXform)
   {
      return false;
   }

   public boolean isShell()
   {
      return true;
   }

   public IGeom optimize(IPointOptimizer pointOptimizer)
   {
      // Works on a clone, so this instance and its model are left as they were.
      Model mclone = optimize(pointOptimizer, model);
      return new EgressModelGeom(mclone, inUseEdgeFilter, faceFilter, edgeFilter, options);
   }

   protected Collection<Face> getFaces()
   {
      // The filtered views below apply this instance's predicates to the model's full or
      // box-searched collections.
      return theUtil.filter(model.getFaces(), faceFilter);
   }

   protected Collection<Face> findFaces(ITest<AABox> test)
   {
      return theUtil.filter(model.findFaces(test), faceFilter);
   }

   protected Collection<Edge> getEdges()
   {
      return theUtil.filter(model.getEdges(), edgeFilter);
   }

   protected Collection<Edge> findEdges(ITest<AABox> test)
   {
      return theUtil.filter(model.findEdge(test), edgeFilter);
   }

   public AABox getBoundingBox(AABox aabb)
   {
      // Adds the whole model's box, ignoring the filters, and returns the same box the caller
      // passed in.
      aabb.add(model.getBoundingBox());
      return aabb;
   }

   public int getNumPrims(int types)
   {
      // types is a bitmask; with display optimization all faces are counted as one, because
      // explode and find then yield one summarizing face.
      int count = 0;
      // bit 1: faces
      if ((types & 1) != 0)
         if (opt(OPT_OPTIMIZE_FOR_DISPLAY))
            count++;
         else
            count += getFaces().size();
      // bit 2: curves
      if ((types & 2) != 0)
         count += d_numEdges;
      return count;
   }

   public boolean canExplode()
   {
      return true;
   }

   public Collection<IGeom> explode(Collection<IGeom> prims)
   {
      // The faces come first, then the edge geometry, in the same order that getAll sees them.
      if (opt(OPT_OPTIMIZE_FOR_DISPLAY))
         prims.add(getSingleFace());
      else
         for (Face face : getFaces())
         {
            IFace iface = GeomUtil.toGeomFace(face);
            // Faces that GeomUtil cannot convert come back null and are left out.
            if (iface == null)
               continue;
            prims.add(iface);
         }
      // Edges are selected by the edge filter over the whole model, not limited to faces that pass
      // the face filter.
      getEdgeGeom(model, edgeFilter, prims);
      return prims;
   }

   /**
    * Walks every edge use that passes the filter; straight ones add two indices into a shared
    * point list, curved ones are converted and added directly. Example: straight uses A-B and B-C
    * give points [A,B,C] and indices [0,1,1,2].
    */
   private static Collection<IGeom> getEdgeGeom(Model model, Predicate<Edge> eFilter, Collection<IGeom> geom)
   {
      LinkedIdentityHashMap map = new LinkedIdentityHashMap();
      List<Integer> vertLocs = new ArrayList<Integer>();
      for (Face face : model.getFaces())
      {
         for (FaceLoop loop : face.edgeLoops)
         {
            for (EdgeUse eu : loop.edges)
            {
               if (!eFilter.test(eu.edge))
                  continue;
               IParametric3D curve = eu.curve();
               // A straight curve is fully described by its points at parameters 0 and 1.
               if (curve.isLinear())
               {
                  Point3d p1 = curve.get(0);
                  Point3d p2 = curve.get(1);
                  int i1 = indexOf(p1, map);
                  int i2 = indexOf(p2, map);
                  vertLocs.add(i1);
                  vertLocs.add(i2);
               }
               else
               {
                  geom.add(GeomUtil.toGeomCurve(curve));
               }
            }
         }
      }
      // The mesh is built only when at least one straight edge was seen, and its points are read
      // from keySet, so their order must match the indices handed out by indexOf.
      if (!vertLocs.isEmpty())
         geom.add(new Mesh((Point3d[])map.keySet().toArray(new Point3d[map.size()]), theUtil.toIntArray(vertLocs), (byte)1));
      return geom;
   }

   /**
    * Flattens the edge geometry into individual curves, so the straight edges packed into the mesh
    * come back out as separate curves; used for EgressModelFace's boundary.
    */
   private static void getEdges(Model model, Predicate<Edge> edgeFilter, Collection<? super ICurve> curves)
   {
      ArrayList<IGeom> v = new ArrayList<IGeom>();
      for (IGeom geom : getEdgeGeom(model, edgeFilter, v))
         curves.addAll(melvotra.geometry.objs.GeomUtil.explode(geom, new Class[]{ICurve.class}));
   }

   /**
    * A point not yet in the map gets the current map size as its index, so indices run 0,1,2 in
    * first-seen order.
    */
   private static int indexOf(Point3d p, Map<Point3d, Integer> vertIxMap)
   {
      Integer ix = vertIxMap.get(p);
      if (ix == null)
      {
         ix = vertIxMap.size();
         vertIxMap.put(p, ix);
      }
      return ix;
   }

   public IDOF getDOF()
   {
      return IDOF.INVERTIBLE;
   }

   public IDOF getRetainingDOF()
   {
      return IDOF.INVERTIBLE;
   }

   public IGeom transform(TransformInfo ti, int options)
   {
      if (ti.isIdentity())
         return this;
      // A non-identity transform builds a new instance around the model GeomUtil returns, carrying
      // over the filters.
      Model mclone = GeomUtil.transform(model, ti.xform, ti.getMatrix());
      // The rebuilt geometry keeps this object's own options field, not the options argument passed
      // to transform.
      return new EgressModelGeom(mclone, inUseEdgeFilter, faceFilter, edgeFilter, this.options);
   }

   public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelledException
   {
      // Picking always goes through a fresh summarizing face, whatever the options, so the face,
      // edge and vertex passes in EgressModelFace do the work.
      getSingleFace().pickBox(source, filter, region, isects);
   }

   public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN,
         ITest<AABox> tester)
   {
      getSingleFace().pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
   }

   /**
    * Faces are marked as intersecting without any finer containment check; the edge geometry then
    * runs its own find against the same test.
    */
   public void find(ITest<AABox> test, IResult<? super IPrimitive> result)
   {
      // summarize all faces with a single face
      if (opt(OPT_OPTIMIZE_FOR_DISPLAY))
         result.mark(getSingleFace(), Containment.INTERSECTS);
      else
         for (Face face : findFaces(test))
         {
            IFace iface = GeomUtil.toGeomFace(face);
            if (iface == null)
               continue;
            result.mark(iface, Containment.INTERSECTS);
         }
      ArrayList<IGeom> v = new ArrayList<IGeom>();
      for (IGeom geom : getEdgeGeom(model, edgeFilter, v))
         geom.find(test, result);
   }

   public void getAll(IResult<? super IPrimitive> result)
   {
      // Reuses explode, so getAll yields the same primitives, including the single summarizing
      // face under display optimization.
      for (IGeom geom : explode(new ArrayList<IGeom>()))
         geom.getAll(result);
   }

   /**
    * Built anew on each call and not cached; it shares this instance's model, filters and options.
    */
   private EgressModelFace getSingleFace()
   {
      return new EgressModelFace(model, faceFilter, edgeFilter, options);
   }

   private static Model optimize(IPointOptimizer pointOptimizer, Model model)
   {
      // The clone is optimized, then every vertex location is replaced by what the point optimizer
      // returns for it, so the original model is not touched.
      Model mclone = (Model)model.clone();
      mclone.optimize();
      for (Vertex v : mclone.getVerts())
         v.loc = (Point3d)pointOptimizer.getExisting(v.loc);
      return mclone;
   }

   /**
    * Presents the filtered faces of a model as a single face.
    */
   public static class EgressModelFace extends AFace
   {
      /**
       * Holds the same model and predicates as the owning geometry but applies them itself during
       * picking and classification.
       */
      private static final long serialVersionUID = 1L;

      public final Model model;
      public final Predicate<Face> faceFilter;
      public final Predicate<Edge> edgeFilter;
      public final int options;

      public EgressModelFace(Model geometry, Predicate<Face> faceFilter, Predicate<Edge> edgeFilter, int options)
      {
         this.model = geometry;
         this.faceFilter = faceFilter;
         this.edgeFilter = edgeFilter;
         this.options = options;
      }

      public Point3d project(Point3d p)
      {
         return null;
      }

      /**
       * Orientation is not tracked here, so the same instance is returned.
       */
      public EgressModelFace flipOrient()
      {
         return this;
      }

      public void getBoundary(List<ICurve> boundary)
      {
         // The boundary is the filtered edges of the whole model, with straight edges split back
         // out of the edge mesh into separate curves.
         EgressModelGeom.getEdges(model, edgeFilter, boundary);
      }

      public IFace optimize(IPointOptimizer pointOptimizer)
      {
         Model mclone = EgressModelGeom.optimize(pointOptimizer, model);
         return new EgressModelFace(mclone, faceFilter, edgeFilter, options);
      }

      public IDOF getDOF()
      {
         return IDOF.FREE;
      }

      public IDOF getRetainingDOF()
      {
         return IDOF.FREE;
      }

      public IFace transform(TransformInfo ti, int options)
      {
         // Like the outer transform, this keeps its own options field rather than the options
         // argument.
         if (ti.isIdentity())
            return this;
         Model mclone = GeomUtil.transform(model, ti.xform, ti.getMatrix());
         return new EgressModelFace(mclone, faceFilter, edgeFilter, this.options);
      }

      public AABox getBoundingBox(AABox aabb)
      {
         aabb.add(model.getBoundingBox());
         return aabb;
      }

      protected Collection<Face> getFaces()
      {
         return theUtil.filter(model.getFaces(), faceFilter);
      }

      protected Collection<Face> findFaces(ITest<AABox> test)
      {
         return theUtil.filter(model.findFaces(test), faceFilter);
      }

      protected Collection<Edge> getEdges()
      {
         return theUtil.filter(model.getEdges(), edgeFilter);
      }

      protected Collection<Edge> findEdges(ITest<AABox> test)
      {
         return theUtil.filter(model.findEdge(test), edgeFilter);
      }

      public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw)
      {
         // The LinkedHashMap merges equal points across faces and keeps insertion order, which
         // becomes each point's index in the mesh.
         Map<Point3d, Integer> pointIxMap = new LinkedHashMap<Point3d, Integer>();
         List<Integer> resultTris = new ArrayList<Integer>();
         // Each face adds its triangles as index triples into the shared map; errorTol and ccw are
         // not passed on, and the Boolean returned is always true.
         for (Face face : getFaces())
            face.triangulate(0, pointIxMap, resultTris);
         return new Pair<Mesh, Boolean>(new Mesh(pointIxMap.keySet().toArray(new Point3d[pointIxMap.size()]), theUtil.toIntArray(resultTris),
               (byte)2), true);
      }

      /**
       * Three separate passes, each run only if the filter accepts that geometry type: faces, then
       * edges, then vertices.
       */
      public void pickBox(Object source, IIsectFilter filter, ConvexHull box, IBoxCollector isects) throws CancelledException
      {
         if (filter.acceptGeomType(source, GeomType.FACE))
            for (Face face : findFaces(box))
            {
               IFace oface = face.toGeomFace();
               oface.pickBox(source, filter, box, isects);
            }
         if (filter.acceptGeomType(source, GeomType.FACE_EDGE))
         {
            for (Edge edge : model.findEdge(box))
            {
               // The && binds tighter than ||: an edge is tested if the filter accepts it, or if
               // crease snapping is on and the edge is a crease.
               boolean testEdge = edgeFilter.test(edge) || EgressModelGeom.test(options, OPT_SNAP_TO_CREASES) && isCrease(edge);
               if (testEdge)
               {
                  // The edge is picked as a straight segment between its end vertices, whatever
                  // its curve.
                  LineSeg ls = new LineSeg(edge.v1.loc, edge.v2.loc);
                  ls.pickBox(source, filter, box, isects);
               }
            }
         }
         if (filter.acceptGeomType(source, GeomType.FACE_VERTEX))
         {
            // A vertex is reported when it lies in the box and touches at least one filtered edge;
            // the check is repeated for each of its edges.
            for (Vertex vert : model.findVerts(box))
               for (Edge edge : vert.edges)
                  if (edgeFilter.test(edge) && box.contains(vert.loc))
                     isects.addNonFace(source);
         }
      }

      public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
      {
         if (filter.acceptGeomType(source, GeomType.FACE))
         {
            // The ray becomes a segment so that model.isect can report intersections as parameters
            // along it.
            LineSeg3D testCurve = new LineSeg3D(rayBegin, rayEnd);
            double closestIsect = Double.MAX_VALUE;
            Plane3d closestFacePlane = null;
            int closestFaceIndex = 0;
            for (Face face : findFaces(tester))
            {
               Pair<Double, Model.FaceClassify>[] isect = model.isect(testCurve, face, NmtUtil.acceptPointsOnFace(), 1e-06);
               // Only the first intersection for each face is compared; the smallest parameter
               // over all faces wins, along with that face's plane.
               if (isect.length > 0 && isect[0].v1 < closestIsect)
               {
                  closestIsect = isect[0].v1;
                  closestFacePlane = face.plane;
               }
            }
            if (closestIsect != Double.MAX_VALUE)
            {
               final Vector3d normal = closestFacePlane.getNormal();
               // The hit point is the segment evaluated at the winning parameter; the normal is
               // copied into a final local so the lambda can capture it.
               isects.addFace(source, testCurve.get(closestIsect), closestFaceIndex, () -> this, () -> normal);
            }
         }
         if (filter.acceptGeomType(source, GeomType.FACE_EDGE))
         {
            // One buffer is reused for every edge, so each hit is copied before it is handed to
            // the collector.
            Point3d closest = new Point3d();
            for (Edge edge : model.findEdge(tester))
            {
               boolean testEdge = edgeFilter.test(edge) || EgressModelGeom.test(options, OPT_SNAP_TO_CREASES) && isCrease(edge);
               if (testEdge)
               {
                  // Tests the ray's line, given by its start and unit direction, against the edge
                  // segment.
                  if (Inter3D.lineLineSegProximity(null, closest, rayBegin, rayDirN, edge.v1.loc, edge.v2.loc, Util3D.vector(edge.v1.loc, edge.v2.loc)))
                     isects.addNonFace(source, new Point3d(closest), GeomType.FACE_EDGE);
               }
            }
         }
         if (filter.acceptGeomType(source, GeomType.FACE_VERTEX))
         {
            // Each vertex is reported at most once: the break stops after the first filtered edge
            // it touches.
            for (Vertex vert : model.findVerts(tester))
               for (Edge edge : vert.edges)
                  if (edgeFilter.test(edge))
                  {
                     isects.addNonFace(source, vert.loc, GeomType.FACE_VERTEX);
                     break;
                  }
         }
      }

      /**
       * True when any face on the edge has a plane that differs from the first face's plane, and
       * also from that plane flipped, by more than 1e-06; an edge with zero or one face is never a
       * crease.
       */
      private static boolean isCrease(Edge edge)
      {
         if (edge.faces.size() == 0)
            return false;
         Plane3d p1 = edge.faces.get(0).plane;
         for (int m = 1; m < edge.faces.size(); m++)
         {
            Plane3d p2 = edge.faces.get(m).plane;
            // Comparing against the negated plane as well means two faces that are coplanar but
            // face opposite ways do not make a crease.
            if (!p1.epsilonEquals(p2, 1e-06) && !p1.epsilonEquals(p2.negate(), 1e-06))
               return true;
         }
         return false;
      }

      public PointClassify classify(Point3d p, double tol)
      {
         // tol is ignored
         Pair<Face, Model.FaceClassify> face = model.findFace(p, NmtUtil.acceptPointsOnFace());
         // A point on no face, or on a face the filter rejects, is outside.
         if (face == null || !faceFilter.test(face.v1))
            return PointClassify.OUTSIDE;
         switch (face.v2)
         {
            case INSIDE:
               return PointClassify.INSIDE;
            case ON_EDGE:
               return PointClassify.ON_BOUNDARY;
            default:
               return PointClassify.OUTSIDE;
         }
      }
   }

   /**
    * Handles exist only with OPT_MANIP; one is made for every vertex of the model, not only
    * vertices on filtered faces.
    */
   public Collection<? extends IHandle> generateManipHandles()
   {
      if (!opt(OPT_MANIP))
         return Collections.emptyList();
      List<IHandle> handles = new ArrayList<IHandle>();
      // add a handle for each vert
      for (Vertex vert : model.getVerts())
         handles.add(new VertHandle(this, vert));
      return handles;
   }

   /**
    * Drags one vertex: begin clones the model, modify moves the clone's vertex and rebuilds a
    * model from it, and end clears the working state and cleans up the result.
    */
   private static class VertHandle implements IHandle
   {
      /**
       * Replaced by a new geometry on every modify and end; each call returns the latest one.
       */
      private EgressModelGeom d_geom;
      // source: modifiable data
      private Model d_origGeom; // original model
      private Vertex d_origVert; // original vertex
      // target: working data during manip
      private Model d_modGeom; // modified model
      private Vertex d_modVert; // modified vertex
      private ISnapConstraint d_constraint; // constrains d_modVert

      public VertHandle(EgressModelGeom origGeom, Vertex origVert)
      {
         d_geom = origGeom;
         d_origGeom = origGeom.model;
         d_origVert = origVert;
         d_modGeom = null;
         d_modVert = null;
         d_constraint = null;
      }

      public boolean equals(Object obj)
      {
         // Handles are equal when their current vertex locations match within 1e-06.
         return obj == this || obj instanceof VertHandle && ((VertHandle)obj).getVertGeom().loc.epsilonEquals(getVertGeom().loc, 1e-06);
      }

      public Pair<SnapMode, IIsectFilter> getPickFilter()
      {
         return null;
      }

      public IGeomNode getGeom()
      {
         return GeomNodeUtil.newNode(getVertGeom());
      }

      public Point getVertGeom()
      {
         // Once a drag has begun the modified vertex is reported, otherwise the original.
         Point3d loc = d_modVert != null ? d_modVert.loc : d_origVert.loc;
         return new Point(loc);
      }

      public ISnapConstraint getConstraint(Point3d handleLoc)
      {
         // Computed lazily from the original vertex and cached until end clears it; handleLoc is
         // not used.
         if (d_constraint == null)
            d_constraint = generateConstraint(d_origVert);
         return d_constraint;
      }

      /**
       * Example: at a box corner the three crease edges run along x, y and z; x is taken first,
       * then y gives dot 0, so a point constraint results. A vertex in the middle of a straight
       * crease has edges along x and -x, so |dot| is 1 and a line along x results.
       */
      private ISnapConstraint generateConstraint(Vertex vert)
      {
         // Basic algorithm:
         // * If the edges between non-coplanar faces all share one direction, lock to that
         //   direction (line snap).
         // * If they run in different directions, use a point constraint - this forces the user to snap directly to the point.
         // * Otherwise stick with the existing plane.
         Vector3d constrainedDir = null;
         for (Edge edge : vert.edges)
         {
            // Edges with fewer than two faces cannot form a crease, so they are skipped.
            if (edge.faces.size() < 2)
               continue;
            Plane3d plane1 = edge.faces.get(0).plane;
            Plane3d plane1n = plane1.negate();
            for (int m = 1; m < edge.faces.size(); m++)
            {
               Plane3d plane2 = edge.faces.get(m).plane;
               if (!plane1.epsilonEquals(plane2, 1e-06) && !plane1n.epsilonEquals(plane2, 1e-06))
               {
                  // The tangent at parameter 0 is normalized so that the dot product below is the
                  // cosine of the angle between the edges.
                  Vector3d dir = edge.curve.getTangent(0);
                  dir.normalize();
                  if (constrainedDir == null)
                  {
                     constrainedDir = dir; // initialize
                     // Each edge adds at most one direction: the first crease face pair found ends
                     // the scan of that edge.
                     break;
                  }
                  double dot = constrainedDir.dot(dir);
                  if (!theUtil.eq(Math.abs(dot), 1, 1e-06)) // initialized, but not the same dir as this edge
                     return new PointConstraint(vert.loc);
                  break;
               }
            }
         }
         if (constrainedDir != null)
            return new LineConstraint(vert.loc, constrainedDir); // Line
         // If none of the edges were good, use a plane constraint
         if (!vert.edges.isEmpty())
         {
            // With no crease edges, the plane of the first face of the first edge is used; a
            // vertex with no edges falls back to its own face's plane.
            assert !vert.edges.get(0).faces.isEmpty();
            return new PlanarConstraint(vert.edges.get(0).faces.get(0).plane); // Plane
         }
         assert vert.face != null;
         return new PlanarConstraint(vert.face.plane); // Plane
      }

      public void begin(Point3d handleLoc, ISnapConstraint constraint)
      {
         // create a working copy of the model and look up the vert
         d_modGeom = (Model)d_origGeom.clone();
         // The clone's vertex is found by an exact location match, and the first match is used;
         // modify depends on d_modVert having been set here.
         for (Vertex vert : d_modGeom.getVerts())
            if (vert.loc.equals(d_origVert.loc))
            {
               d_modVert = vert;
               break;
            }
      }

      public EgressModelGeom modify(Point3d newLoc) throws ManipException
      {
         // The Point3d passed in is stored as the location itself, not copied into the existing
         // one.
         d_modVert.loc = newLoc;

         // Rebuild the model based on d_modGeom.
         Model model = new Model();
         for (Face face : d_modGeom.getFaces())
         {
            List<LineSeg3D> faceCurves = new ArrayList<LineSeg3D>();
            List<int[]> edgeGroups = new ArrayList<int[]>();
            for (FaceLoop loop : face.edgeLoops)
            {
               if (loop.edges.isEmpty())
                  continue;
               // Each segment runs from the previous vertex to this use's end vertex; starting
               // from the last use's end closes the loop.
               Vertex prev = loop.edges.get(loop.edges.size() - 1).v2();
               for (EdgeUse eu : loop.edges)
               {
                  LineSeg3D curve = new LineSeg3D(prev.loc, eu.v2().loc);
                  faceCurves.add(curve);
                  edgeGroups.add(eu.edge.groups);
                  prev = eu.v2();
               }
            }
            // Each face keeps its old plane and groups; the plane is not recomputed for the moved
            // vertex.
            model.addFace(face.plane, faceCurves, face.groups, edgeGroups);
         }
         // mark the non-internal edges with group 1
         int[] boundGroup = new int[]{1};
         for (Edge edge : model.getEdges())
            if (!isInternal(edge))
               edge.groups = boundGroup;
         // update d_geom
         d_geom = new EgressModelGeom(model, d_geom.inUseEdgeFilter, d_geom.faceFilter, d_geom.edgeFilter, d_geom.options);
         return d_geom;
      }

      public EgressModelGeom end()
      {
         // release the working data
         d_modGeom = null;
         d_modVert = null;
         d_constraint = null;
         // The cleanup is given the dragged model and the in-use edge filter, and its result
         // becomes the final geometry returned to the caller.
         d_geom = new EgressModelGeom(RoomUtil.cleanup(d_geom.model, 31, d_geom.inUseEdgeFilter), d_geom.inUseEdgeFilter, d_geom.faceFilter,
               d_geom.edgeFilter, d_geom.options);
         return d_geom;
      }

      private static boolean isInternal(Edge edge)
      {
         // An edge shared by more than one face is internal, a loose edge is not, and for a single
         // face the face decides.
         if (edge.faces.size() > 1)
            return true;
         if (edge.faces.isEmpty())
            return false;
         Face face = edge.faces.get(0);
         return face.isInternalEdge(edge);
      }
   }
}
