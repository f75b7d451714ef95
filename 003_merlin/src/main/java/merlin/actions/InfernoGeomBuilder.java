package merlin.actions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.egress.SimError;
import merlin.geom.Geometry;
import merlin.geom.ModelConstrictor;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import org.jscience.physics.units.NonSI;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Triangulation;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.PolyLine;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.theTimer;

/**
 * A class for constructing triangular meshes with lookup tables that describe what PathfinderGeometry each triangles
 * belongs to and what each polyline segment belongs to.
 */
public class InfernoGeomBuilder
{
   private static final Logger LOGGER = Logger.getLogger(InfernoGeomBuilder.class.getName()); 
   
   public static final UnitDouble DEF_MAX_EDGE_LENGTH = new UnitDouble(0.5, Geometry.LENGTH_UNIT);
   public static final UnitDouble DEF_MIN_ANGLE = new UnitDouble(20, NonSI.DEGREE_ANGLE);
   public static final Param DEF_PARAM = new Param(); 
   
   public static class Param
   {
      UnitDouble maxEdgeLength;
      UnitDouble minAngle;
      
      public Param()
      {
         this(DEF_MAX_EDGE_LENGTH, DEF_MIN_ANGLE);
      }
      
      public Param(UnitDouble maxEdgeLength, UnitDouble minAngle)
      {
         this.maxEdgeLength = maxEdgeLength;
         this.minAngle = minAngle;
      }
   }
   
   public static class NavTriangle
   {
      public final InfernoGeom[] igeoms;
      
      public int i1, i2, i3;
      
      public NavTriangle(InfernoGeom[] sources, int v1, int v2, int v3)
      {
         this.igeoms = sources;
         this.i1 = v1;
         this.i2 = v2;
         this.i3 = v3;
      }
      
      /** 
       * Returns the best of the source features that make up this triangle, based on priority of the infernogeom.
       */
      public InfernoGeom getBestSource()
      {
         return InfernoGeomBuilder.pickBestSource(igeoms);
      }

      public int getVert(int ix)
      {
         switch (ix)
         {
         case 0: return i1;
         case 1: return i2;
         default: return i3;
         }
      }
      
      public int[] getEdge(int ix)
      {
         switch (ix)
         {
         case 0: return new int[] { i1, i2 };
         case 1: return new int[] { i2, i3 };
         default: return new int[] { i3, i1 };
         }         
      }
      
      public int[] getVerts()
      {
         return new int[] { i1, i2, i3 };
      }
      
      public void flipOrient()
      {
         int temp = i1;
         i1 = i3;
         i3 = temp;
      }
   }
   
   public static class MarkedEdge
   {
      public final InfernoGeom igeom;
      public final int i1, i2;
      
      public MarkedEdge(InfernoGeom source, int i1, int i2)
      {
         this.igeom = source;
         this.i1 = i1;
         this.i2 = i2;
      }
   }
   
   private final List<Point3d> d_points;
   private final List<NavTriangle> d_tris;
   private final List<MarkedEdge> d_specialEdges;
   
   public InfernoGeomBuilder(List<Point3d> points, List<NavTriangle> tris, List<MarkedEdge> specialEdges)
   {
      this.d_points = points;
      this.d_tris = tris;
      this.d_specialEdges = specialEdges;
   }

   public List<Point3d> getPoints() { return Collections.unmodifiableList(d_points); }
   public List<NavTriangle> getTriangles() { return Collections.unmodifiableList(d_tris); }
   public List<MarkedEdge> getMarkedEdges() { return Collections.unmodifiableList(d_specialEdges); }
   
