/*
 * Scores one candidate movement direction against nearby walls, returning a pair of cost and
 * allowed velocity. getCost limits the wall search to whichever is nearer: the seek target
 * projected along the direction, or a sensing radius built from stopping distances. For vehicles
 * without a free pass, it first simulates the turn toward the direction with
 * findRotationCollision. When a reversing turn would collide, it stores the negated direction in
 * goalOrients, which getGoalOrient later returns for the same direction. The remaining cost comes
 * either from a linear ramp between a minimum and a maximum hit distance, or from
 * InvSteerUtil.getCost when the accurate-cost property is set.
 */
package inferno.sim.steering.inverse;

import common.geom.Trig;

import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.HashMap;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.theUtil;

public class AvoidWalls implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Only the KB and whether the agent has a vehicle are kept, and isVehicle is fixed for the
     * life of this object.
     */
    public AvoidWalls(KB d_kb, OccInfo oi, Senses senses, SeekInfo seekInfo) {
        this.d_kb = d_kb;
        isVehicle = oi.oa.hasVehicle();
    }

    /**
     * Calculate the direction a vehicle would move based on the desired direction
     * of movement
     */
    public static Vector3d adjustDir(KB kb, OccAgent oa, Senses senses, Vector3d dir) {
        WallSlider dirSlider = senses.getWallSlider();
        // if we are a non-poly agent, then we will normalize the directions. This
        // means direction is checked normally
        boolean normDir = !(oa.getOcc().bodyShape instanceof PolygonShape);
        // Slides the wanted direction along the walls held by the agent's senses; non-polygon
        // bodies slide a normalized direction.
        Vector3d ret = dirSlider.slide(dir, normDir);
        // Projects the slid direction onto the plane of the agent's current triangle so the result
        // stays on the walking surface.
        Util.projectAlongZEq(oa.getOcc().tri.plane, ret);
        return ret;
    }

    public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, boolean separating, Vector3d dir, boolean isPreferredDir) {
        // A preferred direction for a non-polygon agent without tight geometry is accepted at zero
        // cost and full speed, without any wall sensing.
        if (isPreferredDir && dir != null && !(oi.oa.getOcc().bodyShape instanceof PolygonShape) && !oi.oa.hasTightGeomRepresentation()) {
            return new double[]{0, oi.cache.maxVel};
        }
        // check how far into wall the agent will go.
        OccAgent a = oi.oa;
        Point3d goalPoint = seekInfo.seekCurve.get(1.0);
        double distToTarget = a.getPos().distance(goalPoint);
        if (dir != null && seekInfo.seekDir != null && !separating) {
            double dot = Math.abs(dir.dot(seekInfo.seekDir));
            // Dividing by |cos| stretches the search so it reaches as far along dir as the target
            // lies along seekDir: distance 4 and dot 0.5 give 8. A direction perpendicular to the
            // seek gives infinity, leaving the sensing radius as the only limit.
            distToTarget = theUtil.eq0(dot, 0) ? Double.POSITIVE_INFINITY : distToTarget / dot;
        }
        double sensingRad = getSensingRadius(kb, oi, a.getOcc().boundaryLayer);
        double max = Math.min(distToTarget, sensingRad);
        Predicate<PathChange> pathFilter = seekInfo.transientPathFilter;
        IAgentBodyShape shape = oi.shapeGeom;
        double angleBetween = 0.0;
        // A vehicle with a free pass skips rotation checks and keeps its unrotated shape.
        if (isVehicle && !oi.oa.getVehicle().getFreePass()) {
            if (dir == null) {
                return new double[]{0, oi.cache.maxVel};
            }
            Vector3d dirFacing = a.getDirFacing();
            angleBetween = Inter.angleAbs(dirFacing, dir);
            // At 90° or more the vehicle is turning back. If turning from standstill or at unit
            // speed hits a wall, the reverse of dir is recorded as the orientation to hold for
            // dir, and evaluation continues.
            if (angleBetween >= Math.PI / 2) {
                //we might have a rotation+translation collision
                if (findRotationCollision(a, dir, 0, max) || findRotationCollision(a, dir, 1.0, max)) {
                    Vector3d backup = new Vector3d(dir);
                    backup.negate();
                    goalOrients.put(dir, backup);
                }
            }
            // For forward directions only a turn from standstill is tested; a collision gives full
            // cost but leaves the velocity limit at max.
            if (angleBetween < Math.PI / 2) {//only rotation collision matters
                if (findRotationCollision(a, dir, 0, max)) {
                    return new double[]{1, oi.cache.maxVel};
                }
            }
            //test the rotated shape
            shape = oi.oa.getVehicle().rotateShape((PolygonShape) shape, dir);
        }
        Senses.WallHit wallHit = senses.senseNearestWallHit(kb, a.getLoc(), dir, max,
                pathFilter, shape, oi.shapeGeomDefault);
        // With no wall hit the direction is free. A preferred direction whose hit is a door that
        // is closed for this agent is also treated as free.
        if (wallHit == null || (isPreferredDir && dir != null && wallHit.wall.isDoor() && wallHit.wall.data.node.isClosed(kb, a))) {
            return new double[]{0, oi.cache.maxVel};
        }
        // Hits beyond the target or beyond the sensing radius do not count against the direction.
        if (distToTarget < wallHit.dist) {
            return new double[]{0, oi.cache.maxVel};
        }
        if (sensingRad < wallHit.dist) {
            return new double[]{0, oi.cache.maxVel};
        }

        if (!USE_ACCURATE_COST) {
            double currVel = oi.cache.currVel;
            // The last argument has no effect because separation is false, so minHitDist is just
            // the stopping distance at the current velocity.
            double minHitDist = getMinHitDist(kb, oi.oa, currVel, false, a.getOcc().boundaryLayer);
            double maxHitDist;
            if (!USE_SWENSON) {
                maxHitDist = minHitDist + getMaxHitDist(kb, oi);
            }
            else {
                maxHitDist = getMaxHitDistSwenson(kb, oi);
            }

            // The cost ramps from 1 at minHitDist down to 0 at maxHitDist and is clamped. For
            // example, min 1 and max 3 with a hit at 2 gives 0.5.
            double hitCost = InvSteerUtil.clampCost(KnownFuncs.linInterp(minHitDist, 1, maxHitDist, 0, wallHit.dist));
            // A reversing vehicle gets only the proximity cost and keeps full velocity.
            if (isVehicle && dir != null && angleBetween >= Math.PI / 2) {
                hitCost = InvSteerUtil.clampCost(KnownFuncs.linInterp(minHitDist, 1, maxHitDist, 0, wallHit.dist));
                return new double[]{hitCost, oi.cache.maxVel};
            }

            // This is the distance that can be covered before the stopping buffer is reached;
            // maxVel is the speed that can still stop within it.
            double maxTravelDistance = Math.max(0, wallHit.dist - minHitDist);
            double maxVel = InvSteerUtil.getMaxVelToStop(kb, oi, maxTravelDistance);
            // If no usable speed remains, the direction is blocked (cost 1, velocity 0) unless the
            // vehicle has a free pass.
            if (theUtil.le0(maxVel, 1e-6)) {
                if (isVehicle && oi.oa.getVehicle().getFreePass()) {
                    //if we have free pass, we will allow the cost to be based on proximity to the walls
                    return new double[]{hitCost, oi.cache.maxVel};
                }
                else {
                    return new double[]{1.0, 0.0};
                }
            }
            // For walkers, the direction is slid along the wall that was hit. If the slid
            // direction no longer advances along seekDir, the cost becomes 1. Otherwise the cost
            // is scaled by 1 minus its agreement with dir, so a dot of 0.9 leaves a tenth of the
            // cost.
            if (!separating && dir != null && seekInfo.seekDir != null && wallHit.wall != null && !isVehicle) {
                WallSlider ws = new WallSlider(wallHit.loc.p, seekInfo.transientPathFilter, wallHit.wall);
                Vector3d adjustDirHit = ws.slide(dir, true);
                if (theUtil.le0(adjustDirHit.dot(seekInfo.seekDir), 1e-6)) {
                    hitCost = 1.0;
                }
                else {
                    double dot = adjustDirHit.dot(dir);
                    hitCost = hitCost * (1 - dot);
                }
            }
            return new double[]{hitCost, maxVel};
        }
        else {
            // The accurate path measures clearance beyond the boundary layer, floored at 0, and
            // takes both cost and velocity from InvSteerUtil.getCost.
            double hitDist = wallHit.dist - a.getOcc().boundaryLayer;
            hitDist = Math.max(0, hitDist);
            double[] costField = InvSteerUtil.getCost(kb, oi, hitDist);
            //dir == null => we cannot seek in this direction
            if (isVehicle && dir != null && angleBetween >= Math.PI / 2) {
                return new double[]{costField[0], oi.cache.maxVel};
            }
            // This applies the same blocked rule as the simple path, using the velocity from the
            // cost field.
            if (theUtil.le0(costField[1], 1e-6)) {
                if (isVehicle && oi.oa.getVehicle().getFreePass()) {
                    //if we have free pass, we will allow the cost to be based on proximity to the walls
                    return new double[]{costField[0], oi.cache.maxVel};
                }
                else {
                    return new double[]{1.0, 0.0};
                }
            }
            // This applies the same wall-slide adjustment as the simple path, written into
            // costField[0].
            if (!separating && dir != null && seekInfo.seekDir != null && wallHit.wall != null && !isVehicle) {
                WallSlider ws = new WallSlider(wallHit.loc.p, seekInfo.transientPathFilter, wallHit.wall);
                Vector3d adjustDirHit = ws.slide(dir, true);
                if (theUtil.le0(adjustDirHit.dot(seekInfo.seekDir), 1e-6)) {
                    costField[0] = 1.0;
                }
                else {
                    double dot = adjustDirHit.dot(dir);
                    costField[0] = costField[0] * (1 - dot);
                }
            }
            return costField;
        }
    }

    /**
     * Simulates turning from the current facing toward dir in fixed steps, moving the shape by dir
     * scaled by startingSpeed at each step and testing wall collision after each one. With
     * startingSpeed 0, totalDist stays 0, so only the turn angle ends the loop. A 30° turn takes
     * about five steps.
     */
    private boolean findRotationCollision(OccAgent oa, Vector3d dir, double startingSpeed, double max) {
        // Every return path closes this timer so the accumulated timings stay paired.
        Engine.TIME_ACCUM.begin("findRotColWalls");
        Vector3d dirFacing = new Vector3d(oa.getDirFacing());
        if (dirFacing == null || dir == null) {
            Engine.TIME_ACCUM.end("findRotColWalls");
            return false;
        }
        double angleBetween = Trig.angle(dirFacing, dir);
        PolygonShape shape = oa.getVehicle().rotateShape(dirFacing);
        // rotation step of 6 degrees
        double rotateBy = 0.10471975511965977;
        // The step takes the sign of the angle so the shape turns the short way toward dir.
        rotateBy = angleBetween > 0 ? rotateBy : -rotateBy;
        Vector3d currDir = new Vector3d(dir);
        currDir.scale(startingSpeed);
        double totalDist = 0;
        while (Math.abs(angleBetween) > 1e-6 && Math.abs(angleBetween) >= Math.abs(rotateBy) && totalDist < max) {
            //move the source
            Point3d src = new Point3d(shape.getCenter());
            src.add(currDir);
            totalDist += src.distance(shape.getCenter());
            //rotate the angle that we have to rotate
            shape = shape.translateToAndRotate(src, rotateBy);
            dirFacing = shape.getDir();
            angleBetween = Trig.angle(dirFacing, dir);
            // Once less than a full step remains, the next step turns exactly the remainder,
            // bringing the angle to about 0 and ending the loop.
            if (Math.abs(angleBetween) < Math.abs(rotateBy)) {
                //the last rotation
                rotateBy = angleBetween;
            }
            //test for collision
            if (shape.testCollisionWalls(d_kb, 0)) {
                Engine.TIME_ACCUM.end("findRotColWalls");
                return true;
            }
        }
        Engine.TIME_ACCUM.end("findRotColWalls");
        return false;
    }

    /**
     * The radius is the enclosing radius of the body plus the distances used by the cost ramp, so
     * any wall that can produce a nonzero cost lies inside it.
     */
    public static double getSensingRadius(KB kb, OccInfo oi, double boundaryLayer) {
        if (!USE_SWENSON) {
            return oi.shapeGeom.getEnclosingRadius() + getMinHitDist(kb, oi.oa, oi.cache.currVel, false, boundaryLayer) + getMaxHitDist(kb, oi);
        }
        else {
            return oi.shapeGeom.getEnclosingRadius() + getMaxHitDistSwenson(kb, oi);
        }
    }

    /**
     * Every call in this class passes false, so the extra separation term is never added.
     */
    private static double getMinHitDist(KB kb, OccAgent oa, double currVel, boolean separation, double seperation) {
        double minHitDist = separation ? seperation : 0.0;
        minHitDist += OccAgent.calcStopDist(currVel, oa.getMaxStopAccel(kb));
        return minHitDist;
    }

    /**
     * This is the larger of the stopping distance from max velocity and twice the current
     * velocity.
     */
    private static double getMaxHitDist(KB kb, OccInfo oi) {
        return Math.max(OccAgent.calcStopDist(oi.cache.maxVel, oi.oa.getMaxStopAccel(kb)), 2 * oi.cache.currVel);
    }

    /**
     * This variant takes the larger of the stopping distance from max velocity and the distance
     * travelled while accelerating toward max velocity over COLLISION_RESPONSE_TIME.
     */
    private static double getMaxHitDistSwenson(KB kb, OccInfo oi) {
        return Math.max(OccAgent.calcStopDist(oi.cache.maxVel, oi.oa.getMaxStopAccel(kb)),
                OccAgent.calcTravelDist(oi.cache.currVel, oi.cache.maxVel, oi.oa.getMaxStartAccel(kb), COLLISION_RESPONSE_TIME));
    }

    /**
     * Returns null unless getCost recorded an orientation for a direction with equal components;
     * the stored key is the dir object itself.
     */
    public Vector3d getGoalOrient(Vector3d parentDir) {
        return goalOrients.get(parentDir);
    }

    private KB d_kb;
    private static final double COLLISION_RESPONSE_TIME = 2.0;
    /**
     * These flags depend only on whether the property is present, not on its value, and are read
     * once when the class loads.
     */
    private static final boolean USE_ACCURATE_COST = System.getProperty("AvoidWalls.ACCURATE_COST") != null;
    private static final boolean USE_SWENSON = System.getProperty("AvoidWalls.SWENSON") != null;
    //stores unique rootDirs and their required vehicle orientations to avoid walls
    private HashMap<Vector3d, Vector3d> goalOrients = new HashMap<Vector3d, Vector3d>();
    private boolean isVehicle;
}
