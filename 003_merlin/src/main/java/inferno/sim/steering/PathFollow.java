/*
 * Follows a planned route for one agent by keeping a current seek point and the next one ahead on
 * the planner's path, and advancing once the agent passes the corner at the current seek. planPath
 * must be called each step before seek points are read. It refreshes the seeks when the mesh or
 * agent has changed, asks the planner whether the route needs recalculating, restarts steering on
 * a new path, and throws LostException when the planner has none. Distance and status queries walk
 * the remaining points from the next seek and can add the path's fuzzy length.
 */
package inferno.sim.steering;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

public class PathFollow implements Serializable
{
  static final long serialVersionUID = 1L;
  
  /**
   * Snapshot returned by getStatus: the path being followed, the remaining distance including the
   * fuzzy part, and the planner's own status.
   */
  public static class Status implements Serializable
  {
    static final long serialVersionUID = 1L;
    
    public final IPath path;
    public final double remainingDist;
    public final IPathPlanner.IStatus plannerStatus;
    
    public Status(IPath path, double remainingDist, IPathPlanner.IStatus plannerStatus)
    {
      this.path = path;
      this.remainingDist = remainingDist;
      this.plannerStatus = plannerStatus;
    }
  }
  
  /**
   * A NaN distance marks that no seek exists and the agent is not lost; an infinite distance marks
   * that the last planning attempt produced no path.
   */
  public static final Status UNKNOWN_STATUS = new Status(null, Double.NaN, null);
  public static final Status LOST_STATUS = new Status(null, Double.POSITIVE_INFINITY, null);
  
  /**
   * Default simulation seconds that must pass after a path is started before an invisible seek can
   * force an immediate replan.
   */
  private static final double MIN_PATH_RECALC_TIME = 0.500;
  private static final boolean LAZY_SEEK = true;
  
  /**
   * Clearance passed to updateSeekPt when testing whether to advance; set from the agent's
   * geometry radius whenever a new path is started.
   */
  private double d_minWallDist;
  private IPath d_steerPath;
  /**
   * Starts at -Double.MAX_VALUE, so the recalculation-time check passes before any path has been
   * started.
   */
  private double d_lastPathStartTime;
  /**
   * Far end of the segment leading into the current seek, used by the corner-crossing test;
   * setSeek sets it to the old seek or to the reference position.
   */
  private Point3d d_prevSeekPos;
  private IPathSeek d_seek;
  private boolean d_lost;
  /**
   * Path index of d_nextSeek; equals the last index once the current seek is the final point.
   */
  private int d_nextSeekIx;
  private IPathSeek d_nextSeek;
  /**
   * Simulation time of the last forced seek refresh; it starts at 0, so the first planPath
   * refreshes whenever either modification time is 0 or later.
   */
  private double d_dtModified = 0;
  private IPathPlanner d_planner;
  private final double d_minPathRecalcTime;
  
  /** Begin steering object */
  public PathFollow(KB kb, OccAgent oa, IPathPlanner planner)
  {
    this(kb, oa, planner, MIN_PATH_RECALC_TIME);
  }
  
  public PathFollow(KB kb, OccAgent oa, IPathPlanner planner, double minPathRecalcTime)
  {
    d_planner = planner;
    d_minPathRecalcTime = minPathRecalcTime;
    
    d_prevSeekPos = null;
    d_seek = null;
    d_nextSeek = null;
    d_lost = false;
    d_lastPathStartTime = -Double.MAX_VALUE;
  }
  
  public String getName() { return "path_following"; }
  
  public IPathPlanner getPathPlanner() { return d_planner; }
  
