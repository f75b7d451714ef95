package inferno.data2;

import inferno.geom.Inter;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.Filters;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

/**
 * A spatial locator for occupants. An axis-aligned bounding box (AABox) is formed
 * around each occupant's location. This AABox is sized according to the
 * occupant's body <b>and</b> a margin is added to predict how far the occupant could
 * travel given their current velocity (see {@link #getFuzzyBounds(OccAgent, double)}).
 * An occupant only has to be re-inserted once it leaves its predicted region.
 */
@SuppressWarnings("WeakerAccess")
public class OccLocator extends RTree<OccAgent> implements Serializable
{
 private static final long serialVersionUID = -2774551795712987515L;

 /**
  * Number of time steps of travel used to pad each occupant's bounds.
  */
 private static final double NUM_PREDICT_TIMESTEPS = 20;
 /**
  * If more than this fraction of occupants need an update, rebuild the whole
  * locator instead of updating them one by one.
  */
 private final double d_crossoverFactor = 0.63;
 /**
  * Last simulation time the locator was updated.
  */
 private double d_lastUpdateTime = -Double.MAX_VALUE;

 ////////////////////////////////////////////////////////////////////////////////////////////////
 ////////////////////////////////////////////////////////////////////////////////////////////////
 // public utility methods
 ////////////////////////////////////////////////////////////////////////////////////////////////
 ////////////////////////////////////////////////////////////////////////////////////////////////

 public void insert (OccAgent occ, double dt) {
  // Stores the padded box, so a later query sees the occupant wherever it moves inside the margin.
  insert (getFuzzyBounds (occ, dt), occ);
 }

 /**
  * Removes and re-inserts unconditionally, even if the occupant is still inside its stored bounds.
  */
 public void update (OccAgent occ, double dt) {
  remove (occ);
  insert (occ, dt);
 }

 /**
  * Update the locator for a list of occupants with some heuristics to determine if a
  * complete reset is needed for higher performance.
  */
 public void update (Collection<OccAgent> agents, double t, double dt) {
  // The locator is already up-to-date
  if (t == d_lastUpdateTime) {
   return;
  }
  // Records the time before the work, so a second call with the same t does nothing.
  d_lastUpdateTime = t;

  // Rebuild everything if too many occupants need an update
  int crossover = (int)(agents.size () * d_crossoverFactor);
  // Scanning stops after crossover + 1 hits, since that is already enough to choose a rebuild.
  Collection<OccAgent> updateAgents = getUpdateAgents (agents, dt, crossover);
  if (updateAgents.size () > crossover) {
   clear ();
   for (OccAgent occ : agents) {
    insert (occ, dt);
   }
  }
  else {
   // Occupants that left their stored bounds are removed and re-inserted
   for (OccAgent occ : updateAgents) {
    remove (occ);
    insert (occ, dt);
   }
  }
 }

 private Collection<OccAgent> getUpdateAgents (
  Collection<OccAgent> agents, double dt, int maxCount
 ) {
  // An empty tree means nothing is stored yet, so every agent is returned and the count decides a
  // rebuild.
  if (isEmpty ()) {
   return agents;
  }

  List<OccAgent> updateAgents = new ArrayList<> (agents.size ());
  for (OccAgent occ : agents) {
   if (!needsUpdate (occ)) {
    continue;
   }

   updateAgents.add (occ);
   // Stops one past maxCount so the caller's "greater than crossover" check can fire without
   // counting further.
   if (updateAgents.size () > maxCount) {
    break;
   }
  }

  return updateAgents;
 }

 private boolean needsUpdate (OccAgent agent) {
  // Check if occupant is inside old fuzzy bounds; if outside, they need updated
  AABox oldBounds = (AABox)getBounds (agent);
  // An agent not yet in the tree always needs inserting.
  if (oldBounds == null) {
   return true;
  }

  // Compared against the unpadded, non-collision box; even touching the edge (not INSIDE) forces
  // an update.
  AABox trueBounds = agent.getOcc ().getBoundingBox (false);
  return oldBounds.test (trueBounds) != Containment.INSIDE;
 }

