/*
 * Builds corridor and stair geometry that joins an edge of one occupiable space to an edge of
 * another, starting from picked points. Picked points are matched through the model's spatial
 * locator to nearby room edges that are not too steep, sorted nearest first, and two points on one
 * edge become an edge segment. Candidates come either from a strut boundary between two known
 * edges or from an IBoundaryGen that sweeps the starting edge along a sloped direction to a
 * termination plane, which is then pulled back to the nearest face of a touching room. Some
 * finders return the first accepted candidate; others rank all candidates with comparators that
 * score distance from the picked points. The nested types hold the termination rules, the sloped
 * generator and the small result records.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressCorridor.CorridorGeom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;
import merlin.geom.StrutUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.units.UnitDouble;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class CorridorUtil
   {
   /**
    * Default limit on how far an edge may tilt from the z = 0 plane; finders convert it to
    * radians, so with 89 degrees only near-vertical edges are dropped as start or end edges.
    */
   public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(89.0,NonSI.DEGREE_ANGLE);
   /**
    * The horizontal plane z = 0 against which edge tilt is measured in getPotentialEdgeLocs.
    */
   private static final Plane3d s_stairPlane = new Plane3d(0.0,0.0,1.0,0.0);
   private static final Matrix4d stairPlaneWLXform = Geometry.getWorldToLocalXform(CorridorUtil.s_stairPlane);
   private static final Matrix4d stairPlaneLWXform = Geometry.getLocalToWorldXform(CorridorUtil.s_stairPlane);

   /**
    * Same as the overload below but applies one maximum width to both sides of the strut boundary.
    */
   public static EgressCorridor.CorridorGeom findBoundaryCorr(
    IEgressOccupiable room1, LineSeg edge1, double t1e1, double t2e1,
    IEgressOccupiable room2, LineSeg edge2,
    Double door1Width, Double door2Width,
    double maxWidth, double maxEdgeAngle, boolean slide)
      {
      return findBoundaryCorr(
       room1,edge1,t1e1,t2e1,
       room2,edge2,
       door1Width,door2Width,
       maxWidth,maxWidth,
       maxEdgeAngle,slide);
      }

   /**
    * Uses only a parameter range on edge1; edge2 is taken whole and the boundary is built from the
    * middle of edge1's usable range. Any failed step returns null instead of throwing.
    */
   public static EgressCorridor.CorridorGeom findBoundaryCorr(
    IEgressOccupiable room1, LineSeg edge1, double t1e1, double t2e1,
    IEgressOccupiable room2, LineSeg edge2,
    Double door1Width, Double door2Width,
    double maxWidth1, double maxWidth2, double maxEdgeAngle, boolean slide)
      {
      // An existing corridor can never be an end of a new one, so either room being a corridor
      // rejects the pair.
      if (room1 instanceof EgressCorridor || room2 instanceof EgressCorridor)
         return null;
      Vector3d edgeDirN1 = edge1.getTangent(0.0,ICurve.Orient.POSITIVE,true);
      Vector3d edgeDirN2 = edge2.getTangent(0.0,ICurve.Orient.POSITIVE,true);
      // Angle between the two unit edge directions; edges more than maxEdgeAngle apart are not
      // treated as facing each other.
      double angle = Util3D.lineAngle(edgeDirN1,edgeDirN2);
      if (angle > maxEdgeAngle)
         return null;
      // Limits t1e1..t2e1 to the edge's 0..1 range, with slide passed through; a null result means
      // the span can't be placed on the edge.
      double[] edge1Seg = Geometry.getEdgeSegment(
       edge1,t1e1,t2e1,0.0,1.0,0.0,slide);
      if (edge1Seg == null)
         return null;
      // Midpoint parameter of the usable span, e.g. span 0.2..0.6 gives 0.4, from which the strut
      // is measured.
      double midt = (edge1Seg[0]+edge1Seg[1])*0.5;
      Point3d[] boundary = StrutUtil.calcStrutBoundary(edge1,edge2,midt,
       maxWidth1,maxWidth2);
      if (boundary == null)
         return null;

      EgressCorridor.CorridorGeom geom = 
       new EgressCorridor.CorridorGeom(edge1,edge2,door1Width,door2Width,null,boundary);
      // The geometry's own validity check is the last filter; invalid shapes come back as null,
      // like any earlier failure.
      return (geom.isValid()) ? geom : null;
      }

   /**
    * Both edges carry a parameter range here, so the full strut boundary is built between the two
    * limited spans rather than from a midpoint.
    */
   public static EgressCorridor.CorridorGeom findBoundaryCorr(
    IEgressOccupiable room1, LineSeg edge1, double t1e1, double t2e1,
    IEgressOccupiable room2, LineSeg edge2, double t1e2, double t2e2,
    Double door1Width, Double door2Width, double maxEdgeAngle, boolean slide)
      {
      if (room1 instanceof EgressCorridor || room2 instanceof EgressCorridor)
         return null;
      Vector3d edgeDirN1 = edge1.getTangent(0.0,ICurve.Orient.POSITIVE,true);
      Vector3d edgeDirN2 = edge2.getTangent(0.0,ICurve.Orient.POSITIVE,true);
      double angle = Util3D.lineAngle(edgeDirN1,edgeDirN2);
      if (angle > maxEdgeAngle)
         return null;
      double[] edge1Seg = Geometry.getEdgeSegment(edge1,t1e1,t2e1,0.0,1.0,0.0,slide);
      if (edge1Seg == null)
         return null;
      double[] edge2Seg = Geometry.getEdgeSegment(edge2,t1e2,t2e2,0.0,1.0,0.0,slide);
      if (edge2Seg == null)
         return null;
      Point3d[] boundary = StrutUtil.calcStrutBoundaryFull(edge1,
       edge2,edge1Seg[0],edge1Seg[1],edge2Seg[0],edge2Seg[1]);
      if (boundary == null)
         return null;

      EgressCorridor.CorridorGeom geom = 
       new EgressCorridor.CorridorGeom(edge1,edge2,door1Width,door2Width,null,boundary);
      return (geom.isValid()) ? geom : null;
      }

   /**
    * Rooms found by the locator within distTol of loc are searched for edges; the returned
    * locations are sorted by distance, nearest first.
    */
   public static Collection<EdgeLoc> getPotentialEdgeLocs(MerlinData md, Point3d loc, double distTol,
    double maxEdgeAngle, int options)
      {
      PointGeomFinder<IEgressOccupiable> finder = new PointGeomFinder<>(loc,distTol,IEgressOccupiable.class);

      // The finder's test and result callbacks collect candidate rooms; only the keys of its
      // result map, the rooms, are used.
      md.geomLocation.getLocator().find(finder.test,finder.result,options);
      return getPotentialEdgeLocs(finder.getResults().keySet(),loc,distTol,maxEdgeAngle);
      }

   /**
    * Returns the nearest qualifying edge location on this one room, or null when no edge lies
    * within distTol.
    */
   public static EdgeLoc getPotentialEdgeLoc(IEgressOccupiable room, Point3d loc, double distTol, double maxEdgeAngle)
      {
      Collection<EdgeLoc> doorLocs = getPotentialEdgeLocs(Arrays.asList(room),loc,distTol,maxEdgeAngle);
      if (doorLocs.isEmpty())
         return null;
      return doorLocs.iterator().next();
      }

   /**
    * Gathers every edge of every room that lies within distTol of loc, then sorts the edges by
    * distance so that callers trying them in order take the closest first.
    */
   private static Collection<EdgeLoc> getPotentialEdgeLocs(Collection<? extends IEgressOccupiable> rooms,
    Point3d loc, double distTol, double maxEdgeAngle)
      {
      List<Pair<Double,EdgeLoc>> locs = new ArrayList<>();
      for(IEgressOccupiable room : rooms)
         {
         // Edges come from the flattened local geometry, so they share the coordinate frame of loc
         // and of the faces used elsewhere.
         IGeom geom = room.getGeom().flatten().getLocalGeom();
         for(LineSeg edge : GeomUtil.convertToLineSegs(0.0,geom))
            {
            // Degenerate edges whose ends coincide within 1E-6 have no direction and are skipped.
            if (edge.p1.epsilonEquals(edge.p2,1E-6))
               continue;
            // The tangent is requested with false here, unlike the true in findBoundaryCorr; the
            // projection parameter below is then clamped to the edge's 0..1 range.
            Vector3d edgeDir = edge.getTangent(0.0,ICurve.Orient.POSITIVE,false);
            double zplaneAngle = Util3D.angleWithPlane(s_stairPlane,edgeDir,1E-6);
            // Edges that rise more steeply from z = 0 than maxEdgeAngle are rejected, with a 1E-6
            // tolerance.
            if (theUtil.gt(zplaneAngle,maxEdgeAngle,1E-6))
               continue;
            double t = Inter3D.nearestTOnLine(edge.p1,edgeDir,loc);
            // A NaN from the clamp marks a projection that lies too far outside the edge; the edge
            // is skipped.
            t = Util.clampTIfValid(t,0.0,1.0,1E-6);
            if (Double.isNaN(t))
               continue;
            double dist = Util3D.linePoint(edge.p1,edgeDir,t).distance(loc);
            // The test is strict, so a point exactly distTol away is not a candidate.
            if (dist < distTol)
               locs.add(new Pair<>(dist,new EdgeLoc(room,edge,t)));
            }
         }
      // Sorting the (distance, location) pairs ascending puts the nearest edge first for every
      // caller.
      Collections.sort(locs,(o1,o2) -> o1.v1.compareTo(o2.v1));
      return theUtil.map(locs,o -> o.v2);
      }
   /**
    * Single-point search: each edge near location is tried in nearest-first order, and the first
    * corridor that the boundary generator and termination rule produce is returned.
    */
   public static SearchResult findCorr(MerlinData md, Point3d location,
    UnitDouble maxWidth, double searchTolerance, ITermCriteria termCriteria,
    IBoundaryGen bndGen, int options)
      {
      double searchDist = searchTolerance;
      Collection<EdgeLoc> edgeLocs1 = getPotentialEdgeLocs(md,location,searchDist,
       DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN),options);
      if (edgeLocs1.isEmpty())
         return null;
      double mwidth = maxWidth.getValue(Geometry.LENGTH_UNIT);
      for(EdgeLoc edgeLoc1 : edgeLocs1)
         {
         // Converts the physical width into edge parameters; for example a width of 1.2 on an edge
         // 4 long gives 0.3, so t = 0.25 yields the span 0.25..0.55.
         double widtht = mwidth/edgeLoc1.edge.length();
         double t1 = edgeLoc1.t;
         double t2 = t1+widtht;
         // slide is true here, so a span running past the end of the edge may be moved back onto
         // it rather than rejected.
         SearchResult stair = findBoundaryCorr(md,edgeLoc1.room,edgeLoc1.edge,t1,t2,
          termCriteria,bndGen,true,options);
         if (stair != null)
            return stair;
         }
      return null;
      }

   /**
    * Two-point search: both points must lie near the same edge of the same room; those spans are
    * used as given (slide false), and the first successful result is returned.
    */
   public static SearchResult findCorr(MerlinData md, Point3d p1e1, Point3d p2e1,
    double searchTolerance, ITermCriteria termCriteria,
    IBoundaryGen bndGen, int options)
      {
      Collection<EdgeSeg> startingSegs = getValidStartingSegs(md,p1e1,p2e1,
       searchTolerance,options);
      if (startingSegs.isEmpty())
         return null;

      for(EdgeSeg startSeg : startingSegs)
         {
         SearchResult stair = findBoundaryCorr(md,startSeg.room,startSeg.edge,startSeg.t1,startSeg.t2,
          termCriteria,bndGen,false,options);
         if (stair != null)
            return stair;
         }
      return null;
      }

   /**
    * Sweeps the span t1e1..t2e1 of edge1 with the boundary generator, then checks every other room
    * touching the swept region and keeps the shortest sweep that ends on one of its faces. When no
    * face qualifies, the sweep ends at termCriteria and room2 of the result is null.
    */
   public static SearchResult findBoundaryCorr(MerlinData md,
    IEgressOccupiable room1, LineSeg edge1, double t1e1, double t2e1,
    ITermCriteria termCriteria, IBoundaryGen bndGen, boolean slide, int options)
      {
      double centert = (t1e1+t2e1)*0.5;
      // Physical width of the span, e.g. parameters 0.3..0.5 on an edge 10 long give width 2
      // centred at t = 0.4.
      double width = Math.abs(t1e1-t2e1)*edge1.length();
      Point3d[] begin = getBeginningStairPointsFromMid(edge1,centert,width,slide,0.0,1.0);
      if (begin == null)
         return null;
      // The generator's four corners are read by index below: 0 and 3 are the ends of one side of
      // the sweep, and 3 and 2 the far edge, as in SlopedBoundaryGen's output.
      Point3d[] termCritPoints = bndGen.getBoundary(edge1,begin[0],begin[1],termCriteria);
      if (termCritPoints == null)
         return null;
      // Squared length of the full sweep; a face-limited sweep replaces it only if it is no longer
      // than this.
      double closestRoomDist = termCritPoints[0].distanceSquared(termCritPoints[3]);
      IEgressOccupiable otherRoom = null;
      Point3d[] boundary = termCritPoints;
      LineSeg edge2 = new LineSeg(termCritPoints[3],termCritPoints[2]);
      // Rooms whose bounds intersect the full swept quad are the only ones that can cut it short.
      Collection<IEgressOccupiable> potRooms = getPotentialTouchingRooms(md,termCritPoints,options);
      for(IEgressOccupiable room2 : potRooms)
         {
         if (room2 == room1)
            continue;
         for(IFace face : GeomUtil.<IFace>explode(room2.getGeom().flatten().getLocalGeom(),IFace.class))
            {
            List<? extends IPolygon> planarFaces;
            // Curved faces are triangulated so that each piece has one plane to end the sweep on.
            if (face instanceof IPolygon)
               planarFaces = Arrays.asList((IPolygon)face);
            else
               planarFaces = GeomUtil.getTriangles(0.0,face);
            for(IPolygon pg : planarFaces)
               {
               Plane3d plane = pg.getPlane(true);
               ITermCriteria termCrit = new CustomTermCrit(plane);
               // Re-sweeps the same start span but stops on this face's plane instead of at the
               // original termination rule.
               Point3d[] stairPoints = bndGen.getBoundary(edge1,begin[0],begin[1],termCrit);
               if (stairPoints == null)
                  continue;
               Point3d p1 = stairPoints[0];
               Point3d p1a = stairPoints[3];
               Point3d p2a = stairPoints[2];
               // The shortened sweep counts only if the polygon's classify reports positive for at
               // least one far corner.
               if (pg.classify(p2a,1E-6).positive || pg.classify(p1a,1E-6).positive)
                  {
                  double dist = p1.distanceSquared(p1a);
                  // Sweeps of near-zero length are ignored; with the tolerant "less or equal", a
                  // later face of equal length replaces an earlier one.
                  if (dist > 1E-6 && theUtil.le(dist,closestRoomDist,1E-6))
                     {
                     closestRoomDist = dist;
                     otherRoom = room2;
                     boundary = stairPoints;
                     edge2 = new LineSeg(p1a,p2a);
                     }
                  }
               }
            }
         }
      if (edge2 != null)
         return new SearchResult(new EgressCorridor.CorridorGeom(edge1,edge2,null,null,null,boundary),
          room1,otherRoom);
      return null;
      }

   /**
    * Asks the spatial locator for all occupiable, non-corridor objects whose bounding boxes meet
    * the quad, kept in discovery order with duplicates removed by identity.
    */
   private static Collection<IEgressOccupiable> getPotentialTouchingRooms(MerlinData md,
    Point3d[] maxStairPoints, int options)
      {
      Set<IEgressOccupiable> rooms = new LinkedIdentityHashSet<>();
      ITest<AABox> test = new ITest<AABox>()
         {
         @Override
         public Containment test(AABox bounds)
            {
            // Uses the four points as one face for the box test, so locator branches whose boxes
            // miss the quad are pruned as OUTSIDE.
            return Inter3D.faceAABoxIsect(1E-6,bounds,maxStairPoints) ? Containment.INTERSECTS : Containment.OUTSIDE;
            }
         };
      IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>()
         {
         @Override
         public void mark(IDisplayableGeomSrc obj, Containment ctmt)
            {
            // Corridors are excluded because a corridor can't terminate another corridor, matching
            // the check in findBoundaryCorr.
            if ((obj instanceof IEgressOccupiable) && !(obj instanceof EgressCorridor))
               rooms.add((IEgressOccupiable)obj);
            }
         };
      md.geomLocation.getLocator().find(test,result,options);

      return rooms;
      }

   /**
    * Pairs every edge near p1 with every edge near p2 and keeps the pairs that are the same edge
    * of the same room, turning the two points into a parameter span on that edge.
    */
   public static Collection<EdgeSeg> getValidStartingSegs(MerlinData md, Point3d p1,
    Point3d p2, double searchTolerance, int options)
      {
      double maxEdgeAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
      Collection<EdgeLoc> edgeLocs1 = getPotentialEdgeLocs(md,p1,
       searchTolerance,maxEdgeAngle,options);
      if (edgeLocs1.isEmpty())
         return Collections.EMPTY_LIST;
      Collection<EdgeLoc> edgeLocs2 = getPotentialEdgeLocs(md,p2,
       searchTolerance,maxEdgeAngle,options);
      if (edgeLocs2.isEmpty())
         return Collections.EMPTY_LIST;
      Collection<EdgeSeg> validStartSegs = new ArrayList<>();
      for(EdgeLoc loc1 : edgeLocs1)
         for(EdgeLoc loc2 : edgeLocs2)
            {
            LineSeg seg1 = loc1.edge;
            LineSeg seg2 = loc2.edge;
            // Rooms are compared by identity; the false flag is passed straight to the edge
            // comparison.
            if (loc1.room == loc2.room && seg1.equals(seg2,false))
               {
               // The parameters come from projecting the original points, so t1 may be larger than
               // t2 when p2 lies nearer the edge's start.
               double t1 = seg1.getT(p1);
               double t2 = seg1.getT(p2);
               validStartSegs.add(new EdgeSeg(loc1.room,loc1.edge,t1,t2));
               }
            }
      return validStartSegs;
      }

   /**
    * Four-point search: one segment from each point pair, every combination is built with the full
    * strut boundary, and the accepted result that best matches all four points is returned.
    */
   public static SearchResult findCorr(MerlinData md, Point3d p1e1, Point3d p2e1, Point3d p1e2, Point3d p2e2,
    double maxEdgeAngle, double searchTolerance, int options, Predicate<SearchResult> filter)
      {
      /** Need to create edge segs here in case the input points
       * do not lie directly on an edge
       */
      BiFunction<Point3d,Point3d,Collection<EdgeSeg>> getSegs = 
       (e1,e2) -> getValidStartingSegs(md,e1,e2,searchTolerance,options);
      Collection<EdgeSeg> e1Segs = getSegs.apply(p1e1,p2e1);
      if (e1Segs.isEmpty())
         return null;
      Collection<EdgeSeg> e2Segs = getSegs.apply(p1e2,p2e2);
      if (e2Segs.isEmpty())
         return null;
      // A TreeSet keeps one element per comparator-equal group, so results with the same error
      // (within 1E-6) and the same room and edge flags are treated as duplicates and only the
      // first is kept.
      TreeSet<SearchResult> corrs = new TreeSet<>(getCorridorComp4Pt(p1e1,p2e1,p1e2,p2e2));
      for(EdgeSeg e1seg : e1Segs)
         for(EdgeSeg e2seg : e2Segs)
            {
            EgressCorridor.CorridorGeom geom = findBoundaryCorr(
             e1seg.room,e1seg.edge,e1seg.t1,e1seg.t2,
             e2seg.room,e2seg.edge,e2seg.t1,e2seg.t2,
             null,null,maxEdgeAngle,true);
            if (geom != null)
               {
               SearchResult sr = new SearchResult(geom,e1seg.room,e2seg.room);
               if (filter.test(sr))
                  corrs.add(sr);
               }

            }
      if (corrs.isEmpty())
         return null;
      return corrs.first();
      }

   /**
    * Orders results by how far their edge endpoints lie from the picked points. Ties go to results
    * joining two different rooms, then to results whose edges differ.
    */
   private static Comparator<SearchResult> getCorridorComp4Pt(Point3d p1e1, Point3d p2e1,
    Point3d p1e2, Point3d p2e2)
      {
      final Point3d[] e1 = { p1e1 ,p2e1 };
      final Point3d[] e2 = { p1e2, p2e2 };
      return new Comparator<SearchResult>()
         {
         @Override
         public int compare(SearchResult o1, SearchResult o2)
            {
            final int comp = theUtil.compare(getError(o1.geom),getError(o2.geom),
             1E-6);
            if (comp != 0)
               return comp;

            final boolean sameRoom1 = o1.room1 == o1.room2;
            final boolean sameRoom2 = o2.room1 == o2.room2;

            // A result that starts and ends in the same room sorts after one that joins two rooms.
            if (sameRoom1 && !sameRoom2)
               return 1;
            else if (!sameRoom1 && sameRoom2)
               return -1;

            final boolean sameEdge1 = o1.geom.edge1.equals(o1.geom.edge2,true);
            final boolean sameEdge2 = o2.geom.edge1.equals(o2.geom.edge2,true);

            if (sameEdge1 && !sameEdge2)
               return 1;
            else if (!sameEdge1 && sameEdge2)
               return -1;

            return 0;
            }
         // Pairs the geometry's edges with the picked edges by testing which line lies closer to
         // p1e1, then adds the endpoint errors of both pairs.
         private double getError(CorridorGeom geom)
            {
            Point3d[] edge1 = null;
            Point3d[] edge2 = null;
            final Point3d[] g1 = { geom.edge1.p1, geom.edge1.p2 };
            final Point3d[] g2 = { geom.edge2.p1, geom.edge2.p2 };

            // Distance is to the infinite line through each edge, not to the segment, so a point
            // beyond an edge's end can still pick that edge.
            if (Inter3D.distSqToNearestPtOnLine(g1[0],
             Util3D.vector(g1[0],g1[1]),p1e1) < Inter3D.distSqToNearestPtOnLine(
              g2[0],Util3D.vector(g2[0],g2[1]),p1e1))
               {
               edge1 = g1;
               edge2 = g2;
               }
            else
               {
               edge1 = g2;
               edge2 = g1;
               }
            double error = 0.0;
            error += getError(edge1,p1e1,p2e1);
            error += getError(edge2,p1e2,p2e2);
            return error;
            }
         // Tries both ways of matching the ends and keeps the smaller sum; for an edge
         // (0,0,0)-(2,0,0) and points (2,0,0),(0,0.1,0), the direct pairing costs about 4.0025 and
         // the swap costs 0.1, so 0.1 is returned.
         private double getError(Point3d[] edge, Point3d p1e, Point3d p2e)
            {
            return Math.min(getError(p1e,edge[0])+getError(p2e,edge[1]),
             getError(p1e,edge[1])+getError(p2e,edge[0]));
            }
         private double getError(Point3d p1, Point3d p2)
            {
            return p1.distance(p2);
            }
         };
      }

   /**
    * Three-point search: one end is a segment between p1e1 and p2e1, the other just an edge near
    * pe2. Every pair is tried with a maximum width equal to the span between the first two points,
    * and the accepted result with the lowest error is returned.
    */
   public static SearchResult findCorr(MerlinData md, Point3d p1e1, Point3d p2e1,
    Point3d pe2, double maxEdgeAngle, double searchTolerance, boolean slide, int options,
    Predicate<SearchResult> corrTest)
      {
      Collection<EdgeSeg> startingSegs = getValidStartingSegs(md,p1e1,p2e1,
       searchTolerance,options);
      if (startingSegs.isEmpty())
         return null;

      Collection<EdgeLoc> edgeLocs2 = getPotentialEdgeLocs(md,pe2,
       searchTolerance,maxEdgeAngle,options);
      if (edgeLocs2.isEmpty())
         return null;

      // Keyed by geometry through an exact-compare comparator, so a later result whose error
      // equals an earlier one's replaces that entry's value.
      TreeMap<CorridorGeom,SearchResult> stairs = new TreeMap<>(getCorridorComp2Pt(p1e1,p2e1,pe2));
      double nMaxWidth = p1e1.distance(p2e1);
      for(EdgeSeg startSeg : startingSegs)
         for(EdgeLoc edgeLoc2 : edgeLocs2)
            {
            EgressCorridor.CorridorGeom stair = findBoundaryCorr(
             startSeg.room,startSeg.edge,startSeg.t1,startSeg.t2,
             edgeLoc2.room,edgeLoc2.edge,
             null,null,nMaxWidth,maxEdgeAngle,slide);
            if (stair != null)
               {
               SearchResult sr = new SearchResult(stair,startSeg.room,edgeLoc2.room);
               if (corrTest.test(sr))
                  stairs.put(stair,sr);
               }
            }
      if (stairs.isEmpty())
         return null;
      else
         return stairs.firstEntry().getValue();
      }

   /**
    * Scores a geometry by how well one edge matches p1e1-p2e1, how close the other edge is to pe2,
    * and how much the two edge lengths differ.
    */
   private static Comparator<EgressCorridor.CorridorGeom> getCorridorComp2Pt(Point3d p1e1, Point3d p2e1,
    Point3d pe2)
      {
      return new Comparator<EgressCorridor.CorridorGeom>()
         {
         @Override
         public int compare(CorridorGeom o1, CorridorGeom o2)
            {
            return Double.compare(getError(o1),getError(o2));
            }
         private double getError(CorridorGeom geom)
            {
            LineSeg completeEdge = null;
            LineSeg incompleteEdge = null;

            // Unlike the four-point comparator, this uses segment distance to decide which edge is
            // the one fully given by two points.
            if (Inter3D.distSqToNearestPtOnLineSeg(geom.edge1.p1,geom.edge1.p2,p1e1) <
             Inter3D.distSqToNearestPtOnLineSeg(geom.edge2.p1,geom.edge2.p2,p1e1))
               {
               completeEdge = geom.edge1;
               incompleteEdge = geom.edge2;
               }
            else
               {
               completeEdge = geom.edge2;
               incompleteEdge = geom.edge1;
               }

            double error = Math.min(getError(p1e1,completeEdge.p1)+
             getError(p2e1,completeEdge.p2),
             getError(p1e1,completeEdge.p2)+
             getError(p2e1,completeEdge.p1));
            // Perpendicular distance from pe2 to the other edge, e.g. an exact first edge, pe2 0.5
            // off the other edge and lengths 2 and 1.6 give 0 + 0.5 + 0.4 = 0.9.
            error += Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(incompleteEdge.p1,incompleteEdge.p2,pe2));
            error += Math.abs(completeEdge.length() - incompleteEdge.length());
            return error;
            }
         private double getError(Point3d p1, Point3d p2)
            {
            return p1.distance(p2);
            }
         };
      }

   /**
    * Two single-point search: each edge near loc1 is paired with each edge near loc2 in
    * nearest-first order, and the first corridor accepted by corrTest is returned without ranking.
    */
   public static SearchResult findCorr(MerlinData md, Point3d loc1, Point3d loc2,
    UnitDouble maxWidth, double maxEdgeAngle, double searchTolerance, boolean slide,
    int options, Predicate<SearchResult> corrTest)
      {
      double searchDist = searchTolerance;
      Collection<EdgeLoc> edgeLocs1 = getPotentialEdgeLocs(md,loc1,searchDist,
       maxEdgeAngle,options);
      if (edgeLocs1.isEmpty())
         return null;
      Collection<EdgeLoc> edgeLocs2 = getPotentialEdgeLocs(md,loc2,searchDist,
       maxEdgeAngle,options);
      if (edgeLocs2.isEmpty())
         return null;

      double nMaxWidth = maxWidth.getValue(Geometry.LENGTH_UNIT);
      for(EdgeLoc edgeLoc1 : edgeLocs1)
         for(EdgeLoc edgeLoc2 : edgeLocs2)
            {
            // The span starts at loc1's projection and runs maxWidth toward increasing t; slide
            // may move it back onto the edge.
            double widtht = nMaxWidth/edgeLoc1.edge.length();
            double t1 = edgeLoc1.t;
            double t2 = t1+widtht;
            EgressCorridor.CorridorGeom stair = findBoundaryCorr(
             edgeLoc1.room,edgeLoc1.edge,t1,t2,
             edgeLoc2.room,edgeLoc2.edge,
             null,null,nMaxWidth,maxEdgeAngle,slide);
            if (stair != null)
               {
               SearchResult sr = new SearchResult(stair,edgeLoc1.room,edgeLoc2.room);
               if (corrTest.test(sr))
                  return sr;
               }

            }

      return null;
      }

   /**
    * Centres a span of the given width on edgeT, limits it to minEdgeT..maxEdgeT, and returns its
    * end points, or null if it can't be placed. For width 1 on an edge 4 long, halfWidT is 0.125,
    * so edgeT 0.5 gives 0.375..0.625.
    */
   public static Point3d[] getBeginningStairPointsFromMid(LineSeg edge1, double edgeT, double width, boolean slide,
    double minEdgeT, double maxEdgeT)
      {
      double halfWidT = width*0.5/edge1.length();
      double t1 = edgeT-halfWidT;
      double t2 = edgeT+halfWidT;
      double[] ts = Geometry.getEdgeSegment(edge1,t1,t2,minEdgeT,maxEdgeT,0.0,slide);
      return getPoints(edge1,ts);
      }

   /**
    * Like the mid-based version but the span begins at edgeT and extends by the full width toward
    * increasing t, within 0..1.
    */
   private static Point3d[] getBeginningStairPointsFromSide(LineSeg edge1, double edgeT, double width, boolean slide)
      {
      double widtht = width/edge1.length();
      double t1 = edgeT;
      double t2 = edgeT+widtht;
      double[] ts = Geometry.getEdgeSegment(edge1,t1,t2,0.0,1.0,0.0,slide);
      return getPoints(edge1,ts);
      }

   /**
    * Evaluates one point per parameter, passing a null parameter array through as null.
    */
   private static Point3d[] getPoints(LineSeg edge, double[] ts)
      {
      if (ts == null)
         return null;
      Point3d[] points = new Point3d[ts.length];
      for(int m = 0; m < ts.length ; m++)
         points[m] = edge.evaluate(ts[m]);
      return points;
      }

   /**
    * Finds start points for a span beginning at p; the 1E-6 tolerance requires p to lie on an
    * edge. Edges are tried nearest first and the first span that fits is returned.
    */
   public static Point3d[] getBeginningPointsFromSide(MerlinData md, Point3d p,
    double width, boolean slide, int options)
      {
      double maxEdgeAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
      Collection<EdgeLoc> locs = getPotentialEdgeLocs(md,p,1E-6,maxEdgeAngle,options);
      for(EdgeLoc loc : locs)
         {
         Point3d[] points = getBeginningStairPointsFromSide(loc.edge,loc.t,width,slide);
         if (points != null)
            return points;
         }
      return null;
      }

   /**
    * Generates a boundary by sweeping the start span along a horizontal perpendicular of the edge
    * tilted by a fixed slope, ending where both sweep rays hit the termination plane.
    */
   public static class SlopedBoundaryGen implements IBoundaryGen
      {
      /**
       * Rise per unit of horizontal run in the sweep direction.
       */
      private final double d_slope;
      public SlopedBoundaryGen(double slope)
         {
         d_slope = slope;
         }
      @Override
      public Point3d[] getBoundary(LineSeg edge1, Point3d e1p1, Point3d e1p2,
       ITermCriteria termCriteria)
         {
         Vector3d stairDir = getDir(edge1);
         Plane3d termPlane = termCriteria.getTermPlane(e1p1,e1p2,stairDir);
         // Only a termination plane parallel to the edge is accepted, which keeps the far edge
         // parallel to the start span.
         if (!Util3D.areParallel(termPlane,Util3D.vector(edge1.p1,edge1.p2),1E-6))
            return null;
         Point3d p1a = Inter3D.rayPlaneIntersection(e1p1,stairDir,termPlane,1E-6);
         Point3d p2a = Inter3D.rayPlaneIntersection(e1p2,stairDir,termPlane,1E-6);
         if (p1a == null || p2a == null)
            return null;
         // Corners are ordered as a loop: back along the start span, then out to the far edge,
         // then across it; callers rely on indices 0, 2 and 3 in this order.
         return new Point3d[] { e1p2, e1p1, p1a, p2a };
         }
      private Vector3d getDir(LineSeg edge1)
         {
         Vector3d edgeDir = Util3D.vector(edge1.p1,edge1.p2);
         // Rotates the edge's horizontal direction a quarter turn in the XY plane, (x, y) to (y,
         // -x), which fixes the side of the edge the sweep goes toward.
         Vector3d stairDir = new Vector3d(edgeDir.y,-edgeDir.x,0.0);
         stairDir.normalize();
         // z is set after normalizing, so the horizontal part has unit length and z equals the
         // slope, e.g. 0.577 for 30 degrees.
         stairDir.z = d_slope;
         return stairDir;
         }
      }

   /**
    * Converts an angle to a slope by its tangent, e.g. 45 degrees gives slope 1, a rise equal to
    * the run.
    */
   public static IBoundaryGen getSlopedBoundaryGenDeg(UnitDouble angle)
      {
      double angleRad = angle.getValue(SI.RADIAN);
      double slope = Math.tan(angleRad);
      return new SlopedBoundaryGen(slope);
      }

   /**
    * Returns the four corners of a swept boundary from a start span and a termination rule, or
    * null when no boundary can be made.
    */
   public interface IBoundaryGen
      {
      public Point3d[] getBoundary(LineSeg edge, Point3d p1, Point3d p2, ITermCriteria termCriteria);
      }

   /**
    * Ends a sweep on a horizontal plane a fixed height above or below the first start point,
    * following the sign of the direction's z.
    */
   public static class RiseTermCrit implements ITermCriteria
      {
      public final double d_rise;
      public RiseTermCrit(double maxRise)
         {
         // The positive check only runs when assertions are enabled.
         assert (maxRise > 0.0);
         d_rise = maxRise;
         }
      @Override
      public boolean equals(Object obj)
         {
         return (obj instanceof RiseTermCrit) && d_rise == ((RiseTermCrit)obj).d_rise;
         }
      @Override
      public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir)
         {
         // For example p1.z = 3, rise 2.5 and a downward direction give the plane z = 0.5.
         double endZ = (stairDir.z < 0.0) ? p1.z - d_rise : p1.z + d_rise;
         return new Plane3d(0.0,0.0,1.0,-endZ);
         }
      }

   /**
    * Ends a sweep on a vertical plane at a fixed horizontal distance from the first start point
    * along the sweep direction.
    */
   public static class RunTermCrit implements ITermCriteria
      {
      public final double d_maxRun;
      public RunTermCrit(double maxRun)
         {
         assert (maxRun > 0.0);
         d_maxRun = maxRun;
         }
      @Override
      public boolean equals(Object obj)
         {
         return (obj instanceof RunTermCrit) && d_maxRun == ((RunTermCrit)obj).d_maxRun;
         }
      @Override
      public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir)
         {
         // Dropping z makes the plane's normal horizontal, so the run is measured in plan
         // regardless of slope.
         Vector3d planeDirN = new Vector3d(stairDir.x,stairDir.y,0.0);
         planeDirN.normalize();
         Vector3d planeOffset = Util3D.scale(planeDirN,d_maxRun);
         Point3d pOnPlane = Util3D.add(p1,planeOffset);
         return new Plane3d(planeDirN,pOnPlane);
         }
      }

   /**
    * Ends a sweep on a plane normal to the full sloped direction, a fixed distance from the first
    * start point along it.
    */
   public static class LengthTermCrit implements ITermCriteria
      {
      public final double d_maxLength;
      public LengthTermCrit(double maxLength)
         {
         assert (maxLength > 0.0);
         d_maxLength = maxLength;
         }
      @Override
      public boolean equals(Object obj)
         {
         return (obj instanceof LengthTermCrit) && d_maxLength == ((LengthTermCrit)obj).d_maxLength;
         }
      @Override
      public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir)
         {
         Vector3d stairDirN = new Vector3d(stairDir);
         // Normalizing measures length along the slope: with slope 0.75 the direction has length
         // 1.25, so a length of 5 covers 4 horizontally and rises 3.
         stairDirN.normalize();
         Vector3d planeOffset = Util3D.scale(stairDirN,d_maxLength);
         Point3d pOnPlane = Util3D.add(p1,planeOffset);
         return new Plane3d(stairDirN,pOnPlane);
         }
      }

   /**
    * Ends a sweep on a fixed plane whatever the start points or direction; findBoundaryCorr uses
    * it to stop on a face of a touching room.
    */
   public static class CustomTermCrit implements ITermCriteria
      {
      public final Plane3d d_plane;
      public CustomTermCrit(Plane3d plane)
         {
         d_plane = plane;
         }
      @Override
      public boolean equals(Object obj)
         {
         return obj instanceof CustomTermCrit && d_plane.equals(((CustomTermCrit)obj).d_plane);
         }
      @Override
      public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir)
         {
         return d_plane;
         }
      }

   /**
    * Chooses the plane at which a sweep stops, given the start span's ends and the sweep
    * direction.
    */
   public interface ITermCriteria
      {
      public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir);
      }

   /**
    * A corridor geometry together with the rooms at each end; room2 is null when the sweep found
    * no touching room.
    */
   public static class SearchResult
      {
      public final EgressCorridor.CorridorGeom geom;
      public final IEgressOccupiable room1;
      public final IEgressOccupiable room2;

      public SearchResult(CorridorGeom geom, IEgressOccupiable room1, IEgressOccupiable room2)
         {
         this.geom = geom;
         this.room1 = room1;
         this.room2 = room2;
         }
      }

   /**
    * A parameter span t1..t2 on one room edge; the ends are not ordered, so t1 may exceed t2.
    */
   public static class EdgeSeg
      {
      public final IEgressOccupiable room;
      public final LineSeg edge;
      public final double t1;
      public final double t2;

      public EdgeSeg(IEgressOccupiable room, LineSeg edge, double t1, double t2)
         {
         this.room = room;
         this.edge = edge;
         this.t1 = t1;
         this.t2 = t2;
         }
      }

   /**
    * A single parameter position on a room edge; when built by getPotentialEdgeLocs, t has been
    * clamped to 0..1.
    */
   public static class EdgeLoc
      {
      public final IEgressOccupiable room;
      public final LineSeg edge;
      public final double t;

      public EdgeLoc(IEgressOccupiable room, LineSeg edge, double edgeLoc)
         {
         this.room = room;
         this.edge = edge;
         this.t = edgeLoc;
         }
      }
   }