   /**
    * Builds a mesh from the given list of InfernoGeoms for every given set of parameters. The returned array is as
    * long as the number of parameters given.
    * @param igeoms a non-null list of Inferno geoms.
    * @param errors if an error occurs, it will be added to this list. Cannot be null.
    * @param maxOccRadius the maximum radius of an "occupant", aka an agent, or simplified human model, in meters. Used
    * to detect areas where the occupant simply won't fit.
    * @param params one or more sets of parameters.
    * @return one builder per set of parameters, or null if interrupted.
    */
   public static InfernoGeomBuilder[] constructMeshes(List<InfernoGeom> igeoms, List<SimError> errors, double maxOccRadius, Param... params)
   {
      final long beginTime = System.nanoTime();
      
      // construct a model from the list of igeoms. then the occupant constrictions are added to this model. 
      
      Model mainModel = new Model();
      // Group ids are list indexes, so the original geoms take ids 0..offset-1 and any
      // constriction geom appended later takes id offset.
      addGeomToModel(mainModel, 0, igeoms);
      int offset = igeoms.size();
      // Must run after the first add, since the constrictor reads edges and groups from the model,
      // and before the second add so the new geom's id matches its list index.
      getConstrictionGeom(mainModel, igeoms, maxOccRadius);
      addGeomToModel(mainModel, offset, igeoms);     

      ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

      // make a Preparer and Triangulator job for each set of parameters.
      ExecutorCompletionService<Object> completionService = new ExecutorCompletionService<Object>(threadPool);
      // Assumes at least one Param; with none, models[0] throws ArrayIndexOutOfBoundsException.
      Model[] models = new Model[params.length];
      models[0] = mainModel;
      for (int m = 1; m < params.length; ++m)  // the first model doesn't have to be cloned.
         models[m] = (Model)mainModel.clone();
      for (int m = 0; m < params.length; ++m)
      {
         ModelPreparer preparer = new ModelPreparer(models[m], params[m], m);
         // The task is passed as its own result so take() can tell preparers from triangulators by
         // type.
         completionService.submit(preparer, preparer);         
      }
      
      // now, wait for all the preparers to do their job. each preparer after completion will queue a bunch of 
      // triangulators... To set the correct order for each triangulator, every instance of a triangulator is given
      // an id that is unique within that set and ordered; same for the modelingBuilders. Then, 
      // collect all of the triangulators and sort them by the id of the MB and id of the triangulator. Then, go
      // through each par and merge the triangulations into one list. 
      int tasksSubmitted = params.length;
      int tasksExecuted = 0;
      List<ModelPreparer> modelPreparers = new ArrayList<ModelPreparer>(); 
      List<Triangulator> triangulators = new ArrayList<Triangulator>();
      // tasksSubmitted grows as finished preparers queue triangulators, so the loop ends only
      // after every queued job has been taken.
      while (tasksExecuted < tasksSubmitted)
      {
         ++tasksExecuted;
         Future<Object> future;
         Object submittedTask;
         try
         {
            future = completionService.take();
            submittedTask = future.get();
         }
         catch (InterruptedException e)
         {
            LOGGER.log(Level.SEVERE, "InfernoGeomBuilder interrupted.");
            LOGGER.log(Level.SEVERE, e.toString(), e);
            return null;
         }
         catch (ExecutionException e)
         {
            LOGGER.log(Level.SEVERE, e.toString(), e);
            // A failed task is skipped; for a failed preparer no triangulators are queued and its
            // builder gets no model.
            continue;
         }
         
         if (submittedTask instanceof ModelPreparer)
         {
            ModelPreparer mb = (ModelPreparer)submittedTask;
            modelPreparers.add(mb);
            int triangulatorIx = 0;
            for (Face face : mb.d_model.getFaces())
            {
               Triangulator tri = new Triangulator(mb.d_param, face, mb.d_ix, triangulatorIx++);
               // Triangulators run concurrently with other preparers, so completion order is
               // arbitrary; the ids give a stable order afterwards.
               completionService.submit(tri, tri);
               ++tasksSubmitted;
            }
         }
         else
         {
            Triangulator triangulator = (Triangulator)submittedTask;
            triangulators.add(triangulator);
         }
      }
      // All submitted tasks have been taken by now, so shutdown does not abandon queued work.
      threadPool.shutdown();
      
      // ok. preparers and triangulators have been all created. now, extract the data from every preparer and 
      // every triangulator.
      triangulators.sort(Comparator.comparingInt(
            (Triangulator t)->t.d_preparerIx).thenComparingInt(t->t.d_triangulatorIx));
      
      InfernoGeomBuilder[] geomBuilders = new InfernoGeomBuilder[params.length];
      for (int m = 0; m < params.length; ++m)
      {
         Param param = params[m];
         geomBuilders[m] = extractBuilder(param, modelPreparers, triangulators, igeoms, errors);
      }
      
      final long endTime = System.nanoTime();
      LOGGER.log(Level.FINE, String.format("Mesh constructed in %.4f s%n", (endTime - beginTime) * 1.0e-9));
      
      return geomBuilders;
   }
   