  private void startSteering(KB kb, OccAgent agent, IPath path, double minWallDist)
  {
    // Resets the seek chain and puts the current seek on the first point kept by pruning from
    // index 0, with path point 0 as the previous position; updateSeek then checks at once whether
    // the agent is already past it.
    d_lastPathStartTime = kb.getCurrentSimTime();
    d_steerPath = path;
    d_minWallDist = minWallDist;
    
    d_prevSeekPos = null;
    d_seek= null;
    d_nextSeek = null;
    if (d_steerPath != null)
    {
      int seekIx = PathGen.prunePoints(kb, d_steerPath, 0, true);
      setSeek(kb, d_steerPath.pointAt(0).getSeekPt(), seekIx, null);
      updateSeek(kb, agent);
      assert d_seek != null;
    }
  }
  
  public IPath getPath() { return d_steerPath; }
  
  /** Get the high level status of the route plan */
  public Status getStatus(KB kb, OccAgent agent)
  {
    double distRemain = getRemainingDistance(agent, true);
    if (Double.isNaN(distRemain))
      return UNKNOWN_STATUS;
    else if (Double.isInfinite(distRemain))
      return LOST_STATUS;
    return new Status(d_steerPath, distRemain, d_planner.getStatus(kb, agent));
  }

  /** Get an approximate of the distance remaining to the destination from the agent's current position,
   *  excluding the fuzzy part of the path. */
  public double getRemainingKnownDistance(OccAgent agent)
  {
    return getRemainingDistance(agent, false);
  }
  
  /** Get an approximate of the distance remaining to the destination from the agent's current position. */
  public double getRemainingDistance(OccAgent agent, boolean fuzzy)
  {
    return getRemainingDistance(agent, fuzzy, Double.POSITIVE_INFINITY);
  }
  
  /** Return true iff finite distance to destination is available and less than or equal to tolerance */
  public boolean isCloseToDestination(OccAgent agent, double distTol)
  {
    // Passing the tolerance as quitDist stops the summing once the tolerance is exceeded; NaN
    // (unknown) and infinity (lost) both give false.
    double dist = getRemainingDistance(agent, true, distTol);
    if (!Double.isFinite(dist))
      return false;
    return dist <= distTol;
  }
  
  private double getRemainingDistance(OccAgent agent, boolean fuzzy, double quitDist)
  {
    // Without a seek, the result only reports state: infinity when lost, NaN when no route is
    // being followed.
    if (d_seek == null)
      return d_lost ? Double.POSITIVE_INFINITY : Double.NaN;
    TriPoint currSeek = d_seek.getSeekPt();
    double dist = agent.getPos().distance(currSeek.p);
    // Early exits return a partial sum that already exceeds quitDist, which is enough for callers
    // that compare against it.
    if (dist > quitDist)
      return dist;
    // Points between the current seek and d_nextSeekIx were dropped by pruning, so the walk
    // resumes at the next seek; when the current seek is the last point and fuzzy is false, only
    // the direct distance counts.
    if (fuzzy || d_seek != d_nextSeek)
    {
      int numPoints = d_steerPath.getNumPoints(false);
      for (int m = d_nextSeekIx; m < numPoints; m++)
      {
        TriPoint nextSeek = d_steerPath.pointAt(m).getSeekPt();
        dist += currSeek.p.distance(nextSeek.p);
        currSeek =  nextSeek;
        if (dist > quitDist)
          return dist;
      }
      if (fuzzy)
        dist += d_steerPath.fuzzyLength();
    }
    return dist;
  }
  