 /**
  * Get AABox around occupant, padded by the distance the agent could travel in
  * NUM_PREDICT_TIMESTEPS steps of <code>dt</code> at its current velocity.
  */
 public static AABox getFuzzyBounds (OccAgent agent, double dt) {
  // Enclose any point the occupant could move to at its current speed.
  AABox bounds = agent.getOcc ().getBoundingBox (false);
  // Example: speed 1.2 m/s, dt 0.025 s and 20 steps give a 0.6 m margin on every side, including
  // z.
  double predictDist = agent.getVel ().length () * dt * NUM_PREDICT_TIMESTEPS;
  // Pads in all three axes by the same amount; a stationary agent gets its bare body box.
  bounds.set (
   bounds.getMinX () - predictDist, bounds.getMinY () - predictDist,
   bounds.getMinZ () - predictDist, bounds.getMaxX () + predictDist,
   bounds.getMaxY () + predictDist, bounds.getMaxZ () + predictDist
  );
  return bounds;
 }

 /**
  * If <code>occ</code> were to move to <code>loc</code>, would it overlap any other
  * occupant?
  */
 public boolean occOverlapsOthers (Occupant occ, Point3d loc, double epsilon) {
  // The one-element array lets the lambda set the result, since captured locals must be
  // effectively final.
  boolean[] result = {false};
  try {
   getOverlappingOccs (occ, loc, (occ2) -> {
    result[0] = true;
    // Throwing aborts the tree walk at the first overlap instead of visiting every candidate.
    throw new CancellationException ();
   });
  }
  catch (CancellationException e) {
   // Thrown to stop the search at the first overlap
  }

  return result[0];
 }

 /**
  * If <code>occ</code> were to move to <code>loc</code>, pass all occs that it would
  * overlap to the callback.
  */
 public void getOverlappingOccs (
  Occupant occ, Point3d loc, Consumer<? super OccAgent> overlaps
 ) {
  // Searches with the collision box at the proposed location, not the occupant's current position.
  AABox oabb = occ.getBoundingBox (loc, true);
  find (oabb, (otherAgent, ctmt) -> {
   // Don't collide with oneself
   if (otherAgent.getOcc () == occ) {
    return;
   }

   // The boxes only pre-filter candidates; the overlap reported is decided by the body shapes.
   if (Inter.shapesOverlap (occ.bodyShape.moveTo (loc), otherAgent.getOcc ().bodyShape)) {
    overlaps.accept (otherAgent);
   }
  });
 }

 ////////////////////////////////////////////////////////////////////////////////////////////////
 ////////////////////////////////////////////////////////////////////////////////////////////////
 // generic RTree features
 ////////////////////////////////////////////////////////////////////////////////////////////////
 ////////////////////////////////////////////////////////////////////////////////////////////////

 @Override
 public void find (final ITest<AABox> test, final IResult<? super OccAgent> result) {
  // First, check to see if an occ is surely inside the test. We have enough
  // information to do this in our tree because the occupant was inserted with
  // a fuzzy bounding box.
  IResult<OccAgent> tightResult = new IResult<> () {
   @Override
   public void mark (OccAgent obj, Containment ctmt) {
    // INSIDE against the padded box means the true body is inside too, so no finer test is needed.
    if (ctmt == Containment.INSIDE) {
     result.mark (obj, ctmt);
    }
    else {
     // It was not surely within test, so perform a more
     // precise query. Here, we will perform a test against
     // their tight bounding box.
     ctmt = test.test (obj.getOcc ().getBoundingBox (true));
     if (ctmt.positive) {
      result.mark (obj, ctmt);
     }
    }
   }
  };

  super.find (test, tightResult);
 }

 ////////////////////////////////////////////////////////////////////////////////////////////////
 ////////////////////////////////////////////////////////////////////////////////////////////////
 // specialized ITest functions
 ////////////////////////////////////////////////////////////////////////////////////////////////
 ////////////////////////////////////////////////////////////////////////////////////////////////