   /**
    * Finds the constriction edges of the given model and, if there are any, appends them to the given list of inferno
    * geoms as a single constriction geom. 
    * @param model not-null.
    * @param igeoms not-null.
    * @param maxRadius the maximum occupant radius.
    */
   private static void getConstrictionGeom(Model model, List<InfernoGeom> igeoms, double maxRadius)
   {
      ModelConstrictor.IEdgeClassifier ecfr = new ModelConstrictor.IEdgeClassifier()
      {

         @Override
         public boolean isBoundary(Edge edge)
         {
            // Edge classification follows the highest priority geom among all groups sharing the
            // edge.
            InfernoGeom ig = pickBestSource(igeoms, edge.groups);
            return ig != null && ig.type == InfernoType.BOUNDARY;
         }

         @Override
         public boolean isInternal(Edge edge)
         {
            InfernoGeom ig = pickBestSource(igeoms, edge.groups);
            // An edge with no source group counts as internal.
            return ig == null || isInternalEdgeType(ig.type);
         }

         @Override
         public boolean canSplit(Edge edge)
         {
            InfernoGeom ig = pickBestSource(igeoms, edge.groups);
            // Door edges must not be split by the constrictor; unsourced edges may be.
            return ig == null || !ig.type.door;
         }
         
      };
      
      // The occupant radius is doubled to a diameter, the narrowest gap an occupant fits through.
      List<List<Point3d>> constrictionEdges = ModelConstrictor.findConstrictionEdges(model, ecfr, maxRadius * 2.0);
      
      // once we have the edges, add them to the list of inferno geoms.
      List<ICurve> constrictionSegs = new ArrayList<ICurve>();
      for (List<Point3d> list : constrictionEdges)
      {
         // Runs with fewer than two points cannot form a polyline segment and are dropped.
         if (list.size() < 2)
            continue;
         
         constrictionSegs.add(new PolyLine(list.toArray(new Point3d[list.size()])));
      }

      if (!constrictionSegs.isEmpty())
         igeoms.add(new InfernoGeom(null, InfernoType.CONSTRICTION, GeomUtil.group(constrictionSegs)));
   }
   
   private static void addGeomToModel(Model model, int offset, List<InfernoGeom> igeoms)
   {
      // sweep through the inferno geoms and add them to the model, with the group id equivalent to the order inside
      // the list. 
      for (int m = offset; m < igeoms.size(); ++m)
      {
         InfernoGeom ig = igeoms.get(m);
         IGeom geom = ig.geom;
         int groupid = m; 
         if (ig.type.face)
         {
            for (IFace face : GeomUtil.explode(geom, IFace.class))
               merlin.geom.GeomUtil.addFaceToModel(face, model, groupid, 0, 0);
         }
         else
         {
            for (ICurve curve : GeomUtil.explode(geom, ICurve.class))
               merlin.geom.GeomUtil.addCurveToModel(curve, model, groupid, 0);
         }
      }
   }
   
   /**
    * Divides the edges of a model once triggered.
    */
   private static class ModelPreparer implements Runnable
   {
      private final Param d_param;
      private final Model d_model;
      
      public final int d_ix;
      
      public ModelPreparer(Model model, Param param, int ix)
      {
         this.d_param = param;
         this.d_model = model;
         this.d_ix = ix;
      }

      @Override
      public void run()
      {
         d_model.divideEdges(d_param.maxEdgeLength.getValue(Geometry.LENGTH_UNIT));         
      }      
   }
   
   private static class Triangulator implements Runnable
   {
      private final Param d_param;
      private final Face d_modelFace;
      
      private Triangulation d_triangulation;
      public final int d_triangulatorIx;
      private final int d_preparerIx;
      
      
      public Triangulator(Param param, Face face, int preparerIx, int triangulatorIx)
      {
         this.d_param = param;
         this.d_modelFace = face;
         this.d_preparerIx = preparerIx;
         this.d_triangulatorIx = triangulatorIx;
      }

      @Override
      public void run()
      {
         d_triangulation = d_modelFace.triangulate(d_param.minAngle.getValue(NonSI.DEGREE_ANGLE));
      }
   }
   