  /** Collect the remaining seek points into seeks until the accumulated distance from startPos exceeds dist */
  public void getSeekPoints(KB kb, Point3d startPos, double dist, boolean pruneColinearPoints, boolean fuzzy, List<Point3d> seeks)
  {
    if (d_seek == null) return;
    double distAccum = 0;
    Point3d p1 = startPos;
    Point3d p2 = d_seek.getSeekPt().p;
    // Each point is added before the distance test, so the point whose segment crosses dist is
    // included; with dist 5 and segments of 3 and 4, both points are collected and the sum of 7
    // ends the walk.
    seeks.add(p2);
    distAccum += p1.distance(p2);
    if (theUtil.gt(distAccum, dist, 1e-06))
      return;
    p1 = p2;
    if (d_nextSeek != d_seek)
    {
      p2 = d_nextSeek.getSeekPt().p;
      seeks.add(p2);
      distAccum += p1.distance(p2);
      if (theUtil.gt(distAccum, dist, 1e-06))
        return;
      p1 = p2;
    }
    else if (!fuzzy) return;
    int numPoints = d_steerPath.getNumPoints(fuzzy);
    int nextIx;
    for (int ix = d_nextSeekIx; ix < numPoints; ix = nextIx)
    {
      // With pruning, the walk jumps over points that PathGen.prunePoints drops; an index that
      // does not advance, -1, or one at or past the count ends collection.
      nextIx = pruneColinearPoints ? PathGen.prunePoints(kb, d_steerPath, ix, true) : ix+1;
      if (nextIx == ix || nextIx == -1 || nextIx >= numPoints) return;
      IPathSeek nextSeek = d_steerPath.pointAt(nextIx);
      p2 = nextSeek.getSeekPt().p;
      seeks.add(p2);
      distAccum += p1.distance(p2);
      if (theUtil.gt(distAccum, dist, 1e-06))
        return;
      p1 = p2;
    }
  }
  
  /** Consume remaining seeks points until end of list or a non-null value is returned from consumer */
  public <T> Optional<T> processRemainingSeeks(KB kb, boolean fuzzy, Function<IPathSeek,T> consumer)
  {
    if (d_seek == null)
      return Optional.empty();
    // The consumer sees the current seek, then the next seek if it is distinct, then every later
    // path point without pruning, starting after the next seek's index.
    T result = consumer.apply(d_seek);
    if (result != null)
      return Optional.of(result);
    if (d_nextSeek != d_seek)
    {
      result = consumer.apply(d_nextSeek);
      if (result != null)
        return Optional.of(result);
    }
    else if (!fuzzy) return Optional.empty();
    int numPoints = d_steerPath.getNumPoints(fuzzy);
    for (int nextIx = d_nextSeekIx + 1; nextIx < numPoints; nextIx++)
    {
      IPathSeek nextSeek = d_steerPath.pointAt(nextIx);
      result = consumer.apply(nextSeek);
      if (result != null)
        return Optional.of(result);
    }
    return Optional.empty();
  }
  
  public IPathSeek getSeek() { return d_seek; }
  
  public IPathSeek getNextSeek() { return d_nextSeek; }
  
  public TriPoint getSeekPt() { return d_seek != null ? d_seek.getSeekPt() : null; }
  
  public TriPoint getNextSeekPt() { return d_nextSeek.getSeekPt(); }

  /** Update the route const point to steer toward the next steer point.
   *  This function must be called prior to using getSeekPt() to ensure that the steer points used correspond to
   *  the agents current position. */
  public void planPath(KB kb, OccAgent oa) throws LostException
  {
    // refresh the seek if the mesh or the agent has been modified
    if (d_dtModified <= kb.getMesh().dtModified() || d_dtModified <= oa.dtModified())
    {
      // Stamping the current time means any later modification stamped at the same time or after
      // triggers another refresh.
      d_dtModified = kb.getCurrentSimTime();
      updateSeek(kb, oa);
    }
    
    // check if steering is still valid or needs to be replanned
    PathStatus ps = getPathStatus(kb, oa);
    // The planner is asked for an immediate path only when the route is INVALID; if it returns the
    // same path object, the existing seeks are kept.
    if (ps != PathStatus.VALID)
    {
      IPath mtPath = d_planner.getPath(kb, oa, ps == PathStatus.INVALID);
      if (mtPath != d_steerPath)
        startSteering(kb, oa, mtPath, oa.getGeometryRadius());
      // The lost flag makes distance queries report infinity rather than NaN until a path is
      // found.
      d_lost = (mtPath == null);
      if (mtPath == null) { throw new LostException(); }
    }
  }
  