 /**
  * Test for boxes within a vertical cylinder of radius <code>r</code> around the agent.
  */
 public static ITest<AABox> testCyl (OccAgent me, double r, Plane3d... additionalConstraints) {
  // We can either use collision shape (which is an inflated cube; simpler to
  // compute, fits the environment better) or an actual cylinder--which more
  // accurately models how the agent moves in space. I opted for the cylinder.

  // We allow for overlap of 'rdiff' distance between the collision shape and the
  // body shape.
  double rdiff = r - me.getCollisionShape ().getEnclosingRadius ();
  // The z range runs from rdiff below the feet to rdiff above the top of the body.
  double minz = me.getPos ().z - rdiff;
  double maxz = me.getPos ().z + me.getOcc ().bodyShape.getHeight () + rdiff;

  // Passes r squared so the circle tests avoid square roots.
  return testCyl (me.getPos (), r * r, minz, maxz, additionalConstraints);
 }

 public static ITest<AABox> testCyl (
  Point3d loc, double rSq, double minz, double maxz, Plane3d... additionalConstraints
 ) {
  // use a bunch of cheap short-circuit tests to make sure the location is available.
  return (bb) -> testNearOcc (bb, loc, rSq, minz, maxz, additionalConstraints);
 }

 /**
  * Test how the box <code>bb</code> relates to the cylinder around <code>aloc</code>
  * with squared radius <code>rsq</code> between <code>minz</code> and
  * <code>maxz</code>, clipped by the additional constraint planes.
  */
 private static Containment testNearOcc (
  AABox bb, Point3d aloc, double rsq, double minz, double maxz,
  Plane3d... additionalConstraints
 ) {
  Point3d min = bb.getMin ();
  Point3d max = bb.getMax ();

  // Check the AABB's z extent against the cylinder's z range
  int totalIn = 0;

  // Each axis test can return OUTSIDE early; INSIDE overall needs all three tests to report
  // INSIDE.
  Containment zTest = planesContainAABB (minz, maxz, min.z, max.z);
  if (zTest == Containment.OUTSIDE) {
   return Containment.OUTSIDE;
  }
  else if (zTest == Containment.INSIDE) {
   ++totalIn;
  }

  // Check circle/square intersection
  Containment cylTest =
   infCylContainsAABB (min.x, min.y, max.x, max.y, aloc.x, aloc.y, rsq);
  if (cylTest == Containment.OUTSIDE) {
   return Containment.OUTSIDE;
  }
  else if (cylTest == Containment.INSIDE) {
   ++totalIn;
  }

  // Check convex hull constraints (i.e., polygons)
  Containment chTest = testConvexHull (min, max, additionalConstraints);
  if (chTest == Containment.OUTSIDE) {
   return chTest;
  }
  else {
   if (chTest == Containment.INSIDE) {
    ++totalIn;
   }
  }

  // totalIn counts the z, circle and hull tests, so 3 means the box is wholly contained.
  return (totalIn == 3) ? Containment.INSIDE : Containment.INTERSECTS;
 }

 private static Containment testConvexHull (Point3d min, Point3d max, Plane3d... planes) {
  // No planes means no restriction, so the hull counts as containing the box.
  if (planes.length == 0) {
   return Containment.INSIDE;
  }

  Point3d tempp = new Point3d ();

  int inCount = 0;
  // Any single plane with the box fully outside makes the whole convex region exclude it.
  for (int m = 0; m < planes.length; ++m) {
   Containment ctmt = testPlane (min, max, planes[m], tempp);
   if (ctmt == Containment.OUTSIDE) {
    return ctmt;
   }
   if (ctmt == Containment.INSIDE) {
    ++inCount;
   }
  }
  return inCount == planes.length ? Containment.INSIDE : Containment.INTERSECTS;
 }

 private static Containment testPlane (
  Point3d min, Point3d max, Plane3d plane, Point3d tempp
 ) {
  int inCount = 0;
  // Corners are visited in the order that getPoint fixes; a mix of in and out returns INTERSECTS
  // as soon as it appears.
  for (int m = 0; m < 8; ++m) {
   getPoint (min, max, m, tempp);
   // A dot of zero or less counts as inside, so a box touching the plane is not OUTSIDE.
   if (plane.dot (tempp) <= 0) {
    // point is inside the plane; if an earlier point was outside,
    // the box straddles the plane
    if (inCount != m) {
     return Containment.INTERSECTS;
    }
    ++inCount;
   }
   else {
    if (inCount > 0) {
     return Containment.INTERSECTS;
    }
   }
  }

  if (inCount == 0) {
   return Containment.OUTSIDE;
  }
  else {
   // Reaching here without an early return means all 8 corners agree.
   assert inCount == 8;
   return Containment.INSIDE;
  }
 }