   /**
    * Given a completed list of prepared model builders and a list of triangulators, construct the entirety from a set
    * defined by the given parameters.
    */
   private static InfernoGeomBuilder extractBuilder(Param param,
                                                Collection<ModelPreparer> modelBuilders, 
                                                Collection<Triangulator> triangulators,
                                                List<InfernoGeom> igeoms, 
                                                List<SimError> errors)
   {
      Model model = null;
      for (ModelPreparer mb : modelBuilders)
      {
         // Models are matched to parameters by identity, so the same Param instance passed twice
         // matches only the first preparer.
         if (mb.d_param == param)
         {
            model = mb.d_model;
            break;
         }
      }
      
      List<Triangulator> modelTriangulators = new ArrayList<>(
            model == null ? 10 : model.getFaces().size());
      for (Triangulator tri : triangulators)
      {
         if (tri.d_param == param)
            modelTriangulators.add(tri);
      }
      
      LinkedHashMap<Point3d, Integer> ptIxMap = new LinkedHashMap<Point3d, Integer>(); 
      List<MarkedEdge> markedEdges = new ArrayList<MarkedEdge>();
      List<NavTriangle> navTris = new ArrayList<NavTriangle>();
      
      assert model != null;
      if (model != null)
      {
         // add the edges to the lists.
         for (Edge edge : model.getEdges())
         {
            int i1 = getPointIx(edge.v1.loc, ptIxMap);
            int i2 = getPointIx(edge.v2.loc, ptIxMap);
            InfernoGeom eSource = pickBestSource(igeoms, edge.groups);            
            // eSource is null when an edge has no groups, which would throw here.
            if (!isInternalEdgeType(eSource.type))
               markedEdges.add(new MarkedEdge(eSource, i1, i2));
         }
      }
      
      for (Triangulator triangulator : modelTriangulators)
      {
         InfernoGeom[] sources = getSources(igeoms, triangulator.d_modelFace.groups);
         
         // A failed or empty triangulation is reported against its best named source and
         // contributes no triangles.
         if (triangulator.d_triangulation == null || triangulator.d_triangulation.tris.length == 0)
         {
            InfernoGeom bestSource = pickBestSource(sources);
            // Only sources that are IMerlinObj can be attached to a SimError; others just log.
            if (bestSource != null && bestSource.source instanceof IMerlinObj)
            {
               String name = (bestSource.source instanceof INamed) ? 
                     ((INamed)bestSource.source).getName() : bestSource.source.toString();
               Function<Point3d, String> format = (p) -> String.format("(%s, %s, %s)", 
                     Global.format(p.x), Global.format(p.y), Global.format(p.z));
                     
               AABox bounds = triangulator.d_modelFace.getBounds();
               String msg = String.format(Intl.intl("Triangulation failed in room, \"%1$s\", in the region, {%2$s -> %3$s} m."), 
                     name, format.apply(bounds.getMin()), format.apply(bounds.getMax()));
               String fix = Intl.intl("Adjust the geometry of the room in this location or possibly redraw the room.");
               errors.add(new SimError(SimError.Level.MODERATE, msg, fix, (IMerlinObj)bestSource.source));
            }
            else
            {
               LOGGER.log(Level.WARNING, "Triangulation failed");
            }
            continue;
         }
         
         assert sources.length > 0;
         
         Point3d[] points = triangulator.d_triangulation.verts;
         int[] tris = triangulator.d_triangulation.tris;
         for (int n = 0; n < tris.length; n += 3)
         {
            Point3d p1 = points[tris[n + 0]];
            Point3d p2 = points[tris[n + 1]];
            Point3d p3 = points[tris[n + 2]];
            // Equal Point3d coordinates map to one index, so triangles of neighbouring faces share
            // vertices and adjacency can be found.
            int i1 = getPointIx(p1, ptIxMap);
            int i2 = getPointIx(p2, ptIxMap);
            int i3 = getPointIx(p3, ptIxMap);
            navTris.add(new NavTriangle(sources, i1, i2, i3));
         }
      }
      
      // LinkedHashMap keeps insertion order, so list position equals the index assigned by
      // getPointIx.
      List<Point3d> allPoints = new ArrayList<Point3d>(ptIxMap.keySet());
      
      theTimer timer = new theTimer();
      NavModel nm = new NavModel(navTris, allPoints);
      // Orientation is fixed in place on the same NavTriangle objects that the builder returns.
      ensureProperFaceOrient(nm);
      LOGGER.log(Level.FINE, String.format("Ensured proper face orient: %g s%n", timer.curr()));
      
      return new InfernoGeomBuilder(allPoints, navTris, markedEdges);
   }
   
