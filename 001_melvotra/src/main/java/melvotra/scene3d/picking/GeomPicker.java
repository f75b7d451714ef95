/*
 * Picks geometry under a screen point or inside a screen box, and tests whether a 3D point is
 * hidden behind faces. A pick gets a session from the pick root. For each pick config it trims the
 * view ray, or a tolerance frustum, to that config's clipping region and runs the session's
 * spatial search. RaySearchResult feeds each candidate object to an IsectCollector, which turns
 * hits into IsectInfo records scored by a proximity detector. All hits are then sorted by
 * geometry-type priority and proximity, and occluded ones can be dropped by OcclusionFilter.
 * Occluder searches cast a ray from the near plane to a point and unwind with HaltException once a
 * face is accepted.
 */
package melvotra.scene3d.picking;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Ray3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.CancelledException;
import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

public class GeomPicker
{
  /**
   * PROFILE is a compile-time false, so d_timer stays null and both profiling runnables do nothing
   * unless this flag is changed.
   */
  private static final boolean PROFILE = false;
  private final IPickRoot d_geometry;
  private final View d_view;
  /**
   * Set to true by the constructor, so occlusion filtering is on until a caller turns it off.
   */
  private boolean d_occlusionFilterEnabled;
  
  private final theTimer d_timer = PROFILE ? new theTimer() : null;
  private final Runnable profileStart = () -> { if (PROFILE) { d_timer.reset(); }; };
  private final Runnable profileEnd = () -> { 
    if (PROFILE) { 
      double telapsed = d_timer.curr();
      System.out.printf("pick time = %.1f ms%n", telapsed * 1e3); 
    }
  };

  /**
   * Shared filter instance passed by every overload that takes no filter argument.
   */
  public static final IIsectFilter ACCEPT_ALL = new DefaultFilter();
  
  public GeomPicker(IPickRoot geometry, 
      View view) 
  {
    d_geometry = geometry;
    d_view = view;
    d_occlusionFilterEnabled = true;
  }
  
  /**
   * Use false if picked intersections should not be filtered for occlusion.
   */
  public void setOcclusionFilteringEnabled(boolean enabled) {
    d_occlusionFilterEnabled = enabled;
  }
  
  public boolean isOcclusionFilteringEnabled() {
    return d_occlusionFilterEnabled;
  }
  
  public IPickRoot getGeomSource() {
    return d_geometry;
  }
  
  @Deprecated
  public IsectInfo pickClosest(GeomPicker.Mode searchMode, 
      Point2d  viewScr, 
      double screenTol)
  {
    return pickClosest(searchMode, viewScr, screenTol, ACCEPT_ALL);
  } 
  
  @Deprecated
  public IsectInfo pickClosest(GeomPicker.Mode searchMode, 
      Point2d  viewScr, 
      double screenTol,
      IIsectFilter filter)
  {
    // Any exception thrown by the pick, including one from the fresh TaskProgress, gives null, the
    // same as no hit. Otherwise the first element after sorting is returned.
    try {
      Collection<IsectInfo> isects = pick(new TaskProgress(), searchMode, viewScr, screenTol, filter);
      Iterator<IsectInfo> it = isects.iterator();
      if (!it.hasNext()) {
        return null;
      }
      return it.next();
    } catch (Exception e) {
      return null;
    }
  }
  
  /**
   * Performs picking under the given screen-space point.
   * The intersections are sorted by geometry type priority for the search mode,
   * then by proximity.
   * 
   * @param progress  checked for cancellation during the search.
   */
  public Collection<IsectInfo> pick(
      TaskProgress progress,
      Mode searchMode, 
      Point2d  viewScr, 
      double screenTol)
  {
    return pick(progress, searchMode, viewScr, screenTol, ACCEPT_ALL);
  }  
  