  /** Return the edges of the triangle that are among the goal edges */
  private static List<WingedEdge> getGoalEdges(Tri mt, List<WingedEdge> eGoalTopos)
  {
    // The result keeps the triangle's edge order and holds only the edges also present in
    // eGoalTopos.
    List<WingedEdge> es = new ArrayList<>(Arrays.asList(mt.eu[0].wedge, mt.eu[1].wedge, mt.eu[2].wedge));
    es.retainAll(eGoalTopos);
    return es;
  }
  
  private void updateSeek(KB kb, OccAgent agent)
  {
    if (d_steerPath == null) return;
    boolean moveToNext = testNextSeek(kb, agent);
    // On advancing, the old next seek becomes current with the agent's location as reference, and
    // setSeek picks a new next seek beyond it.
    if (moveToNext)
      setSeek(kb, agent.getLoc(), d_nextSeekIx, d_nextSeek);

    if (!kb.getProps().isNull())
    {
      // Debug points are published under a lock on the agent's occupant; an invisible seek is
      // published as null.
      synchronized(agent.getOcc())
      {
        Point3d seekPt = d_seek.isVisible() ? d_seek.getSeekPt().p : null;
        kb.getProps().setDbg(agent.getOcc(), "pt_seek", seekPt);
        Point3d nextSeekPt = d_nextSeek.isVisible() ? d_nextSeek.getSeekPt().p : null;
        kb.getProps().setDbg(agent.getOcc(), "pt_nextseek", nextSeekPt);
      }
    }
  }

  private enum NextSeekResult { NEED_NEW_PATH, SEEK_TO_NEXT, SEEK_TO_CURR };
  
  /**
   * A vector counts as usable only when Util.safeNormalize with tolerance 1e-09 returns a positive
   * value.
   */
  private static boolean normalizeSafe(Vector3d v) { return Util.safeNormalize(v, 1e-09) > 0; }
  
  /**
   * Returns 0 when v is within tol of zero, otherwise 1 or -1 by sign.
   */
  private static double signum(double v, double tol)
  {
    if (theUtil.eq0(v, tol))
      return 0;
    return v > 0 ? 1 : -1;
  }
  
  /**
   * Returns true when testPt should switch to nextSeek, after refreshing currSeek's point with the
   * wall clearance; when it stays on currSeek, that seek's visibility is refreshed instead.
   */
  public boolean testNextSeek(KB kb, TriPoint testPt, IPathSeek currSeek, IPathSeek nextSeek)
  {
    Mesh mesh = kb.getMesh();
    currSeek.updateSeekPt(testPt, d_minWallDist, mesh);
    if (nextSeek != currSeek)
    {
      Point3d pPrev = d_prevSeekPos;
      Point3d pCurr = currSeek.getSeekPt().p;
      Point3d pNext = nextSeek.getSeekPt().p;
  
      Vector3d vNext = Util3D.vector(pCurr, pNext); 
      // Coincident current and next seeks give no direction, so the code advances straight away.
      if (!normalizeSafe(vNext))
        return true;

      boolean moveToNext = false;
      Vector3d vCurr = Util3D.vector(pPrev, pCurr);
      if (!normalizeSafe(vCurr))
      {
        // no previous segment, move on
        moveToNext = true;
      }
      else
      {
        // check if we have crossed the plane through the current seek point
        Vector3d pnorm = Util3D.cross(vNext, GeomConstants.VEC3D_ZPOS);
        // pnorm is horizontal and perpendicular to the next segment. Example: prev (0,0), curr
        // (10,0), next (10,10) gives vNext (0,1,0), pnorm (1,0,0) and dot 1; the plane is x = 10,
        // and the agent advances once x reaches 10.
        double dot = vCurr.dot(pnorm);
        // A zero dot means the incoming and outgoing segments are parallel in plan, so there is no
        // corner to pass.
        if (theUtil.eq0(dot, 1e-06))
        {
          moveToNext = true;
        }
        else
        {
          // Flipping makes the normal point along the incoming direction, so a non-negative side
          // means the agent is on or past the line of the next segment.
          if (dot < 0)
            pnorm.negate();
          Plane3d iPlane = new Plane3d(pnorm, pCurr);
          double side = iPlane.dot(testPt.p);
          moveToNext = theUtil.ge0(side, 1e-06);
        }
      }
  
      if (moveToNext)
        return true;
    }
    // refresh seek visibility flag
    currSeek.updateVisibility(testPt, 0, mesh);
    return false;
  }
  
