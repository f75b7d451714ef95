/*
 * Steers an agent with a force-based power-law model. A goal term pulls the current velocity
 * toward the seek curve's desired velocity. Each nearby agent adds a repulsion driven by its
 * predicted time to collision, and the nearest sensed wall adds a push from its end points or from
 * its offset sides. The summed force is scaled by how many agents are nearby and integrated over a
 * fixed step into the steered velocity. Path, seek curve, door crossing, time limit and field of
 * view are delegated to the wrapped seek calculation, and the previous Steer result decides
 * whether neighbours are searched.
 */
package inferno.sim.steering.powerlaw;

import inferno.data2.IAgentBodyShape;
import inferno.data2.OccLocator;
import inferno.data2.OccPriority;
import inferno.geom.Inter;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.inverse.ICostCalc;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.InvSteerUtil;
import inferno.sim.steering.inverse.OccInfo;
import inferno.sim.steering.inverse.SeekWallSeparation;
import inferno.sim.steering.inverse.Senses;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.Filters;
import melvotra.util.Pair;

/**
 * A power law approximation for motion through a scene.
 */
public class PowerLawNavigateMesh implements ISteeringBehavior, Serializable {

    /**
     * Current behavior.
     */
    private ISeekCalc d_seek;
    private ICostCalc[] d_additionalCalcs;

    /**
     * Last steering result and time of the next recalculation.
     */
    private Steer d_lastSteer;
    private double d_nextSteerTime;


    /**
     * The extra cost calculations are stored as the given array. d_lastSteer starts as null, so
     * the first steer call skips the neighbour search.
     */
    public PowerLawNavigateMesh(ISeekCalc seekCalc, ICostCalc... additionalCalcs) {
        // setup state
        d_seek = seekCalc;
        d_additionalCalcs = additionalCalcs;
        d_lastSteer = null;
        d_nextSteerTime = 0;
    }

    @Override
    public void doorCrossed(double t, OccAgent agent, DoorQueue door) {
        d_seek.doorCrossed(t, agent, door);
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
        return d_seek.generateSeekCurve(kb, agent);
    }

    @Override
    public PathFollow getPathFollow(OccAgent agent) {
        return d_seek.getPathFollow(agent);
    }

