package inferno.sim.steering.inverse;

import common.geom.Trig;

import inferno.data2.OccPriority;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter2D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;
import melvotra.util.Filters;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class InvSteerUtil {
    /**
     * Set by the presence of the system property alone; any value, even empty, enables it.
     */
    public static final boolean DENSITY_WITH_FLOW_ONLY = System.getProperty("InvSteerUtil.DENSITY_WITH_FLOW_ONLY") != null;
    
    public static double clampCost(double cost) {
        if (cost > 1.0) {
            cost = 1.0;
        } else if (cost < 0.0) {
            cost = 0.0;
        }

        return cost;
    }

    public static Vector3d[] generateSampleDirs(KB kb, OccAgent agent, Vector3d baseDir, double[] angles) {
        TriPoint meshLoc = agent.getLoc();
        // Projecting onto the triangle plane keeps every rotated sample on the walkable surface,
        // since rotation is about the triangle normal.
        Vector3d alignedBaseDir = Util.projectAlongZ(meshLoc.tri.plane, baseDir); //ensure baseDir is along plane of current mesh tri
        
        // aa and mat are scratch objects shared by all rotations in this call to avoid per-sample
        // allocation.
        AxisAngle4d aa = new AxisAngle4d();
        Matrix3d mat = new Matrix3d();
        
        Vector3d[] dirs = new Vector3d[angles.length];

        for (int m = 0; m < angles.length; m++) {
            double angle = angles[m];

            // A NaN angle marks a slot with no direction; callers must skip null entries.
            if (Double.isNaN(angle)) {
                dirs[m] = null;
            } else if (angle == 0.0) {
                dirs[m] = alignedBaseDir;
            } else {
                dirs[m] = rotateVec(alignedBaseDir, meshLoc.tri.normal, angle, aa, mat);
            }
        }

        return dirs;
    }

    /** rotates vec around normal by angle, returning the resulting vector */
    public static Vector3d rotateVec(Vector3d vec, Vector3d normal, double angle, AxisAngle4d aa,
            Matrix3d mat) {
        // aa and mat are overwritten; they must not be shared across threads.
        aa.set(normal, angle);
        mat.set(aa);
        Vector3d result = new Vector3d();
        mat.transform(vec, result);

        return result;
    }

    public static SeekCurve generateSeekCurve(KB kb, OccAgent agent, PathFollow pathFollow)
            throws LostException {

        //apply transient op related edge filters if occupant is executing a transient operation        
        Predicate<WingedEdge> edgeFilter = pathFollow.getPathPlanner().getTransientEdgeFilter(kb, agent); 

        //set up origin and control points        
        TriPoint currLoc = agent.getLoc();
        
        TriPoint rawSeekPt = pathFollow.getSeekPt();        

        //move rawSeekPt to the height of currLoc so the curve stays flat
        Point3d seekPt = new Point3d(rawSeekPt.p.x, rawSeekPt.p.y, currLoc.p.z);
        
        Vector3d predictDir = SteerUtil.getPredictDir(kb, agent, pathFollow);
        predictDir.z = 0;
        Util.safeNormalize(predictDir, 1e-9);        

        final double eps = 1e-6;

        //if loc and seekPt are near each other, then just establish a straight line
        if (currLoc.p.epsilonEquals(seekPt, eps)) {
            LineSeg3D curve = new LineSeg3D(currLoc.p, Util3D.add(currLoc.p, predictDir));
            //create and return seek curve
            return Util.generateSeekCurve(kb, agent, curve, curve.lengthSq() > 0.0, edgeFilter);
        }

        double seekDist = seekPt.distance(currLoc.p);

        //find cdist
        //a fraction of the seek distance, capped at twice the occupant radius
        final double max_local_polar_rad = 0.391;
        // cdist is 0.391 of the seek distance, capped at two occupant radii. Example: seekDist 3.0
        // and radius 0.25 give min(1.173, 0.5) = 0.5.
        double cdist = Math.min(max_local_polar_rad * seekDist, agent.getOccupantRadius() * 2.0);

        //init cp and loc CP        
        Point3d p1 = currLoc.p;
        Point3d p2 = seekPt;

        //init c2
        Point3d c2 = null;

        //generate points
        //control point c2 lies behind seekPt along the predict dir
        //polygon shaped occs use a clearance based on their body shape length
        if (agent.getOcc().bodyShape instanceof PolygonShape) {
            //if poly is already close enough, then just make c2 == seekPt

            if (p1.distance(p2) <= agent.getOcc().bodyShape.getLength()) {
                c2 = p2;
            } else {
                //create c2 based of dir of seek
                boolean createAndTestDefault = false;
                final double curveConst = 1.5; //lesser = more curvy
                final double maxDistConst = 2.0; //greater = more clearance from bodyShape.getLength() of poly

                //reset predict dir looking ahead depending on length of body shape
                predictDir = SteerUtil.getPredictDir(kb, agent, pathFollow, maxDistConst * agent.getOcc().bodyShape.getLength());
                predictDir.z = 0.0;
                Util.safeNormalize(predictDir, 1e-9);

                Vector3d origDir = new Vector3d(predictDir);

                //we need our cp to be further than length of poly so we have clearance of rotation around bodyShape
                predictDir = Util3D.scale(predictDir, cdist);
                // The first scale by cdist is overwritten in effect: predictDir is unit length
                // here, so the result has length cdist * 1.5 * body length, not 1.5 * body length
                // alone. Example: cdist 0.5, length 2.0 puts c2 1.5 behind seekPt.
                predictDir = Util3D.scale(predictDir, curveConst * agent.getOcc().bodyShape.getLength());
                c2 = Util3D.sub(seekPt, predictDir);

                //fall back to the default c2 if this one is further from seekPt than p1
                if (p1.distance(p2) < c2.distance(p2)) {
                    createAndTestDefault = true;
                } else {
                    //translate shape to the new cp and rotate it along the seek dir
                    Vector3d ref = ((PolygonShape) agent.getOcc().bodyShape).getDir();
                    double angle = Trig.angle(ref, origDir);
                    PolygonShape testShape = ((PolygonShape) agent.getOcc().bodyShape).translateToAndRotate(c2, angle);

                    //divide up enclosing radius by 5 for test clearance
                    if (testShape.testCollisionWalls(kb, agent.getOcc().bodyShape.getEnclosingRadius() / 5.0)) {
                        createAndTestDefault = true;
                    }
                }

                if (createAndTestDefault) {
                    predictDir = Util3D.scale(origDir, cdist);
                    c2 = Util3D.sub(seekPt, predictDir);

                    //translate shape to the new cp and rotate it along the seek dir
                    Vector3d ref = ((PolygonShape) agent.getOcc().bodyShape).getDir();
                    double angle = Trig.angle(ref, origDir);
                    PolygonShape testShape = ((PolygonShape) agent.getOcc().bodyShape).translateToAndRotate(c2, angle);

                    //divide up enclosing radius by 5 for test clearance
                    if (testShape.testCollisionWalls(kb, agent.getOcc().bodyShape.getEnclosingRadius() / 5.0)) {
                        c2 = p2;
                    }
                }
            }
        } else {    //non polygon shaped occs    
            predictDir = Util3D.scale(predictDir, cdist);
            c2 = Util3D.sub(seekPt, predictDir);
        }
        
        // c1 and c2 are the same point; only c2 is passed to the curve, c1 exists for the flatness
        // assert.
        Point3d c1 = c2;

        //all points must share the same z so the curve stays flat
        assert theUtil.eq(p1.z, c1.z, 1e-6) && theUtil.eq(p1.z, c2.z, 1e-6) && theUtil.eq(p1.z, p2.z, 1e-6);

        IParametric3D curve = Util.newCurve(p1, c2, p2);

        return Util.generateSeekCurve(kb, agent, curve, curve.length() > 0.0, edgeFilter);
    }

    /**
     * Returned when the last steer carries no InvSteerMeta; its raised priority filter rejects
     * every occupant.
     */
    private static final InvSteerMeta DEF_META = new InvSteerMeta(0.0, 0.0, Filters.rejectAll(), null, InvSteerMeta.Memento.DEFAULT, false, Double.NaN, false);

    public static InvSteerMeta getSteerMeta(OccAgent agent) {
        Steer steer = agent.getLastSteer();
        return (steer != null && (steer.meta instanceof InvSteerMeta))
                ? (InvSteerMeta) steer.meta
                : DEF_META;       
    }

    public static double getMaxVelToStop(KB kb, OccInfo oi, double dist) {
        return getMaxVelToStop(kb, oi, dist, oi.cache.currVel);
    }

    /**
     * returns the velocity reached by accelerating from vc for t1, from which the max stop
     * acceleration brings the agent to rest within d.
     * The acceleration is found as the larger root of
     * <pre>
     * 0 = ax^2 + bx + c
     * a = (0.5 * t1 * t1) / dap
     * b = (vc * t1) / dap + (0.5 * t1 * t1)
     * c = (vc * t1) + (0.5 * vc * vc) / dap - d
     * </pre>
     * where dap is the max stop acceleration.
     */
    public static double getMaxVelToStop(KB kb, OccInfo oi, double d, double vc, double t1) {        
        //can't stop in no space
        if (d == 0.0) {
            return 0.0;
        }
        
        double dap = oi.oa.getMaxStopAccel(kb);

        final double a;
        final double b;
        final double c;
        {
            final double ht0sq = 0.5 * t1 * t1;
            final double ias = (1 / dap);
            final double vct0 = vc * t1;

            a = ht0sq * ias;
            b = (vct0 * ias) + ht0sq;
            c = vct0 + (0.5 * vc * vc * ias) - d;
        }

        // A null result covers both a near-zero a (t1 near zero) and a discriminant clearly below
        // zero.
        double[] abv = solveQuadratic(a, b, c, 0.000000001);

        //if no valid root, then we can't stop in given distance and time
        if (abv == null) {
            return 0.0;
        }
        
        //take max of two possible acceleration rates
        double accel = Math.max(abv[0], abv[1]);
        
        // A root of exactly zero means holding vc still stops in time.
        if (accel == 0.0) {
            return vc;
        }
        else if (accel >= oi.oa.getMaxStartAccel(kb)) {
            return oi.cache.maxVel;
        }
        else {      
            //else it's a valid accel under max accel
            final double vf = vc + (accel * t1);
            if (vf <= 0.0) {
                return 0.0;
            }
            else if (vf >= oi.cache.maxVel) {
                return oi.cache.maxVel;
            }
            
            return vf;            
        }
    }

    /** 
     * solves ax^2 + bx + c = 0, returning both roots or null if there are none
     */
    public static double[] solveQuadratic(double a, double b, double c, double eps) {
        double[] result = new double[2];
        return solveQuadratic(a, b, c, eps, result) ? result : null;
    }

    public static boolean solveQuadratic(double a, double b, double c, double eps, double[] result) {
        //if coef zero, fail
        if (theUtil.eq0(a, eps)) {
            return false;
        }

        double root = b * b - 4 * a * c;

        //a discriminant clearly below zero has no real roots
        if (theUtil.lt0(root, eps)) {
            return false;
        }

        if (root < 0.0) {
            root = 0.0;
        }

        double i2a = 0.5 / a;

        //get roots of quadratic, ax2 + bx + c = 0
        root = Math.sqrt(root);
        // result[0] uses +sqrt; for positive a it is the larger root.
        result[0] = (-b + root) * i2a;   //divide by 2a
        result[1] = (-b - root) * i2a;   //divide by 2a            

        return true;
    }

    public static double getMaxVelToStop(KB kb, OccInfo oi, double dist, double currSpeed) {
        if (dist == 0.0) {
            return 0.0;
        }

        //find max vel to stop in dist
        double maxSpeedToStop = OccAgent.calcMaxVelToStop(currSpeed, oi.oa.getMaxStopAccel(kb), dist);

        //if max speed to stop in dist is less than curr speed, can't stop in time
        if (maxSpeedToStop < currSpeed) {
            return 0.0;
        }

        return Math.min(maxSpeedToStop, oi.cache.maxVel);
    }

    public static double getMaxVel(KB kb, OccInfo oi, double vc, double vf, double dist) {
        if (dist == 0.0) {
            return 0.0;
        }

        double a1 = oi.oa.getMaxStartAccel(kb);
        double a2 = oi.oa.getMaxStopAccel(kb);

        //if same accel and arriving at zero, use the stopping calculation
        if ((vf == 0.0) && (a1 == a2)) {
            return getMaxVelToStop(kb, oi, dist);
        }

        double maxSpeed = OccAgent.calcMaxVel(vc, vf, a1, a2, dist);

        //if max speed in dist is less than curr speed or final speed, use final speed
        if ((maxSpeed < vc) || (maxSpeed < vf)) {
            return vf;
        }

        maxSpeed = Math.min(maxSpeed, oi.cache.maxVel);

        return maxSpeed;
    }

    public static boolean isSeekingGoalSpace(KB kb, OccAgent occ1, OccAgent occ2) {
        ISeekGoalInstance occ1CurrGoal = AiUtil.getCurrentSeek(occ1);
        ISeekGoalInstance occ2CurrGoal = AiUtil.getCurrentSeek(occ2);

        if (
            //occ2 is within occ1's current goal
            occ1CurrGoal.contains(kb, occ1, occ2.getLoc()) 
            ||
            //occ1's current goal and occ2's current goal overlap
            GoalUtil.overlap(kb, occ1, occ1CurrGoal, occ2, occ2CurrGoal)
           )
        {
            return true;
        }

        //occ1 and occ2 not considered to be competing for same goal space
        return false;
    }

    public static boolean isInGoalSpace(KB kb, OccAgent occ1, OccAgent occ2) {
        ISeekGoalInstance occ1CurrGoal = AiUtil.getCurrentSeek(occ1);

        return occ1CurrGoal.contains(kb, occ1, occ2.getLoc());
    }

    public static boolean isLeavingGoalSpace(KB kb, OccAgent occ1, OccAgent occ2) {
        ISeekGoalInstance occ1CurrGoal = AiUtil.getCurrentSeek(occ1);
        ISeekGoalInstance occ2PrevGoal = AiUtil.getPreviousSeek(occ2);

        // occ2 must have a previous seek goal; callers only ask this of occupants that had one.
        assert occ2PrevGoal != null;

        if (GoalUtil.overlap(kb, occ1, occ1CurrGoal, occ2, occ2PrevGoal)) {
            return true;
        }

        return false;
    }
    
    public static boolean getYieldToIdler(KB kb, OccAgent occ1, OccAgent occ2) {
        return InvSteerUtil.isSeekingGoalSpace(kb, occ1, occ2) && !InvSteerUtil.isGoalUrgent(kb, occ1);
    }

    /** returns -1 if oi1's agent leads a group containing occ2, otherwise the priority comparison of both occupants
     */
    public static int compare(KB kb, OccInfo oi1, OccAgent occ2) {
        if (oi1.oa.getOcc().isGroupLeader && oi1.oa.getOcc().occupantGroup != null) {
            Set<OccAgent> groupMembers = oi1.oa.getOcc().occupantGroup.getMembers();

            // A leader never yields to its own group members, whatever their priority.
            if (groupMembers != null && groupMembers.contains(occ2)) {
                return -1;
            }
        }
        
        return OccPriority.compare(oi1.oa, oi1.priority, oi1.raisedPriorityFilter, 
                occ2, occ2.getPriority(kb), InvSteerUtil.getRaisedPriorityFilter(occ2));
    }

    public static Predicate<OccAgent> getRaisedPriorityFilter(OccAgent agent) {
        return getSteerMeta(agent).raisedPriorityFilter;
    }

    public static class DensityResult {
        public double density;
        public OccAgent occ;

        public DensityResult() {
            this(0.0, null);
        }

        public DensityResult(double density, OccAgent occ) {
            this.density = density;
            this.occ = occ;
        }
    }

    public static Collection<OccAgent> getOccsAffectingDensity(KB kb, OccAgent agent, SeekInfo si, Senses senses,
            Collection<OccAgent> others) {
        
        if (DENSITY_WITH_FLOW_ONLY) {
            return theUtil.filter(others, other -> InvSteerUtil.isOccAffectingDensity(kb, agent, si, senses, other));
        }

        return others;
    }

    public static boolean isOccAffectingDensity(KB kb, OccAgent agent, SeekInfo si, Senses senses, OccAgent other) {
        if (DENSITY_WITH_FLOW_ONLY) {
            Senses.Flow flow = senses.getFlow(kb, agent, si, other, other.getVel());
            return flow == Senses.Flow.MERGE;
        }
        
        return true;
    }
    
    public static DensityResult getDensityFromSpacing(KB kb, OccInfo oi, Point3d loc, Vector2d dirN,
            List<Pair<OccAgent, Point3d>> nearOccs) {
        DensityResult result = new DensityResult();

        Point2d fruinLoc = new Point2d();
        Vector3d occDir = new Vector3d();

        int count = nearOccs.size();
        for (int m = 0; m < count; m++) {
            Pair<OccAgent, Point3d> nearPair = nearOccs.get(m);
            int comp = InvSteerUtil.compare(kb, oi, nearPair.v1);
            // Occupants that outrank oi's agent, or are members of its led group, add no density.
            if (comp < 0) {
                continue;
            }

            Point3d nearPos = nearPair.v2;

            //if occ is behind by more than a small epsilon, then ignore occ's density influence completely            
            occDir.sub(nearPos, loc);
            // Direction is taken in xy only; height differences are ignored.
            occDir.z = 0.0;
            Util3D.safeNormalize(occDir, 1e-6);

            double dot = occDir.x * dirN.x + occDir.y * dirN.y;
            // The negated test also skips a NaN dot, so a nearby position that yields NaN adds no
            // density.
            if (!(dot >= -1e-6)) {
                continue;
            }

            KnownFuncs.toFruinSpace(loc, dirN, nearPos, fruinLoc);

            double density = KnownFuncs.getDensity(fruinLoc.x, fruinLoc.y);

            if (density > result.density) {
                result.density = density;
                result.occ = nearPair.v1;
            }
        }

        return result;
    }

    public static Vector3d getCollisionVel(OccAgent agent) {
        //a waiting occupant is treated as not moving
        return agent.getOcc().waiting
                ? GeomConstants.VEC3D_ZERO
                : agent.getVel();

    }

    public static double getBoundaryLayer(KB kb, OccInfo oi) {
        return oi.oa.getOcc().boundaryLayer;
    }

    public static double getDensityFromWalls(KB kb, OccInfo oi, Point3d loc, Vector2d dirN, List<WingedEdge> nearWalls) {
        double maxDensity = 0.0;
        // Walls count only within boundary layer plus geometry radius of loc, compared squared to
        // avoid a sqrt per wall.
        double boundaryDist = getBoundaryLayer(kb, oi) + oi.oa.getGeometryRadius();
        double boundaryDistSq = boundaryDist * boundaryDist;

        Point2d fruinLoc = new Point2d();
        Vector3d occDir = new Vector3d();

        int count = nearWalls.size();
        for (int m = 0; m < count; m++) {
            WingedEdge wall = nearWalls.get(m);
            Point3d w1 = wall.v1().p;
            Point3d w2 = wall.v2().p;

            //if nearest xy is greater than the boundaryLayer+geomRadius then reject it
            double distsq = Inter2D.distSqToNearestPtOnLineSeg(w1.x, w1.y, w2.x, w2.y, loc.x, loc.y);
            if (distsq > boundaryDistSq) {
                continue;
            }

            double neart = Inter2D.nearestTOnLineSeg(loc.x, loc.y, w1.x, w1.y, w2.x, w2.y);
            Point3d nearPos = Util3D.linesegPoint(w1, w2, neart);

            //if wall is behind by more than a small epsilon, then ignore wall's density influence completely
            occDir.sub(nearPos, loc);

            double dot = occDir.x * dirN.x + occDir.y * dirN.y;
            if (dot < -1e-6) {
                continue;
            }

            // The offset is recomputed and doubled by length: nearPos is moved to twice its
            // distance from loc, so a wall reads as less dense than an occupant at the same spot.
            // normalize on a zero offset, with loc on the wall, yields NaN.
            occDir.sub(nearPos, loc);
            occDir.normalize();
            occDir.scale(loc.distance(nearPos));

            //now push the point further away from loc along occDir
            nearPos.add(occDir);

            //convert nearPos xy into density xy
            KnownFuncs.toFruinSpace(loc, dirN, nearPos, fruinLoc);

            double density = KnownFuncs.getDensity(fruinLoc.x, fruinLoc.y);

            if (density > maxDensity) {
                maxDensity = density;                
            }
        }

        return maxDensity;
    }

    public static double[] getCost(KB kb, OccInfo oi, double hitDist) {
        //full cost and no speed allowed when the hit is at zero distance
        if (theUtil.eq0(hitDist, 1e-6)) {
            return new double[]{1.0, 0.0};
        }

        double vel = oi.cache.currVel;
        
        //speed that can still be stopped from within hitDist after the reaction time
        double speed = getMaxVelToStop(kb, oi, hitDist, vel, oi.oa.getOcc().reacTime);
        double cost = 1.0 - (speed / oi.cache.maxVel);
        return new double[]{ cost, speed };                   
    }
    
    /** @return whether the current seek goal of occ1 is urgent */
    public static boolean isGoalUrgent(KB kb, OccAgent occ1) {
        ISeekGoalInstance seekGoal = AiUtil.getCurrentSeek(occ1);
        return seekGoal.isUrgent(kb, occ1);
    }

    public static boolean canSeparate(KB kb, OccInfo occ1, SeekInfo seek1, OccAgent occ2, int priorComp, boolean sepOnlyInFront) {
        // A lower priority occupant never separates from a higher one.
        if (priorComp < 0) {
            return false;
        }

        //on a tie with sepOnlyInFront set, only separate from occupants not behind occ1's seek dir
        if (priorComp == 0 && sepOnlyInFront) {
            //don't separate with this occupant    
            if (seek1.seekDir != null && Util.dot2d(Util3D.vector(occ1.oa.getPos(), occ2.getPos()), seek1.seekDir) < 0.0) {
                return false;
            }
        } //if this occ wins but is assisting that occ, then we're not allowed to separate
        else if (priorComp > 0 && occ2.hasVehicle()) {            
            if (occ1.oa.isAssisting(kb, occ2)) {
                return false;
            }
        }
        
        return true;
    }

}
