/*
 * Chooses steering behaviours for an agent and estimates where it is heading. newSeekSteer picks
 * by the "powerlaw" system property, whether the occupant belongs to a group, and the
 * reactive_steering parameter. newIdleSteer picks between a wander seek and an arrival. The
 * prediction helpers turn the agent's velocity, or the points of a PathFollow, into a unit
 * direction or a point ahead.
 */
package inferno.sim.steering;

import inferno.data2.Occupant;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.powerlaw.PowerLawNavigateMesh;
import inferno.sim.steering.simple.Arrive;
import inferno.sim.steering.simple.MoveToGoal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;

public class SteerUtil {

    public static ISteeringBehavior newSeekSteer(KB kb, OccAgent agent, IPathPlanner pathPlanner) {
        // If the property is set at all, whatever its value, it overrides both the grouping and
        // the reactive_steering choices.
        if (System.getProperty("powerlaw") != null) {
            return new PowerLawNavigateMesh(new Seek(kb, agent, pathPlanner, Double.NaN));
        }
        boolean reactiveSteering = kb.getParams().reactive_steering;
        boolean agentIsGrouped = agent.getOcc().occupantGroup != null;

        // Grouped agents get a regroup planner that wraps the given planner. Reactive steering
        // decides whether it runs under NavigateMesh or as a direct move to the goal.
        if (agentIsGrouped && reactiveSteering) {
            return new NavigateMesh(new RegroupPlanner.RegroupPlannerSeek(kb, agent, RegroupPlanner.createRegroupPlanner(agent, kb, pathPlanner)));
        } else if (agentIsGrouped && !reactiveSteering) {
            return new RegroupPlanner.RegroupPlannerMoveToGoal(kb, agent, RegroupPlanner.createRegroupPlanner(agent, kb, pathPlanner));
        } else if (!agentIsGrouped && reactiveSteering) {
            return new NavigateMesh(new Seek(kb, agent, pathPlanner, Double.NaN));
        } else if (!agentIsGrouped && !reactiveSteering) {
            return new MoveToGoal(kb, agent, pathPlanner);
        } else {
            assert(false);
            throw new RuntimeException("This should not happen.");
        }
    }

    /**
     * Only the supplier for the chosen branch is called, so the other object is never built.
     */
    public static ISteeringBehavior newIdleSteer(KB kb, OccAgent agent, Supplier<ISeekCalc> getWanderSeek, Supplier<ITpSource> getArrivalPoint) {
        if (kb.getParams().reactive_steering) {
            return new NavigateMesh(getWanderSeek.get());
        } else {
            return new Arrive(getArrivalPoint.get());
        }
    }
    
    public static double getPredDistance(Occupant occ, double lookaheadTime) {
        // Speed times time. For example, a speed of 1.5 over 2 time units predicts a distance of
        // 3.
        return occ.vel.length() * lookaheadTime;
    }
    
    /**
     * Returns the agent's position moved lookahead units along its unit velocity direction.
     */
    public static Point3d getPredPoint(OccAgent oa, double lookahead) {
        Vector3d dir = new Vector3d(oa.getVel());
        // A zero velocity is not normalized into a direction here.
        Util.safeNormalize(dir, 1e-09);
        dir.scale(lookahead);
        return Inter.add(oa.getPos(), dir);
    }
    
    public static Vector3d getPredVec(OccAgent oa) {
        // The velocity is copied before normalizing, so the agent's own vector is left unchanged.
        Vector3d dir = new Vector3d(oa.getVel());
        Util.safeNormalize(dir, 1e-09);
        return dir;
    }
    
    private static final Vector3d ZDIR = new Vector3d(0,0,1);
    
    public static Vector3d getPredictDir(KB kb, OccAgent agent, PathFollow gp) {
        // A minimum distance of 0 takes the branch that uses the current and next seeks.
        return getPredictDir(kb, agent, gp, 0);
    }
    
    /**
     * @param minDistance , if non-zero will attempt to predict a point at least this far of distance away
     */
    public static Vector3d getPredictDir(KB kb, OccAgent agent, PathFollow gp, double minDistance) {
        IPathSeek seek1 = gp.getSeek();
        // The seek's own predicted direction is used when it gives one, and the fallbacks below
        // run only when it returns null.
        Vector3d dir = seek1.getPredictDir();
        if (dir == null) {            
            if (minDistance != 0) {
                List<Point3d> seeks = new ArrayList<>();
                gp.getSeekPoints(kb, agent.getPos(), minDistance, false, false, seeks);
                // Assumes getSeekPoints added at least one point.
                Point3d first = seeks.get(0);
                Point3d last = seeks.get(seeks.size()-1);
                // If the points out to minDistance collapse to one spot, the next seek point is
                // used as the far end. If that still matches, the direction is taken from the
                // agent's position.
                if (first.equals(last)) {
                    last = gp.getNextSeekPt().p;                    
                }
                if (first.equals(last)) {
                    first = agent.getPos();
                }                
                dir = Util3D.vector(first, last);
                Util.safeNormalize(dir, 1e-09); //Set the dir
            } else {
                IPathSeek seek2 = gp.getNextSeek();
                // When the current and next seek are the same object, the direction runs from the
                // agent's own position to that seek point.
                Point3d currPt = seek1 != seek2 ? seek1.getSeekPt().p : agent.getPos();
                Point3d nextPt = seek2.getSeekPt().p;
                dir = Util3D.vector(currPt, nextPt);
                Util.safeNormalize(dir, 1e-09); //Set the dir
            }
        }
        return dir;
    }
}