  private boolean testNextSeek(KB kb, OccAgent agent)
  {
    return testNextSeek(kb, agent.getLoc(), d_seek, d_nextSeek);
  }
  
  private static Point2d p2d(IPathSeek seek)
  {
    TriPoint tp = seek.getSeekPt();
    return new Point2d(tp.p.x, tp.p.y);
  }
  
  private void setSeek(KB kb, TriPoint agentPos, int seekIx, IPathSeek preSetSeek)
  {
    // The last path point becomes its own next seek, so testNextSeek never advances past the end.
    IPathSeek seek = preSetSeek != null ? preSetSeek : getSeekForIx(seekIx);
    int numSteerPts = d_steerPath.getNumPoints(false);
    int nextSeekIx;
    IPathSeek nextSeek;
    if (seekIx == numSteerPts-1)
    {
      nextSeekIx = seekIx;
      nextSeek = seek;
    }
    else
    {
      nextSeekIx = PathGen.prunePoints(kb, d_steerPath, seekIx, true);
      nextSeek = getSeekForIx(nextSeekIx);
    }
    
    // capture previous seek position to use as far point on previous seek segment
    d_prevSeekPos = d_seek != null ? d_seek.getSeekPt().p : agentPos.p;

    d_seek = seek;
    assert(d_seek != null);
    d_nextSeekIx = nextSeekIx;
    d_nextSeek = nextSeek;
    // The seek point and its visibility are refreshed with zero clearance against the reference
    // position.
    d_seek.updateSeekPt(agentPos, 0, kb.getMesh());
    d_seek.updateVisibility(agentPos, 0, kb.getMesh());
  }
  
  private IPathSeek getSeekForIx(int ix)
  {
    IPathSeek seek = d_steerPath.pointAt(ix);
    return seek;
  }
  
  private static Point3d ptProj(Point3d pt, Vector3d vel)
  {
    Point3d ptProj = new Point3d(pt);
    ptProj.add(vel);
    return ptProj;
  }
  
  private enum PathStatus { INVALID, NEEDS_VALIDATION, VALID }
  
  private PathStatus getPathStatus(KB kb, OccAgent oa)
  {
    double simTime = kb.getCurrentSimTime();
    // Short-circuiting keeps d_seek from being read when there is no path; otherwise the path
    // counts as invalid only after the minimum recalculation time has passed and the current seek
    // is not visible.
    boolean pathInvalid = d_steerPath == null ||
                          ((simTime - d_lastPathStartTime) >= d_minPathRecalcTime) &&
                              !d_seek.isVisible();
    // The planner returns true when it updated the route or failed to plan; only then is a path
    // requested.
    if (d_planner.update(kb, oa, pathInvalid))
      return pathInvalid ? PathStatus.INVALID : PathStatus.NEEDS_VALIDATION;
    return PathStatus.VALID;
  }
  
  /** Return squared distance from the current position to the segment between startPt and the current seek point,
   * both projected onto the plane of the current triangle */
  private double getPathDeviationSq(Point3d startPt, TriPoint curpos)
  {
    // When the projected points coincide, the segment has no length and the unprojected startPt
    // serves as the near point.
    Point3d projSeekCurr = curpos.tri.plane.project(d_seek.getSeekPt().p);
    Point3d projSeekLast = curpos.tri.plane.project(startPt);
    Point3d ptAtNear = projSeekLast.epsilonEquals(projSeekCurr, 1e-06) ? startPt :
                       Inter.nearPointOnLineSeg(curpos.p, projSeekLast, projSeekCurr);
    return curpos.p.distanceSquared(ptAtNear);
  }
}