   /**
    * Using from-pointIx's for the edges. This nav model stores tris, verts and edgeAdj, using self-defined points and 
    * pointIxs. This model is used for replicating adjacency information.
    */
   private static class NavModel
   {
      public final List<NavTriangle> tris;
      public final List<Point3d> verts;
      public final Map<NavEdge, NavTriangle[]> edgeAdj;
      
      public NavModel(List<NavTriangle> tris, List<Point3d> verts)
      {
         this.tris = tris;
         this.verts = verts;
         this.edgeAdj = calcEdgeAdj(tris);
      }
      
      private static Map<NavEdge, NavTriangle[]> calcEdgeAdj(List<NavTriangle> tris)
      {
         Function<? super NavEdge, NavTriangle[]> absentFunc = (e) -> new NavTriangle[] { null, null };
         
         Map<NavEdge, NavTriangle[]> result = new HashMap<>();
         for (NavTriangle tri : tris)
         {
            int[] v = new int[] { tri.i1, tri.i2, tri.i3 };
            for (int m = 0; m < 3; ++m)
            {
               NavEdge nedge = new NavEdge(v[m], v[(m + 1) % 3]);
               // Each edge holds at most two triangles; a third user overwrites slot 1, so
               // non-manifold edges keep only the last one.
               NavTriangle[] atris = result.computeIfAbsent(nedge, absentFunc);
               if (atris[0] == null)
                  atris[0] = tri;
               else
                  atris[1] = tri;
            }
         }
         
         return result;
      }
      
      /**
       * Returns the adjacent triangle sharing the edge [edgeIx, edgeIx + 1 % 3]. if no adjacent triangle exists, 
       * null is returned. 
       */
      public NavTriangle getAdjTri(NavTriangle tri, int edgeIx)
      {
         NavEdge edge;
         switch (edgeIx)
         {
         case 0: edge = new NavEdge(tri.i1, tri.i2); break;
         case 1: edge = new NavEdge(tri.i2, tri.i3); break;
         default: edge = new NavEdge(tri.i3, tri.i1); break;
         }
         
         NavTriangle[] atris = this.edgeAdj.get(edge);
         assert atris != null;
         // Returns null when the edge has one user, or when tri is not among the stored users.
         if (atris[0] == tri)
            return atris[1];
         if (atris[1] == tri)
            return atris[0];
         return null;
      }
      
      public Plane3d getPlane(NavTriangle tri)
      {
         return new Plane3d(true, new Point3d[] { verts.get(tri.i1), verts.get(tri.i2), verts.get(tri.i3) });
      }
   }
   
   private static class NavEdge
   {
      public final int e1, e2;
      
      public NavEdge(int e1, int e2)
      {
         this.e1 = e1;
         this.e2 = e2;
      }

      @Override
      public int hashCode()
      {
         // The hash uses the sum of the endpoints so that reversed edges, which are equal, hash
         // alike.
         return 0x023498F3 ^ (e1 + e2);
      }

      @Override
      public boolean equals(Object obj)
      {
         // Edges are undirected: (a,b) equals (b,a).
         return obj == this ||
               ((obj instanceof NavEdge) && ((((NavEdge)obj).e1 == this.e1 && ((NavEdge)obj).e2 == this.e2) ||
               (((NavEdge)obj).e1 == this.e2 && ((NavEdge)obj).e2 == this.e1)));
      }
   }
   
   /**
    * Iterates through all of the triangles and ensures that they are positioned in a consistent manner relative to 
    * each other:
    * 1) no triangle is down facing---up faces only.
    * 2) every edge is used by exactly one triangle in either direction.
    */
   public static boolean ensureProperFaceOrient(NavModel model)
   {
      boolean modified = false;
      
      // first step: invert face's whose normal points down.
      Collection<NavTriangle> downFaces = findFlatFacesThatPointDown(model);
      for (NavTriangle face : downFaces)
      {
         // Swapping i1 and i3 reverses the winding, which flips the plane normal.
         face.flipOrient();
         modified = true;
      }
      
      // second step: find consistent faces but also those that are invalid in orientation. this will be a little more
      // tricky to find because you have to do a sweep throughout the model. orient the first group, then go out from 
      // there orienting the subsequent faces.
      Collection<NavTriangle> invalid = new LinkedHashSet<>();
      // Runs after the downward flips so that steep up-facing triangles seed the search with their
      // corrected winding.
      findInconsistentFaces(model, invalid, null);
      for (NavTriangle face : invalid)
      {
         face.flipOrient();
         modified = true;
      }
      
      if (modified)
         LOGGER.log(Level.WARNING, String.format("Fixed face orientation: %d downward; %d side%n", 
            downFaces.size(), invalid.size()));
      return modified;
   }
   