    /**
     * The force is recomputed from scratch on every call. Only d_lastSteer carries over, and its
     * being non-null is what turns on the neighbour search.
     */
    @Override
    public Steer steer(KB world, OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter) {

        // power law coefficients and collision radius
        float k = 11.f;
        // Anticipation time: agent collisions are damped by e^(-t/t0), and wall segment hits at t
        // of t0 or later are ignored.
        int t0 = 3;
        float radius = 0.23f;

        // General Step 1: Use the agent locator to see what nearby agents we care about
        List<OccAgent> avoid = new ArrayList<>();
        // Neighbours are looked up in a cylinder of 3 around the agent, excluding the agent
        // itself. On the first call the list stays empty, so numPeople is 0 and no density scaling
        // applies.
        if (this.d_lastSteer != null) {
            avoid = world.findOccs(OccLocator.testCyl(agent, 3),
                    OccLocator.exclude(agent, Filters.acceptAll()), false);
        }
        int numPeople = avoid.size();

        // General Step 2: Go-to-goal velocity
        Vector3d prefVel = MoveToGoal.getDesiredVel(seek.curve, agent.getOcc(), world);

        // Start the force with the scaled difference between preferred and actual velocity.
        Vector3d pos = new Vector3d(agent.getPos());
        // Goal term: the velocity error times a fixed gain. For example, a preferred velocity of
        // (1,0,0) and an actual one of (0.5,0,0) give a force of about (0.926,0,0).
        Vector3d force = Inter.scale(Inter.sub(prefVel, agent.getVel()), 1.8518518518518516);

        // General Step 3: Calculate influence from other nearby agents.
        for (OccAgent other : avoid) {
            Vector3d otherPos = new Vector3d(other.getPos());

            // Get collision cylinder
            double distanceSq = Inter.sub(otherPos, pos).lengthSquared();
            // The contact distance is two radii, 0.46. When the agents already overlap it becomes
            // the remaining gap instead, for example 0.46 - 0.3 = 0.16 at a distance of 0.3.
            double radiusSq = Math.pow(radius + radius, 2.0);
            if (distanceSq < radiusSq) {
                // Already overlapping: shrink the effective radius
                radiusSq = Math.pow(radius + radius - Math.sqrt(distanceSq), 2.0);
            }

            // w points from this agent to the other, and v is the velocity relative to the other.
            // Solving |w - v·t| = r gives a·t² - 2b·t + c = 0 with a halved b, hence the
            // discriminant b² - a·c.
            Vector3d w = Inter.sub(otherPos, pos);
            Vector3d v = Inter.sub(agent.getVel(), other.getVel()); // relative velocity

            // Quadratic coefficients for the time to collision
            double a = v.dot(v);
            double b = w.dot(v);
            double c = w.dot(w) - radiusSq;
            double d = b * b - a * c;

            // Skip when there is no collision or the relative velocity is close to zero
            if (d > 0.0 && (a < -0.00001 || a > 0.00001)) {
                d = Math.sqrt(d);
                // The smaller root is the first moment of contact.
                double t = (b - d) / a;

                // Only react to collisions in the future
                if (t > 0) {
                    // first is the derivative of k·e^(-t/t0)/t² with respect to t, divided by a;
                    // it grows sharply as t approaches 0.
                    double first = -k * Math.exp(-t / t0) / (a * Math.pow(t, 2));
                    first *= (2 / t + 1.0 / t0);

                    // Gradient of the time to collision
                    Vector3d innerSub = Inter.sub(Inter.scale(v, b), Inter.scale(w, a));
                    // Dividing by the rooted discriminant d and subtracting from v completes the
                    // velocity-dependent factor. Multiplied by first, it adds a push that weakens
                    // as the time to contact grows.
                    innerSub = Inter.scale(innerSub, 1.0 / d);
                    Vector3d totalSub = Inter.sub(v, innerSub);
                    force.add(Inter.scale(totalSub, first));
                }
            }
        }

        // Wall avoidance.
        BiFunction<OccAgent, Boolean, Pair<IAgentBodyShape, IAgentBodyShape>> getGeomBodyShape = (occ, tightGeometry) -> {
            // A vehicle with a free pass gets a separate safe collision shape; every other agent
            // uses one shape for both entries. The safe shape goes in v1 and the default shape in
            // v2.
            boolean isSafeShape = occ.hasVehicle() && occ.getVehicle().getFreePass();

            IAgentBodyShape geomShape = occ.getGeomCollisionShape(world, false, tightGeometry);
            IAgentBodyShape safeGeomShape = isSafeShape
                    ? occ.getGeomCollisionShape(world, true, tightGeometry)
                    : geomShape;

            return new Pair<>(safeGeomShape, geomShape);
        };

        Pair<IAgentBodyShape, IAgentBodyShape> geomShapes = getGeomBodyShape.apply(agent, false);

        // This occupant info feeds the seek's field of view, the wall sensing radius and the two
        // geometry shapes used by the wall test.
        OccInfo oi = new OccInfo(
                agent,
                agent.getShape(),
                1.0,
                geomShapes.v1,
                geomShapes.v2,
                OccPriority.lower(agent.getOcc().priority),
                Filters.acceptAll(),
                InvSteerUtil.getSteerMeta(agent).raisedPriorityFilter,
                new OccInfo.CachedData(world, agent),
                false);

        double fov = d_seek.getSensingFOV(world, oi);
        List<Senses.AgentFilter> filters = new ArrayList<>();
        double wallSenseRadius = SeekWallSeparation.getWallSensingRadius(world, oi, fov);
        // The neighbour filter list is empty and the Senses memory is new on every call, so
        // nothing sensed carries over between steps.
        Senses senses = new Senses(world, new Senses.Memory(), agent, seek.curve, seek.wallSlider, wallSenseRadius,
                filters);

        // Asks for the nearest wall hit from the agent's location and facing direction within a
        // range of 24, using the seek's transient path filter. A null result means no wall was
        // found.
        Senses.WallHit wallHit = senses.senseNearestWallHit(
                world,
                agent.getLoc(),
                agent.getDirFacing(),
                24,  // sensing range
                seek.transientPathFilter,
                oi.shapeGeom,
                oi.shapeGeomDefault
        );

        // Only care about walls when there is something there
        if (wallHit != null) {

            // Calculate distance from wall
            Vector3d near = new Vector3d(wallHit.loc.p);
            // n_w runs from the agent to the hit point. d_w is its squared length, which the range
            // checks below compare.
            Vector3d ugh = new Vector3d(agent.getLoc().p);
            Vector3d n_w = Inter.sub(near, ugh);

            // Distance in meters squared up till 24m
            double d_w = n_w.lengthSquared(); // near wall;

            // Ignore walls we are moving away from
            if (agent.getVel().dot(n_w) < 0.0) {
                // do nothing
            } else if (d_w == radius * radius || d_w > 24 * 24) {
                // out of range, nothing to do
            } else {
                double rad = 0.23; // collision cylinder radius
                // 0.0529 is 0.23 squared, so inside the collision radius the side offset shrinks
                // to the actual distance; for example, a d_w of 0.01 gives a rad of 0.1.
                if (d_w < 0.0529) {
                    rad = Math.sqrt(d_w);
                }

                // Check the two wall end points as discs and the wall offset to both sides as segments

                boolean discCollision = false;
                boolean segmentCollision = false;
                double t_min = Double.POSITIVE_INFINITY;
                Vector3d o = null;
                boolean p1 = true; //first point of wall is nearest
                // Each wall end point within distance 1 of the agent marks a disc collision. When
                // both are that close, the second end point wins and p1 becomes false.
                double distance = distance(pos, wallHit.wall.base.n1.p);

                if (distance <= 1) {
                    discCollision = true;
                    t_min = distance;
                }

                distance = distance(pos, wallHit.wall.base.n2.p);
                if (distance <= 1) {
                    discCollision = true;
                    t_min = distance;
                    p1 = false;
                }

                // (-y, x, z) turns the wall direction a quarter turn in the x/y plane, giving the
                // side normal that is then normalised and scaled to rad.
                Vector3d eh = new Vector3d(wallHit.wall.base.n2.p);
                eh.sub(wallHit.wall.base.n1.p);
                // Wall normal scaled to the radius
                Vector3d normal = new Vector3d(-eh.y, eh.x, eh.z);
                normal.normalize();
                normal.scale(rad);

                // Wall offset along the normal
                Vector3d o1_temp = new Vector3d(wallHit.wall.base.n1.p);
                o1_temp.add(normal);
                Vector3d o2_temp = new Vector3d(wallHit.wall.base.n2.p);
                o2_temp.add(normal);
                Vector3d o_temp = Inter.sub(o2_temp, o1_temp);

                // Solves position + t·velocity = o1 + s·o_temp in the x/y plane with 2D
                // determinants. A zero determinant means the velocity is parallel to the offset
                // wall or is zero.
                double D_temp = determinant(agent.getVel(), o_temp);
                if (D_temp != 0.0) { // solution possible
                    double inverseDet = 1.0 / D_temp;
                    Vector3d g = new Vector3d(agent.getPos());
                    g.sub(o1_temp);
                    double t = determinant(o_temp, g) * inverseDet;
                    double s = determinant(agent.getVel(), g) * inverseDet;

                    // Collision is when s in [0, 1] and t>0
                    if (t > 0 && s >= 0 && s <= 1) {
                        // A segment hit replaces an earlier disc or segment result only if it
                        // comes sooner and before t0.
                        if (t < t_min && t < t0) {
                            t_min = t;
                            o = o_temp;
                            discCollision = false;
                            segmentCollision = true;
                        }
                    }
                }

                // Wall offset to the other side
                o1_temp = new Vector3d(wallHit.wall.base.n1.p);
                o1_temp.sub(normal);
                o2_temp = new Vector3d(wallHit.wall.base.n2.p);
                o2_temp.sub(normal);
                o_temp = Inter.sub(o2_temp, o1_temp);

                D_temp = determinant(agent.getVel(), o_temp);
                if (D_temp != 0.0) { // solution possible
                    double inverseDet = 1.0 / D_temp;
                    Vector3d g = new Vector3d(agent.getPos());
                    g.sub(o1_temp);
                    double t = determinant(o_temp, g) * inverseDet;
                    double s = determinant(agent.getVel(), g) * inverseDet;

                    // Collision is when s in [0, 1] and t>0
                    if (t > 0 && s >= 0 && s <= 1) {
                        if (t < t_min && t < t0) {
                            t_min = t;
                            o = o_temp;
                            discCollision = false;
                            segmentCollision = true;
                        }
                    }
                }

                Vector3d walls = new Vector3d();


                // Disc case: push straight away from the chosen end point. The offset vector is
                // scaled by 2/d³ inside distance 1 (16 at d = 0.5) and by 1.5 at exactly 1.
                if (discCollision) {
                    if (p1) {
                        Vector3d temp = new Vector3d(agent.getPos());
                        temp.sub(wallHit.wall.base.n1.p);
                        distance = distance(pos, wallHit.wall.base.n1.p);
                        if (distance < 1) {
                            temp.scale(2.0 / (distance * distance * distance));
                        } else {
                            temp.scale(1.5);
                        }
                        walls.add(temp);
                    } else {
                        Vector3d temp = new Vector3d(agent.getPos());
                        temp.sub(wallHit.wall.base.n2.p);
                        distance = distance(pos, wallHit.wall.base.n2.p);
                        if (distance < 1) {
                            temp.scale(2.0 / (distance * distance * distance));
                        } else {
                            temp.scale(1.5);
                        }
                        walls.add(temp);
                    }
                } else if (segmentCollision) {
                    // Segment case: the same power-law derivative as for agents, evaluated at the
                    // earliest offset-wall hit and divided by t_min² and by the velocity/offset
                    // determinant.
                    double first = k * Math.exp(-(t_min / t0)) * (2.0 / t_min + 1.0 / t0);
                    first /= (Math.pow(t_min, 2) * determinant(agent.getVel(), o));

                    // Push along the wall normal
                    Vector3d temp = new Vector3d(wallHit.wall.base.n2.p);
                    temp.sub(wallHit.wall.base.n1.p);
                    // The push follows the unnormalised wall normal (-y, x, z), so its size also
                    // grows with wall length, and its sign comes from the determinant.
                    Vector3d uh = new Vector3d(-temp.y, temp.x, temp.z);
                    uh.scale(first);
                    walls.add(uh);
                }
                // When neither kind of collision applies, walls stays zero and the force is
                // unchanged.
                force.add(walls);
            }
        }

        // Scale the force by crowd density
        if (numPeople > 4) {
            // The density factors compound. Ten neighbours give 0.9·0.8 = 0.72, and 25 give
            // 0.72·0.66·0.46 ≈ 0.219. Past 50 neighbours, the factors above 1 start raising the
            // force again.
            force.scale(0.9);
        }
        if (numPeople > 7) {
            force.scale(0.8);
        }
        if (numPeople > 15) {
            force.scale(0.66);
        }
        if (numPeople > 19) {
            force.scale(0.46);
        }
        if (numPeople > 30) {
            force.scale(0.26);
        }
        if (numPeople > 50) {
            force.scale(1.1);
        }
        if (numPeople > 80) {
            force.scale(1.2);
        }
        if (numPeople > 100) {
            force.scale(1.3);
        }

        // General step 4: Integrate forces (to obtain new velocity)
        prefVel = Inter.add(agent.getVel(), Inter.scale(force, 0.01));

        // General step 5: calculate next output
        OccAgent oa = null;
        // The new velocity is the current one plus the force times a fixed step of 0.01. Steer
        // carries it as the preferred velocity, along with the current velocity, the occupant
        // priority and an array holding a single null agent.
        d_lastSteer = new Steer(null, prefVel, agent.getVel(), agent.getOcc().priority, 1, Filters.rejectAll(), true,
                new OccAgent[]{oa});
        // The next steering time comes from calcNextUpdate, based on the agent's reaction time.
        d_nextSteerTime = agent.calcNextUpdate(world, agent.getOcc().reacTime);

        return d_lastSteer;

    }

    /**
     * Delegated to the seek calculation, like the path, curve and door-crossing methods.
     */
    @Override
    public double getTimeLimit(KB kb, OccAgent agent) {
        return d_seek.getTimeLimit(kb, agent);
    }

    //  Utility functions
    public double distance(Vector3d a, Point3d p) {
        // Euclidean distance over all three axes, unlike determinant, which uses only x and y.
        return Math.sqrt(Math.pow(a.x - p.x, 2) + Math.pow(a.y - p.y, 2) + Math.pow(a.z - p.z, 2));
    }

    /**
     * The z component of the cross product a × b; it is positive when b lies counter-clockwise of
     * a in the x/y plane.
     */
    public double determinant(Vector3d a, Vector3d b) {
        // 2D determinant of the x/y components
        return (((a.x * b.y) - (a.y * b.x)));
    }

    /**
     * Scales v in place down to maxVel, keeping its direction; for example, a length of 2 with a
     * maxVel of 1.5 is scaled by 0.75. Shorter vectors are left unchanged.
     */
    public void clamp(Vector3d v, double maxVel) {
        double len = v.length();
        if (len > maxVel) {
            double mult = maxVel / len;
            v.scale(mult);
        }
    }
}
