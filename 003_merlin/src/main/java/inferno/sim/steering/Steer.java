/*
 * Holds one steering decision: a velocity, either a goal orientation or a turn velocity, a
 * priority and squeeze factor, a collision filter, the agents to avoid, an operation to run
 * afterwards, and an untyped meta object. The public constructors fix which orientation mode is
 * used, and both set the post operation to NOOP. The apply methods return a copy with one field
 * replaced, and the copy shares the same vector and array objects.
 */
package inferno.sim.steering;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

public class Steer implements java.io.Serializable {
    static final long serialVersionUID = 1L;
    
    /**
     * Default post operation, which does nothing.
     */
    public static final BiConsumer<KB,OccAgent> NOOP = new NoOp();
    
    public final Vector3d vel;
    /**
     * Null when the turn-velocity constructor is used.
     */
    public final Vector3d goalOrient;
    /**
     * NaN when the goal-orientation constructor is used.
     */
    public final double   turnVel;
    public final double   priority, squeezeFactor;
    public final OccAgent[] avoidOccs;
    public final Predicate<OccAgent> collisionFilter;
    public final BiConsumer<KB,OccAgent> postOp;
    public final Object meta;
    public final boolean tightGeometry;
    
    public Steer(Object meta, Vector3d vel, Vector3d goalOrient, double priority, double squeezeFactor, Predicate<OccAgent> collisionFilter, boolean tightGeometry, OccAgent... avoidOccs) {
        this(meta, vel, goalOrient, Double.NaN, priority, squeezeFactor, collisionFilter, tightGeometry, NOOP, avoidOccs);
    }
    
    public Steer(Object meta, Vector3d vel, double turnVel, double priority, double squeezeFactor, Predicate<OccAgent> collisionFilter, boolean tightGeometry, OccAgent... avoidOccs) {
        this(meta, vel, null, turnVel, priority, squeezeFactor, collisionFilter, tightGeometry, NOOP, avoidOccs);
    }
    
    /**
     * Full constructor, shared by the public constructors and the copy methods.
     */
    private Steer(Object meta, Vector3d vel, Vector3d goalOrient, double turnVel, double priority, double squeezeFactor, Predicate<OccAgent> collisionFilter, boolean tightGeometry, BiConsumer<KB,OccAgent> postOp, OccAgent... avoidOccs) {
        this.vel = vel;
        this.goalOrient = goalOrient;
        this.turnVel = turnVel;
        this.priority = priority;
        this.squeezeFactor = squeezeFactor;
        this.avoidOccs = avoidOccs;
        this.collisionFilter = collisionFilter;
        this.postOp = postOp;
        this.meta = meta;
        this.tightGeometry = tightGeometry;
    }
    
    /**
     * Returns a new Steer that differs only in its post operation.
     */
    public Steer applyPostOp(BiConsumer<KB,OccAgent> op) {
        return new Steer(meta, vel, goalOrient, turnVel, priority, squeezeFactor, collisionFilter, tightGeometry, op, avoidOccs);
    }
    
    /**
     * Returns a new Steer that differs only in the agents it avoids.
     */
    public Steer applyAvoidOccs(OccAgent... avoidOccs) {
        return new Steer(meta, vel, goalOrient, turnVel, priority, squeezeFactor, collisionFilter, tightGeometry, postOp, avoidOccs);
    }
        
    /**
     * A named Serializable class, so a Steer that holds NOOP as its post operation can still be
     * serialized.
     */
    private static final class NoOp implements BiConsumer<KB,OccAgent>, java.io.Serializable {
        static final long serialVersionUID = 1L;
        @Override public void accept(KB t, OccAgent u) {}
    }
}