 private static void getPoint (Point3d min, Point3d max, int ix, Point3d result) {
  // Bit 2 picks max x, bit 1 picks max y and bit 0 picks max z; for example, 5 is (max.x, min.y,
  // max.z).
  switch (ix) {
   case 0:
    result.set (min.x, min.y, min.z);
    break;
   case 1:
    result.set (min.x, min.y, max.z);
    break;
   case 2:
    result.set (min.x, max.y, min.z);
    break;
   case 3:
    result.set (min.x, max.y, max.z);
    break;
   case 4:
    result.set (max.x, min.y, min.z);
    break;
   case 5:
    result.set (max.x, min.y, max.z);
    break;
   case 6:
    result.set (max.x, max.y, min.z);
    break;
   case 7:
    result.set (max.x, max.y, max.z);
    break;
  }
 }

 private static Containment planesContainAABB (
  double pminz, double pmaxz, double aabbMinz, double aabbMaxz
 ) {
  // if min of one is larger than max of the other, its outside
  if (pminz > aabbMaxz || aabbMinz > pmaxz) {
   return Containment.OUTSIDE;
  }

  // Now we do an interval overlap check.
  if (pminz <= aabbMinz && aabbMaxz <= pmaxz) {
   return Containment.INSIDE;
  }

  // They overlap, but neither is contained within the other.
  return Containment.INTERSECTS;
 }

 private static Containment infCylContainsAABB (
  double aabbMinx, double aabbMiny, double aabbMaxx, double aabbMaxy,
  double cylCenterx, double cylCentery, double cylRadiusSq
 ) {
  // Key insight: if the AABB's corners are inside the circle, then the entire AABB is
  // inside the circle.
  double dxm = cylCenterx - aabbMinx; // delta to minx
  double dym = cylCentery - aabbMiny; // delta to miny
  double dxM = cylCenterx - aabbMaxx; // delta to maxx
  double dyM = cylCentery - aabbMaxy; // delta to maxy

  double dxmSq = dxm * dxm;
  double dymSq = dym * dym;
  double dxMSq = dxM * dxM;
  double dyMSq = dyM * dyM;

  // All four corners must be inside for the box to count as INSIDE.
  boolean minInside = (dxmSq + dymSq <= cylRadiusSq);
  boolean maxInside = (dxMSq + dyMSq <= cylRadiusSq);
  boolean othersInside = (dxmSq + dyMSq <= cylRadiusSq) && (dxMSq + dymSq <= cylRadiusSq);

  if (minInside && maxInside && othersInside) {
   return Containment.INSIDE;
  }

  // If only one part is contained, they do intersect
  if (minInside || maxInside) {
   return Containment.INTERSECTS;
  }

  // Neither corner is inside. Compute the squared distance from the circle
  // center to the nearest point of the AABB.
  double d = 0;

  // Adds the per-axis distance only when the centre lies beyond that side; inside the span it adds
  // 0.
  if (cylCenterx < aabbMinx) {
   d += dxmSq;
  }
  else {
   if (cylCenterx > aabbMaxx) {
    d += dxMSq;
   }
  }

  if (cylCentery < aabbMiny) {
   d += dymSq;
  }
  else {
   if (cylCentery > aabbMaxy) {
    d += dyMSq;
   }
  }

  // The 1e-12 tolerance counts a box just grazing the circle as INTERSECTS.
  if (theUtil.le (d, cylRadiusSq, 1e-12)) {
   return Containment.INTERSECTS;
  }
  else {
   // If the nearest point is not inside circle, then no part of the AABB is inside
   return Containment.OUTSIDE;
  }
}

 ////////////////////////////////////////////////////////////////////////////////////////////////
 ////////////////////////////////////////////////////////////////////////////////////////////////
 // utility functions
 ////////////////////////////////////////////////////////////////////////////////////////////////
 ////////////////////////////////////////////////////////////////////////////////////////////////

 public static Predicate<OccAgent> exclude (
  OccAgent toExclude, Predicate<OccAgent> filter
 ) {
  // Rejects just toExclude and then applies filter to every other agent.
  return Predicates.and (Filters.reject (toExclude), filter);
 }
}