   private static Collection<NavTriangle> findFlatFacesThatPointDown(NavModel m)
   {
      // The shared empty set is replaced before the first add, since the empty set rejects
      // additions.
      Collection<NavTriangle> downFaces = Collections.EMPTY_SET;
      Vector3d down = new Vector3d(0, 0, -1);
      double rad89 = 0.7766715171374766;
      for (NavTriangle f : m.tris)
      {
         // "down facing" is defined as a normal that is within rad89 of "down".
         if (m.getPlane(f).getNormal().angle(down) <= rad89)
         {
            if (downFaces.isEmpty())
            {
               downFaces = new ArrayDeque<>();
               LOGGER.log(Level.WARNING, "Downward facing face detected.");
            }
            downFaces.add(f);
         }
      }
      
      return downFaces;
   }
   
   /**
    * Iterates through all of the triangles and finds an orientation that is self-consistent. 
    * Considering two adjacent triangles {A,B}, the triangles are definitely positioned in a consistent way if edge
    * {1-2} of triangle A points in the opposite direction from {1-2} of triangle B. In the creation of the navigation
    * triangulations, it's unknown how the input_model edges were oriented; U and V may have been exchanged at any 
    * time. so we have to fix those inverted ones.
    * So, given an initial face that's known to be oriented correctly because it is up-facing, the others are determined
    * based on adjacency. This procedure is expressed as a breadth-first-search throughout the model. 
    */
   private static void findInconsistentFaces(NavModel m, 
                                             Collection<NavTriangle> invalid, 
                                             Collection<NavTriangle> unknown)
   {
      // the full set of faces initially. faces whose normals point roughly up or down are said to be 
      // "Good," as the orientation has been determined. the edge-sharing algo works outward from the good faces. there
      // are "probable" good faces, where you get a case of the same edge being traversed in the same direction on both
      // sides, which may or may not be consistent depending on the winding order. 
      Collection<NavTriangle> unknownFaces = new LinkedHashSet<>(m.tris);
      Deque<NavTriangle> goodFaces = new ArrayDeque<>();
      Collection<NavTriangle> invalidFaces = new LinkedHashSet<>();
      Vector3d up = new Vector3d(0, 0, 1);
      Vector3d down = new Vector3d(0, 0, -1);
      double rad89 = 0.7766715171374766;
      // Both up- and down-facing steep triangles seed the search as correctly wound; after the
      // first step none point down.
      for (NavTriangle f : unknownFaces)
      {
         Plane3d plane = m.getPlane(f);
         if (plane.getNormal().angle(up) <= rad89 || plane.getNormal().angle(down) <= rad89)
            goodFaces.add(f);
      }
      unknownFaces.removeAll(goodFaces);
      
      ArrayDeque<ConnectedFace> toTest;
      // Seeds start as visited, so the search never marks a seed invalid even when two seeds
      // disagree.
      Collection<NavTriangle> visited = new LinkedHashSet<NavTriangle>(goodFaces);
      toTest = new ArrayDeque<ConnectedFace>();
      for (NavTriangle f : goodFaces)
      {
         visited.add(f);
         for (ConnectedFace cf : getNeighborFaces(m, f, true))
         {
            // Neighbours can be queued more than once; the visited check on removal keeps only the
            // first arrival.
            if (!visited.contains(cf.face))
               toTest.add(cf);
         }
      }
      
      while (!toTest.isEmpty())
      {
         // cases:
         // -> the edge is used in the same direction as the from face's edge---probably inconsistent. doesn't matter 
         //    what the state of the from face is.
         // -> the edge is used in the opposite direction as the from face's edge---probably good. doesn't matter what 
         //    the state of the from face is.
         ConnectedFace connection = toTest.removeFirst();
         if (visited.contains(connection.face))
            continue;
         
         int[] fromEdge = connection.fromEdge;
         boolean sameEdgeUse = getEdgeUse(connection.face, fromEdge);
         boolean testFaceIsGood;
         // Consistent neighbours traverse a shared edge in opposite directions, so reversed use
         // keeps the from face's state and same use inverts it. Example: the from face uses (3,7)
         // and the neighbour uses (7,3), so it matches.
         if (sameEdgeUse == false)
            testFaceIsGood = connection.fromFaceIsGood;
         else
            testFaceIsGood = !connection.fromFaceIsGood;

         unknownFaces.remove(connection.face);
         if (!testFaceIsGood)
            invalidFaces.add(connection.face);
         visited.add(connection.face);
         
         // Propagation uses this face's derived state, so it stays correct through chains of
         // flipped faces.
         for (ConnectedFace cf : getNeighborFaces(m, connection.face, testFaceIsGood))
         {
            if (!visited.contains(cf.face))
               toTest.add(cf);
         }
      }
      
      // Faces in components with no steep seed stay unknown and are never flipped.
      if (invalid != null)
         invalid.addAll(invalidFaces);
      if (unknown != null)
         unknown.addAll(unknownFaces);
   }
   