  /**
   * Asks the filter about every GeomType with a null source, so only its type-level answer counts.
   * Example: a filter that accepts FACE alone gives true for FACE; one that also accepts EDGE
   * gives false.
   */
  private static boolean acceptsOnly(IIsectFilter filter, GeomType type) {
    if (!filter.acceptGeomType(null, type)) { return false; }
    for (GeomType gtype : GeomType.values()) {
      if (gtype != type && filter.acceptGeomType(null, gtype)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Performs picking under the given screen-space point.
   * The intersections are sorted by geometry type priority for the search mode,
   * then by proximity.
   * 
   * @param progress  checked for cancellation during the search.
   */
  public Collection<IsectInfo> pick(TaskProgress progress, 
      Mode searchMode, 
      Point2d  viewScr, 
      double screenTol,
      IIsectFilter filter)      
  {
    profileStart.run();
    
    // if only faces are accepted, no screen tolerance is needed.
    if (screenTol > 0.0 && acceptsOnly(filter, GeomType.FACE)) {
      screenTol = 0.0;
    }
    
    // Unprojects screen depths 0 and 1, so the ray runs from the near plane to the far plane under
    // the pick point.
    Ray3d ray = getPickRay(viewScr);
    List<IsectInfo> allIsects = new ArrayList<>();
    
    // One session serves all configs, the sorter and the occlusion filter for this call.
    IPickSession session = d_geometry.beginPicking();
    
    for (IPickConfig pickConfig : session.getPickConfigs()) {
    
      // trim the ray to the clipping region; skip the config if it doesn't overlap.
      Ray3d clipRay = trim(ray, pickConfig.getClippingRegion());
      // A null here means the ray misses the clipping region, or the region accepts nothing, so
      // this config cannot contribute hits.
      if (clipRay == null) {
        continue;
      }
      
      // with a screen tolerance, search the tolerance frustum; otherwise search along the ray.
      ITest<AABox> tester;
      IRayProxDetector proxDet;

      // The tolerance path scores hits by screen offset inside the frustum clipped to the region.
      // The ray path scores them along the clipped segment. In both cases distances are measured
      // from the unclipped ray origin, so hits from different configs stay comparable.
      if (screenTol > 0.0) {
        Box3d frustum = d_view.toFrustum(viewScr, screenTol);
        ConvexHull ch = intersect(frustum, pickConfig.getClippingRegion());

        tester = new CHTest(ch);
        proxDet = new RayTolProxDetector(d_view, ray.origin, viewScr, screenTol, ch);
      } else {
        tester = new LineSegRTreeTest(clipRay.p1(), clipRay.p2());
        proxDet = new RayProxDetector(ray.origin, clipRay);
      }

      // Wraps the caller's filter so objects hidden in this config, and faces of objects drawn as
      // wireframe in it, are rejected.
      IIsectFilter cfilter = new VisibilityFilter(filter, session, pickConfig);
      RaySearchResult result = new RaySearchResult(progress, d_view, session, searchMode, cfilter, 
          clipRay, tester, proxDet, pickConfig);

      // The session calls result.mark for candidates the tester lets through, and accepted hits
      // pile up in the result's collector.
      session.find(pickConfig, tester, result);
      allIsects.addAll(result.getIsects());
    }
    
    // The sort runs once over the hits of all configs merged, so configs do not keep separate
    // orderings.
    IsectSorter sorter = new IsectSorter(searchMode, session);
    
    Collections.sort(allIsects, sorter);
    
    Collection<IsectInfo> isects;
    
    if (! d_occlusionFilterEnabled) {
      isects = allIsects;
    } else {
      // OcclusionFilter passes hits on objects that are not occlusion targets, rejects hits with a
      // face between the viewer and them, and rejects everything once progress stops running.
      isects = theUtil.filter(allIsects,
        // expensive function, avoid excessive calls
        Filters.cache( new OcclusionFilter(session, progress, ray) ));
    }
    
    if (isects.isEmpty()) {
      return Collections.emptyList();
    }
    
    profileEnd.run();
    
    return isects;
  }
  
  /**
   * @return the line itself, or the given line segment trimmed to exactly within the given ConvexHull,
   * or null if it lies outside.
   */
  private static Ray3d trim(Ray3d ls, ConvexHull ch) {
    // A hull that accepts everything returns the input ray unchanged; one that accepts nothing
    // returns null before any plane tests.
    if (ch.acceptsAll()) {
      return ls;
    }
    if (ch.acceptsNone()) {
      return null;
    }
    
    Vector3d lineDir = ls.dir;
    
    // ts holds the smallest and largest accepted t. It starts inverted so that, if no t is added,
    // ts[0] > ts[1] and the method returns null.
    double[] ts = { Double.MAX_VALUE, -Double.MAX_VALUE };
    // shorthand for accepting min and max of t-values
    DoubleConsumer addT = t -> {
      if (t < ts[0]) {
        ts[0] = t;
      }
      if (t > ts[1]) {
        ts[1] = t;
      }
    };

    // shorthand to test whether required t-values have been found
    BooleanSupplier isDone = () -> ts[0] <= 0.0 && ts[1] >= 1.0;

    // endpoints inside the hull bound the trimmed range
    if (ch.contains(ls.p1(), 1e-09)) {
      // An endpoint inside the hull is itself a bound: t = 0 for p1 and t = length for p2.
      addT.accept(0.0);
    }
    if (ch.contains(ls.p2(), 1e-09)) {
      addT.accept(ls.length);
    }

    Plane3d[] planes = ch.getPlanes();
    
    // The loop ends early once isDone reports ts[0] <= 0 and ts[1] >= 1.
    for (int m = 0; m < planes.length && !isDone.getAsBoolean(); m++) {
      Plane3d plane = planes[m];

      // see if we have an intersection
      double distt = Inter3D.linePlaneIntersectionT(ls.origin, lineDir, plane, 1e-09);
      // NaN means this plane gave no intersection parameter, typically a line parallel to it, so
      // the plane adds no bound.
      if (Double.isNaN(distt)) {
        continue;
      }

      // A crossing of a hull plane counts only if it lies within [0, length] with 1e-09 slack and
      // on the hull itself. A plane extends past the hull face, so the contains check is needed.
      if (theUtil.ge0(distt, 1e-09) && theUtil.le(distt, ls.length, 1e-09)) {
        // the hit point is on the segment; keep it if it lies on the hull
        Point3d hitp = ls.evaluate(distt);
        if (ch.contains(hitp, 1e-09)) {
          addT.accept(distt);
        }
      }
    }
    
    if (ts[0] > ts[1]) {
      return null;
    }

    // Example: length 10, p1 inside, p2 outside, and one hull plane crossed at t = 4 on the hull
    // gives ts = {0, 4}, a ray starting at the t = 0 point with length 4.
    return new Ray3d(ls.get(ts[0]), ls.dir, ts[1] - ts[0]);
  }
  
  private static ConvexHull intersect(Box3d box, ConvexHull ch) {
    // The pick frustum box becomes a hull and is clipped by the config's region, so both picking
    // and the tester only see the overlap.
    return box.toConvexHull().intersect(ch, true);
  }
  
  public Collection<Object> pickBox(Point2d viewScr1, Point2d viewScr2) {
    return pickBox(viewScr1, viewScr2, ACCEPT_ALL);
  }
  
  public Collection<Object> pickBox(Point2d viewScr1, Point2d viewScr2, IIsectFilter filter) {
        
    // Frustum spanned by the two screen corners.
    Box3d frustum = d_view.toFrustum(viewScr1, viewScr2);
    
    IPickSession session = d_geometry.beginPicking();
    
    IPickConfig[] configs = session.getPickConfigs();
    
    // if the number of configs is exactly one, then we expect our union will contain no
    // duplicates, so we use array list.
    Collection<Object> allObjs = configs.length == 1 ? new ArrayList<>() : 
      new LinkedIdentityHashSet<>();
    
    // Each config gets its own visibility filter and clipped hull, but all configs add to one
    // collection.
    for (IPickConfig config : configs) {
      IIsectFilter cfilter = new VisibilityFilter(filter, session, config);
      
      ConvexHull ch = intersect(frustum, config.getClippingRegion());
      
      // Unlike ray picking, this collects whole objects, not intersection points.
      BoxSearchResult result = new BoxSearchResult(d_view, cfilter, ch, session);
      
      session.find(config, new CHTest(ch), result);
      
      allObjs.addAll(result.d_objs);
    }
    return allObjs;
  }
  
  private Ray3d getPickRay(Point2d viewScr) {
    // Screen depth 0 is used as the near end and depth 1 as the far end.
    Point3d rayBegin = d_view.screenToWorld(new Point3d(viewScr.x, viewScr.y, 0));
    Point3d rayEnd = d_view.screenToWorld(new Point3d(viewScr.x, viewScr.y, 1));
    return new Ray3d(rayBegin, rayEnd);
  }
  
  /**
   * Passes a ray from the near plane to the given 3d point and returns the squared distance
   * of the first occluding intersection from point p. If no occluding thing is
   * found then it just returns NaN.
   */
  public double findOccluderDistSq(Point3d p) {
    // NaN is the no-occluder sentinel. The fresh TaskProgress means this call cannot be cancelled
    // from outside.
    IsectInfo occluder = findOccluder(new TaskProgress(), p);
    if (occluder == null) {
      return Double.NaN;
    } else {
      return occluder.isectPoint.distanceSquared(p);
    }
  }
  
  public IsectInfo findOccluder(TaskProgress progress, Point3d p) {
    return findOccluder(progress, p, false);
  }
  
  /**
   * Passes a ray from the near plane to the given 3d point and returns an
   * occluding intersection in the path. If no occluding thing is
   * found then it just returns null.
   */
  public IsectInfo findOccluder(
      TaskProgress progress, 
      Point3d p, 
      boolean findClosest) 
  {
    // Projects p to the screen, forces depth to 0 and unprojects. This gives the near-plane point
    // over the same pixel, so the ray runs from the viewer side to p.
    Matrix4d wsXform = d_view.getTransform(3, 0);
    Matrix4d swXform = d_view.getTransform(0, 3);
    Point3d screen = Util3D.xform(wsXform, p, true);
    screen.z = 0.0;
    Point3d nearP = Util3D.xform(swXform, screen, true);
    
    Ray3d ray = new Ray3d(nearP, p);
    
    return findOccluder(progress, ray, findClosest);
  }
  
  /**
   * Searches along the given ray and returns an occluding intersection before
   * the ray's end point. If no occluding thing is found then it just returns null.
   */
  protected IsectInfo findOccluder(
      TaskProgress progress, 
      Ray3d ray, 
      boolean findClosest)
  {
    // One OccludedPointIsectFilter spans all configs, so an occluder found in any config is kept.
    // A HaltException it throws also skips the remaining configs.
    IPickSession session = d_geometry.beginPicking();
    
    // The ray end is the point being tested; hits within 1e-06 of it are not counted as occluders.
    Point3d p = ray.p2();
    
    OccludedPointIsectFilter occlfilter = new OccludedPointIsectFilter(session, p, findClosest);
    
    try {
      for (IPickConfig pickConfig : session.getPickConfigs()) {
        Ray3d trimRay = trim(ray, pickConfig.getClippingRegion());
        if (trimRay == null) {
          continue;
        }
        
        LineSegRTreeTest test = new LineSegRTreeTest(trimRay.p1(), trimRay.p2());
        RayProxDetector proxDet = new RayProxDetector(ray.origin, trimRay);
        IIsectFilter filter = new VisibilityFilter(occlfilter, session, pickConfig);
        
        RaySearchResult result = new RaySearchResult(progress, d_view, session, Mode.SNAP, filter, 
            trimRay, proxDet, pickConfig);
        session.find(pickConfig, test, result);
      }
    } catch (HaltException e) {
    }

    // Still null if no config accepted any face away from the end point.
    return occlfilter.occluder;
  }
  
  /**
   * @deprecated use {@link #findOccluderDistSq(TaskProgress, Ray3d, IFace, IPrimProps, Ray3d, Function)}
   */
  @Deprecated
  protected final double findOccluderDistSq(
      TaskProgress progress,
      Ray3d originalRay,
      IFace prim, 
      Ray3d ray)
  {
    // Always NaN regardless of its arguments.
    return Double.NaN;
  }
  
  /**
   * Helper for occlusion. Tests whether the given face is hit by the ray away from its end point.
   * Returns NaN if it is not.
   */
  protected double findOccluderDistSq(
      TaskProgress progress,
      Ray3d originalRay,
      IFace prim, 
      IPrimProps faceProps,
      Ray3d ray,
      Function<Point3d, Vector3d> getViewVector) 
  {
    Point3d p = ray.p2();

    // Segment test over the whole ray up to its end point, so only this face's parts along that
    // segment are reported.
    LineSegRTreeTest test = new LineSegRTreeTest(ray.origin, p);
    // Single-element array so the anonymous collector can hand a result back out.
    Point3d[] primIsect = { null };
    
    melvotra.geometry.objs.IIsectCollector result = new melvotra.geometry.objs.IIsectCollector() {
      @Override
      public TaskProgress getProgress() {
        return progress;
      }
      @Override
      public void addNonFace(Object obj, Point3d p, GeomType type) {
        assert(false);
      }
      @Override
      public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
        assert(false);
      }
      @Override
      public void addFace(Object obj, Point3d ip, int primIx, 
          Supplier<IFace> getPrim, 
          Supplier<Vector3d> getNormal)
      {
        // Hits within 1e-06 of the ray end belong to the tested point's own surface.
        if (ip.distance(p) <= 1e-06) { 
          // don't count ourself
        } else {
          // When option 2 is set on the face props, a face whose normal points along the view
          // vector (dot >= 0) is a back face and cannot occlude. IsectCollector.addFace uses the
          // same rule.
          if (faceProps.testOptions(2)) {
            Vector3d normal = getNormal.get();
            Vector3d viewDir = getViewVector.apply(ip);
            if (normal.dot(viewDir) >= 0.0) {
              // back faces don't occlude
              return;
            }
          }
          
          // Records the hit and throws HaltException so pickPoints stops at the first face that
          // occludes.
          primIsect[0] = p;
          throw new HaltException();
        }
      }
    };
    
    try {
      // DefaultFilter(FACE) limits the scan to faces. The non-face callbacks assert false because
      // they are not expected here.
      prim.pickPoints(result, 
          new DefaultFilter(GeomType.FACE), 
          null, 
          ray.origin, p, ray.dir, test);
    } catch (HaltException e) {
    }

    // NaN when no occluding face was recorded.
    return primIsect[0] == null ? Double.NaN : primIsect[0].distanceSquared(p);
  }
  
  
  /**
   * Orders hits by the mode's type priority, then by proximity, then by the session's own object
   * order. Example in SNAP: a VERTEX (0) sorts before a nearer FACE (2), while two EDGE hits are
   * ordered by proximity.
   */
  private static class IsectSorter<T> implements Comparator<IsectInfo> {

    /**
     * Snap order ranks all vertex kinds first, then edges, then faces. Any GeomType not listed
     * keeps Java's default 0 and ranks with vertices.
     */
    private static final int[] s_snapTypePriorities = new int[GeomType.values().length];
    static {
      s_snapTypePriorities[GeomType.VERTEX.ordinal()] = 0;
      s_snapTypePriorities[GeomType.FACE_VERTEX.ordinal()] = 0;
      s_snapTypePriorities[GeomType.EDGE_VERTEX.ordinal()] = 0;
      
      s_snapTypePriorities[GeomType.EDGE.ordinal()] = 1;
      s_snapTypePriorities[GeomType.FACE_EDGE.ordinal()] = 1;
      
      s_snapTypePriorities[GeomType.FACE.ordinal()] = 2;
    }
    
    /**
     * Selection order ranks VERTEX, EDGE, EDGE_VERTEX and FACE, then face edges and face vertices
     * last. Unlisted types default to 0.
     */
    private static final int[] s_selTypePriorities = new int[GeomType.values().length];
    static {
      s_selTypePriorities[GeomType.VERTEX.ordinal()] = 0;
      
      s_selTypePriorities[GeomType.EDGE.ordinal()] = 1;
      s_selTypePriorities[GeomType.EDGE_VERTEX.ordinal()] = 2;
      
      s_selTypePriorities[GeomType.FACE.ordinal()] = 3;
      
      s_selTypePriorities[GeomType.FACE_EDGE.ordinal()] = 4;
      s_selTypePriorities[GeomType.FACE_VERTEX.ordinal()] = 4;
    }
    
    private final IPickSession d_geometry;
    private final int[] d_searchPriorities;
    
    public IsectSorter(GeomPicker.Mode searchMode, IPickSession geom) {
      d_searchPriorities = (searchMode == GeomPicker.Mode.SNAP ?
          s_snapTypePriorities : s_selTypePriorities);
      d_geometry = geom;
    }
    
    @Override
    public int compare(IsectInfo o1, IsectInfo o2) {
      int prior1 = d_searchPriorities[o1.searchType.ordinal()];
      int prior2 = d_searchPriorities[o2.searchType.ordinal()];
      if (prior1 == prior2) {
        // Only reached for equal type priority; proximity decides next.
        int proxCompare = o1.prox.compareTo(o2.prox);
        if (proxCompare == 0) {
          // we sort arbitrarily, but this partial order is better than none.
          return o1.obj == o2.obj ? 0 :
            d_geometry.compare(o1.obj, o2.obj);
        } else {
          return proxCompare;
        }
      } else {
        // Both values are small non-negative table entries, so the subtraction cannot overflow.
        return prior1 - prior2;
      }
    }
    
  }
  
  /**
   * Helper class for detecting occlusion around hit points.
   *
   */
  private static class OccludedPointIsectFilter extends DefaultFilter {
    private final IPickSession d_pickRoot;
    private final Point3d d_searchPoint;
    private final boolean d_findClosest;
    public IsectInfo occluder = null;
    
    public OccludedPointIsectFilter(IPickSession pickRoot, Point3d searchPoint, boolean findClosest) { 
      super(GeomType.FACE);
      d_pickRoot = pickRoot;
      d_searchPoint = searchPoint;
      d_findClosest = findClosest;
    }

    @Override
    public boolean acceptPickObject(Object obj)
    {
      // Only objects the session marks as occlusion sources can block the point.
      return d_pickRoot.isOcclusionSource(obj);
    }

    @Override
    public boolean acceptIntersection(IsectInfo info)
    {
      double dist = info.isectPoint.distance(d_searchPoint);
      
      // Hits within 1e-06 of the search point are the point itself and are ignored.
      if (dist > 1e-06) {
        if (occluder == null) {
          occluder = info;
        } else if (dist > occluder.isectPoint.distance(d_searchPoint)) {
          occluder = info;
        }
        
        if (!d_findClosest) {
          // stop scanning when we hit -something- in front of the search point.
          throw new HaltException();
        }
      }

      // Returning false keeps every hit out of the collector's list.
      return false;
    }

  }

  /**
   * Unchecked, so it can unwind through the session's search and collector callbacks without
   * changes to their signatures.
   */
  private static class HaltException extends RuntimeException {}
  
  /**
   * Bridges the session's spatial search to per-object point picking: each marked object has its
   * points tested against the ray and sent to the collector.
   */
  private static class RaySearchResult implements IResult<IPickable> {
    private final IPickSession d_session;
    private final TaskProgress d_progress;
    private final ITest<AABox> d_tester;
    private final Ray3d d_ray;
    private final IsectCollector d_isectCollector;
    private final Point3d d_p2;
    
    public RaySearchResult(TaskProgress progress, View view, 
        IPickSession root, 
        Mode searchMode, 
        IIsectFilter searchFilter, 
        Ray3d ray, 
        IRayProxDetector proxDet,
        IPickConfig config)
    {
      // Without an explicit tester, a segment test is built from the ray's own end points.
      this(progress, view, root, searchMode, searchFilter, ray, 
          new LineSegRTreeTest(ray.p1(), ray.p2()),
          proxDet, 
          config);
    }
    
    public RaySearchResult(TaskProgress progress, View view, 
        IPickSession root, 
        Mode searchMode, 
        IIsectFilter searchFilter, 
        Ray3d ray, 
        ITest<AABox> tester,
        IRayProxDetector proxDet,
        IPickConfig config) 
    {
      d_session = root;
      d_progress = progress;
      d_tester = tester;
      d_ray = ray;
      // The end point is computed once here and reused for every marked object.
      d_p2 = d_ray.p2();
      d_isectCollector = new IsectCollector(progress, view, d_session, searchFilter, proxDet, config);
    }
    
    public IsectCollector getResult() {
      return d_isectCollector;
    }
    
    public List<IsectInfo> getIsects() {
      return d_isectCollector.getIsects();
    }
    
    // this catches both point and line
    @Override
    public void mark(IPickable pickObj, Containment ctmt) {
      // Cancellation is checked before each candidate object, not only once per search.
      d_progress.check();
      // The containment value is not used; every marked object gets the full point test with the
      // collector's filter.
      d_session.pickPoints(pickObj, d_isectCollector, d_isectCollector.d_searchFilter, 
          d_ray.origin, d_p2, d_ray.dir, d_tester);
    }
  }
    
  private interface IRayProxDetector {
    /**
     * Returns null to reject the point; otherwise returns the proximity used for sorting.
     */
    RayPointProx getProximity(Point3d isectPoint, GeomType type, boolean infinite);
  }
  
  /**
   * Proximity for exact ray picking: points must lie on the clipped ray, and the screen offset is
   * always 0.
   */
  private static class RayProxDetector implements IRayProxDetector {
    private final Point3d d_rayOriginWorld;
    private final Ray3d d_ray;
    
    public RayProxDetector(Point3d rayOriginWorld, Ray3d ray) {
      d_rayOriginWorld = rayOriginWorld;
      d_ray = ray;
    }
    
    @Override
    public RayPointProx getProximity(Point3d p, GeomType gtype, boolean infinite) {
      // dist is used as a parameter along the ray. Points beyond either end by more than 1e-09 are
      // rejected.
      double dist = d_ray.distance(p);
      if (theUtil.lt0(dist, 1e-09) || theUtil.gt(dist, d_ray.length, 1e-09)) {
        // outside.
        return null;
      }
      
      // (i.e. if it's the endpoint, isectPoint should == d_ray.get(dist)).
      if (d_ray.get(dist).distance(p) > 1e-09) {
        // dist does not really represent z-dist here.
        return null;
      }
      
      // Reference comparison: when the clipped ray starts at a different point object than the
      // world origin, the distance is measured again from the world origin along the same
      // direction. This keeps distances from different configs on one scale.
      if (d_rayOriginWorld != d_ray.origin) {
        // need to calc a new distance.
        dist = Inter3D.nearestTOnLine(d_rayOriginWorld, d_ray.dir, p);
      }
            
      if (Double.isNaN(dist)) {
        assert(false);
        return null;
      }
            
      return new RayPointProx(dist, 0.0);
    }
    
  }
  
  /**
   * Proximity for tolerance picking. Points must fall within the screen-space radius and inside a
   * tolerance frustum.
   */
  private static class RayTolProxDetector implements IRayProxDetector {
    private final ConvexHull d_infTolFrustum, d_tolFrustum;
    private final Point3d d_rayOriginWorld;
    private final Point2d d_rayOriginSc;
    private final double d_tolScrSq;
    private final Matrix4d d_wsXform;
    
    public RayTolProxDetector(View v, Point3d rayOriginWorld, Point2d viewScrPos, double tolScreen, ConvexHull test) {
      d_rayOriginWorld = rayOriginWorld;
      // Infinite primitives are checked against this unbounded frustum instead of the clipped one.
      d_infTolFrustum = v.toInfiniteFrustum(viewScrPos, tolScreen);

      d_tolFrustum = test;
      
      d_rayOriginSc = viewScrPos;
      // Squared so the radius check below needs no square root.
      d_tolScrSq = tolScreen * tolScreen;
      
      // Same world-to-screen transform index as used in findOccluder.
      d_wsXform = v.getTransform(3, 0);
    }

    @Override
    public RayPointProx getProximity(Point3d p, GeomType gtype, boolean infinite) {
      RayPointProx prox = testTolerance(p, gtype);
      if (prox == null) {
        return null;
      }
          
      // prox is being based on screen distance, so tolerance needs to be based on that too, 
      // in case of perspective
      // -- that's why we use d_tolFrustum here.
      if ((infinite && d_infTolFrustum.contains(p, 1e-06)) ||
          (!infinite && d_tolFrustum.contains(p, 1e-06))) {
        return prox;
      }
      
      return null;
    }
    
    private RayPointProx testTolerance(Point3d p, GeomType gtype) {
      double proximitySq;

      // Faces get a zero screen offset, so among themselves they are ranked only by distance from
      // the ray origin.
      if (gtype == GeomType.FACE) {
        proximitySq = 0.0;
        
      } else {
        // screen-space distance from the pick point
        Point3d isectScreen = Util3D.xform(d_wsXform, p, true);
        
        // Example: pick at (100, 50) and a hit projecting to (103, 54) give dx = 3, dy = 4 and
        // proximitySq = 25. With tolerance 5 (squared 25) the hit is kept, with offset 5.
        double dx = (isectScreen.x - d_rayOriginSc.x);
        double dy = (isectScreen.y - d_rayOriginSc.y);
        proximitySq = dx * dx + dy * dy;
      }
      
      if (proximitySq > d_tolScrSq) {
        return null;
      }
      
      // Straight-line distance from the world ray origin, not a parameter along the ray.
      double zDist = d_rayOriginWorld.distance(p);
      
      if (Double.isNaN(zDist) || Double.isNaN(proximitySq)) {
        assert(false);
        return null;
      }
            
      return new RayPointProx(zDist, Math.sqrt(proximitySq));
    }
  }
  
  /**
   * Collects whole objects for box picking: fully contained nodes are taken wholesale, and others
   * are tested object by object.
   */
  private static class BoxSearchResult implements IResult<IPickable> {
    public final List<Object> d_objs;
    private final ConvexHull d_tester;
    private final IIsectFilter d_searchFilter;
    private final IPickSession d_display;
    private final BoxCollector d_result;
    
    public BoxSearchResult(View view, IIsectFilter searchFilter, ConvexHull tester, IPickSession display) {
      d_tester = tester;
      d_objs = new ArrayList<>();
      d_searchFilter = searchFilter;
      d_display = display;
      d_result = new BoxCollector(view, this);
    }
    
    @Override
    public void mark(IPickable obj, Containment ctmt) {
      switch(ctmt) {
        // getAll adds every object that passes the filter, with no further geometry test.
        case INSIDE:
          // fully contained: take everything the filter accepts without testing.
        obj.getAll(d_objs::add, d_searchFilter);
          break;
        default:
          // Anything not fully inside goes to the session's box pick with the hull tester and a
          // BoxCollector.
          d_display.pickBox(obj, d_result, d_searchFilter, d_tester);
          break;
      }
    }
  }
  
  /**
   * Inner class, so it can use the picker's view and findOccluder. One instance serves one pick
   * call and keeps its caches for that call only.
   */
  private class OcclusionFilter implements Predicate<IsectInfo> {
    private final TaskProgress d_progress;
    private final IPickSession d_session;
    private final Ray3d d_originalRay;
    private IsectInfo d_firstFaceIsect = null;
    /**
     * Keyed by Point3d value, so hits at equal coordinates on different objects share one
     * occlusion answer.
     */
    private Map<Point3d, Boolean> d_occludedCache = new HashMap<>();
    /**
     * Faces already found to occlude some hit are tried first with the cheaper single-face test,
     * before a full search.
     */
    private List<IsectInfo> d_foundOccluders = new ArrayList<>();
    private final Matrix4d d_wsXform, d_swXform;
    private final Function<Point3d, Vector3d> d_getViewVector;
    
    public OcclusionFilter(IPickSession session, TaskProgress progress, Ray3d originalRay) {
      d_session = session;
      d_progress = progress;
      d_wsXform = d_view.getTransform(3, 0);
      d_swXform = d_view.getTransform(0, 3);
      d_originalRay = originalRay;
      d_getViewVector = d_view.getCamera().getViewVectorFunction();
    }
      
    @Override
    public boolean test(IsectInfo o) {
      // Once progress stops running, every remaining hit is rejected.
      if (!d_progress.isRunning()) {
        return false;
      }
      // Hits on objects that are not occlusion targets pass without any test.
      if (! d_session.isOcclusionTarget(o.obj)) {
        return true;
      }

      Boolean occluded = d_occludedCache.get(o.isectPoint);
      if (occluded == null) {
        Ray3d ray;
        // A zero screen offset means the hit lies on the original ray, so that ray is reused up to
        // the hit. Hits found within the tolerance are off the ray and get their own ray from the
        // near plane.
        if (o.prox.getRDist() == 0.0) {
          ray = new Ray3d(d_originalRay.origin, d_originalRay.dir, d_originalRay.distance(o.isectPoint));
        } else {
          // cast the ray from the near plane through the intersection point.
          Point3d screen = Util3D.xform(d_wsXform, o.isectPoint, true);
          // Depth 0 moves the projected point to the near plane, so the unprojected point is the
          // ray start over the same pixel.
          screen.z = 0.0;
          Point3d nearP = Util3D.xform(d_swXform, screen, true);
          ray = new Ray3d(nearP, o.isectPoint);
        }
        
        try {
          // test the occluders found so far before running a full search.
          for (IsectInfo occluder : d_foundOccluders) {
            // A non-NaN result means this known occluder also blocks the current ray.
            double distSq = findOccluderDistSq(d_progress, d_originalRay, (IFace) occluder.getPrim.get(), occluder.props, ray, d_getViewVector);
            if (!Double.isNaN(distSq)) {
              occluded = true;
              break;
            }
          }
          
          if (occluded == null) {
            // findClosest is false, so the search stops at the first accepted face.
            IsectInfo occluder = findOccluder(d_progress, ray, false);

            // Only occluders with a primitive supplier are kept, because the single-face test
            // casts that primitive to IFace.
            if (occluder != null && occluder.getPrim != null) {
              d_foundOccluders.add(occluder);
            }
            
            occluded = (occluder != null);
          }
          
          d_occludedCache.put(o.isectPoint, occluded);
        } catch (HaltException e) {
          // A HaltException here counts as occluded, and the result is not cached.
          occluded = true;
        }
      }

      return !occluded;
    }
  } 
  
  /**
   * Adds per-config visibility and wireframe rules on top of a base filter; the other checks are
   * passed through unchanged.
   */
  private static class VisibilityFilter implements IIsectFilter {

    private final IPickSession d_display;
    private final IIsectFilter d_baseFilter;
    private final IPickConfig d_config;

    public VisibilityFilter(IIsectFilter baseFilter, IPickSession geom, IPickConfig config) {
      d_display = geom;
      d_baseFilter = baseFilter;
      d_config = config;
    }

    @Override
    public boolean acceptIntersection(IsectInfo info) {
      return d_baseFilter.acceptIntersection(info);
    }

    @Override
    public boolean acceptGeomType(Object source, GeomType type) {
      // A null source is a type-level query, as acceptsOnly makes, so the wireframe check only
      // applies to a specific object.
      if (source != null && type == GeomType.FACE) {
        if (d_display.isWireframe(d_config, source)) {
          return false;
        }
      }
      return d_baseFilter.acceptGeomType(source, type);
    }

    @Override
    public boolean acceptPickObject(Object obj) {
      // The base filter is asked first; visibility in this config is only checked if it accepts.
      return d_baseFilter.acceptPickObject(obj) && d_display.isVisible(d_config, obj);
    }
    
    @Override
    public boolean acceptPickObjType(Class type) {
      return d_baseFilter.acceptPickObjType(type);
    }
  }
  
  /**
   * Turns hit callbacks from the session into IsectInfo records. Each hit needs a proximity from
   * the detector and must pass the filter.
   */
  public static class IsectCollector implements IIsectCollector {

    private final TaskProgress d_progress;
    private final IPickSession d_pickRoot;
    private final View d_view;
    private final IPickConfig d_config;
    private final IIsectFilter d_searchFilter;
    private final List<IsectInfo> d_points;
    private final IRayProxDetector d_proxDet;
    private final Function<Point3d, Vector3d> d_getViewVector;
    
    public IsectCollector(TaskProgress progress,
        View view,
        IPickSession pickRoot,        
        IIsectFilter filter,
        IRayProxDetector proximityDetector,
        IPickConfig config) 
    {
      d_view = view;
      d_pickRoot = pickRoot;
      d_searchFilter = filter;
      d_progress = progress;
      d_proxDet = proximityDetector;
      d_points = new ArrayList<>();
      d_config = config;
      d_getViewVector = d_view.getCamera().getViewVectorFunction();
    }
    
    @Override
    public TaskProgress getProgress() {
      return d_progress;
    }
    
    public List<IsectInfo> getIsects() {
      return d_points;
    }

    /**
     * Props attached to non-face and infinite hits, which supply no props of their own.
     */
    private static final IPrimProps.GenericProps DEF_PROPS =
        new IPrimProps.GenericProps(Color.BLACK, null,
          1.0, -1, 1.0, 0);
    
    @Deprecated
    public final void add(Object obj, Point3d p, GeomType type) {
        
    }
    
    @Override
    public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
      // The primitive is wrapped in a supplier (null stays null). infinite = true selects the
      // infinite frustum in tolerance mode.
      add(obj, p, type, prim != null ? (() -> prim) : null, DEF_PROPS, true);
    }
    
    @Override
    public void addNonFace(Object obj, Point3d p, GeomType gtype) {
      add(obj, p, gtype, null, DEF_PROPS, false);
    }
    
    @Override
    public void addFace(Object obj, 
        Point3d ip,
        Supplier<IFace> getPrim, 
        Supplier<Vector3d> getNormal,
        IPrimProps faceProps) 
    {
      // Back faces are dropped before any proximity work when option 2 is set: a view vector with
      // dot >= 0 against the normal means the face points away.
      if (faceProps.testOptions(2)) {
        Vector3d fnorm = getNormal.get();
        Vector3d viewDir = d_getViewVector.apply(ip);
        if (viewDir.dot(fnorm) >= 0.0) {
          // ignore back faces.
          return;
        }
      }
      
      add(obj, ip, GeomType.FACE, getPrim, faceProps, false);
    }
    
    private void add(Object obj, Point3d p, 
        GeomType type, 
        Supplier<? extends IPrimitive> getPrim, 
        IPrimProps props,
        boolean infinite) 
    {
      // Cancellation is checked on every hit.
      d_progress.check();
      
      // The detector runs before the type remap, so it sees the type as reported.
      RayPointProx prox = d_proxDet.getProximity(p, type, infinite);
      if (prox == null) {
        return;
      }

      if ((type == GeomType.FACE_EDGE || type == GeomType.FACE_VERTEX) && 
            // face edges and vertices of a wireframe object count as plain edges and vertices.
            d_pickRoot.isWireframe(d_config, obj)) 
      {
        // FACE_EDGE becomes EDGE and FACE_VERTEX becomes EDGE_VERTEX, which changes where the hit
        // ranks in the sorter.
        if (type == GeomType.FACE_EDGE) {
          type = GeomType.EDGE;
        } else {
          type = GeomType.EDGE_VERTEX;
        }
      }

      IsectInfo si = new IsectInfo(type, 
            obj, 
            p, 
            getPrim, 
            props, 
            prox);
      // The filter sees the remapped type; rejected hits are dropped.
      if (d_searchFilter.acceptIntersection(si)) {
        d_points.add(si);
      }
    }
  }

  /**
   * Box-pick callback that adds the reporting object to the search result's list.
   */
  public static class BoxCollector implements IBoxCollector {
    private final BoxSearchResult d_result;
    private final Function<Point3d, Vector3d> d_getViewDir;

    public BoxCollector(View view, BoxSearchResult result) {
      d_result = result;
      d_getViewDir = view.getCamera().getViewVectorFunction();
    }

    @Override
    public void addNonFace(Object obj) throws CancelledException {
      addObj(obj);
    }

    @Override
    public void addFace(Object obj,
        Supplier<Pair<Point3d, Vector3d>> getPointAndNormal, IPrimProps faceProps) throws CancelledException {
        addObj(obj);
    }
    
    private void addObj(Object obj) throws CancelledException {
      // The add happens before the throw, so the object is kept even though the scan of it is cut
      // short.
      d_result.d_objs.add(obj);
      
      // we are just checking containment so we don't need to test anything else. 
      throw new CancelledException();
    }
  }
  
  /**
   * SNAP selects the snap priority table in IsectSorter; any other mode uses the selection table.
   */
  public static enum Mode {
    SNAP,
    PICK,
    ;
  }

  /**
   * Adapts a convex hull to the spatial search's box test, with a default tolerance of 1e-09.
   */
  private static class CHTest implements ITest<AABox> {
    public final ConvexHull ch;
    public final double tol;

    public CHTest(ConvexHull ch) {
      this(ch, 1e-09);
    }

    public CHTest(ConvexHull ch, double tol) {
      this.ch = ch;
      this.tol = tol;
    }

    @Override
    public Containment test(AABox bounds) {
      return ch.test(bounds, tol);
    }
  }

}