   /**
    * Given an edge and a face, returns the direction that the face uses the edge. 
    * @param f the triangle using the edge. the edge must be used by the face. 
    * @param e the edge of the triangle in the form {fromIx, toIx}, as returned by the getEdge method. 
    * @return true if the face uses the edge in the same direction, false if in the reverse direction.
    */
   private static boolean getEdgeUse(NavTriangle f, int[] e)
   {
      for (int m = 0; m < 3; ++m)
      {
         int v1 = f.getVert(m);
         int v2 = f.getVert((m + 1) % 3);
         if (v1 == e[0] && v2 == e[1])
            return true;
         if (v1 == e[1] && v2 == e[0])
            return false;
      }
      
      // A face that does not contain the edge is a caller error.
      throw new IllegalArgumentException("Face isn't using that edge.");
   }
   
   private static Collection<ConnectedFace> getNeighborFaces(NavModel model, NavTriangle f, boolean fIsGood)
   {
      Collection<ConnectedFace> neighbors = new ArrayList<ConnectedFace>(3);
      for (int m = 0; m < 3; ++m)
      {
         NavTriangle atri = model.getAdjTri(f, m); 
         if (atri != null)
         {
            int[] edge = f.getEdge(m);
            neighbors.add(new ConnectedFace(fIsGood, edge, atri));
         }
      }
      
      return neighbors;
   }
   
   private static final class ConnectedFace
   {
      public final boolean fromFaceIsGood;
      public final int[] fromEdge;
      public final NavTriangle face;
      
      public ConnectedFace(boolean fromFaceIsGood, int[] fromEdge, NavTriangle face)
      {
         this.fromFaceIsGood = fromFaceIsGood;
         this.fromEdge = fromEdge;
         this.face = face;
      }      
   }
   
   private static boolean isInternalEdgeType(InfernoType type)
   {
      // Only door and boundary edges are kept as marked edges; every other type counts as
      // internal.
      return !type.door && type != InfernoType.BOUNDARY;
   }
   
   private static int getPointIx(Point3d p, LinkedHashMap<Point3d, Integer> ptIxMap)
   {
      Integer ix = ptIxMap.get(p);
      if (ix == null)
      {
         ix = ptIxMap.size();
         ptIxMap.put(p, ix);
      }
      
      return ix;
   }
   
   public static InfernoGeom[] getSources(List<InfernoGeom> igeoms, int[] groupIds)
   {
      InfernoGeom[] sources = new InfernoGeom[groupIds.length];
      for (int m = 0; m < groupIds.length; ++m)
         sources[m] = igeoms.get(groupIds[m]);
      return sources;
   }
   
   // finds the most preferred source from the given list of igeoms based on this list's group id. see getSources.
   public static InfernoGeom pickBestSource(List<InfernoGeom> igeoms, int[] groupIds)
   {
      return pickBestSource(getSources(igeoms, groupIds));
   }
   
   /**
    * Given a set of infernogeoms, picks the most preferrable inferno geom to choose from and returns it.
    * @return the most preferred inferno geom.
    */
   public static InfernoGeom pickBestSource(InfernoGeom[] sources)
   {
      InfernoGeom bestSource = null;
      for (InfernoGeom source : sources)
      {
         // A lower priority number wins; on ties the earlier source is kept. With no sources the
         // result is null.
         if (bestSource == null || source.type.priority < bestSource.type.priority)
            bestSource = source;            
      }
      return bestSource;
   }
}
