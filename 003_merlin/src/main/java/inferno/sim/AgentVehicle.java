/*
 * Keeps a polygon-shaped occupant's vehicle body, corner points, stuck timer and occupancy weight
 * in step with the agent. The constructor turns the polygon's area into an equivalent occupant
 * count and adds it to the current node; abandon removes that count. preUpdate advances the stuck
 * timer against the orientation saved on the previous step, then saves the current orientation.
 * postUpdate rebuilds the points and pushes them into the shape.
 */
package inferno.sim;

import inferno.data2.OccAnim;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

public class AgentVehicle implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not serialized; apart from the constructor, setAgent is the only way to set it.
     */
    private transient OccAgent agent;

    private final VehicleBody vehicle;
    private OccAnim vehicleAnim;

    private Point3d[] points;
    private double stuckTime;
    private boolean freePass;
    private Vector3d prevOrient;

    private boolean useOuterPoints = false;

    private int correspondingOccCount;


    public AgentVehicle(KB kb, OccAgent agent) {
        assert agent.getShape() instanceof PolygonShape;
        this.agent = agent;
        this.vehicle = ((PolygonShape) agent.getShape()).vehicleBody;

        this.vehicleAnim = agent.getOcc().anim;

        final Occupant occ = agent.getOcc();
        this.points = getUpdatedPoints(occ.loc, occ.orient);
        prevOrient = agent.getOcc().orient;

        double area = Util3D.simplePolygonArea(Arrays.asList(points));
        // The disc of radius 0.24 m has an area of about 0.181 m². A 2 m by 1 m footprint gives 2
        // / 0.181 ≈ 11.05, which rounds to 11, so the node's count goes up by 10.
        double occArea = Math.PI * Math.pow(0.24, 2); // area of a single occupant's disc
        correspondingOccCount = (int) Math.round(area / occArea);
        occ.tri.node.changeCorrespondingOccCount(kb, agent, correspondingOccCount - 1);
    }

    public void abandon(KB kb, OccAgent agent) {
        // Applies the negation of the constructor's change to the node the occupant is on now.
        agent.getOcc().tri.node.changeCorrespondingOccCount(kb, agent, (-correspondingOccCount) + 1);
    }

    public OccAnim getAnim() {
        return vehicleAnim;
    }

    public void setAnim(OccAnim anim) {
        vehicleAnim = anim;
    }

    protected void setAgent(OccAgent agent) {
        this.agent = agent;
    }

    public OccAgent getAgent() {
        return agent;
    }

    public Occupant getOcc() {
        return agent.getOcc();
    }

    public Point3d[] getPoints() {
        return points;
    }

    public AABox getCurrentBoundingBox() {
        return new AABox(points);
    }

    protected void preUpdate(KB kb, Param p, double dt) {
        updateStuckTime(kb, dt);

        // Set before postUpdate rebuilds the points; it is true only while the assisted evacuation
        // client module is present and fully occupied.
        useOuterPoints = agent.getAssistedEvacClientModule().isPresent() &&
                ((AssistedEvacClientAgent) agent.getAssistedEvacClientModule().get()).isFullyOccupied();

        prevOrient = getOcc().orient;
    }

    protected void postUpdate(KB kb, Param p, double dt) {
        final Occupant occ = getOcc();

        points = getUpdatedPoints(occ.loc, occ.orient);
        PolygonShape shape = ((PolygonShape) occ.bodyShape);

        shape.update(occ.loc, this.points, occ.orient, useOuterPoints);
    }

    private void updateStuckTime(KB kb, double dt) {
        // Grows by dt while the stuck test holds and resets to 0 when it fails; a step with no
        // update packet leaves it unchanged.
        if (agent.getUpdatePacket() != null) {
            stuckTime = isStuckOrientSafe(kb) ? stuckTime + dt : 0;
        }
    }

    protected void init(KB kb, Param p) {
        agent.update(kb, p, 0);
    }

    public PolygonShape transformShape(Point3d position, Vector3d direction) {
        return getShape().transform(position, direction, useOuterPoints);
    }

    public PolygonShape rotateShape(Vector3d newDir) {
        return rotateShape(getShape(), newDir);
    }

    public PolygonShape rotateShape(PolygonShape shape, Vector3d newDir) {
        return shape.transform(agent.getPos(), newDir, useOuterPoints);
    }

    public Point3d[] getUpdatedPoints(Point3d position, Vector3d direction) {
        return getShape().getUpdatedPoints(position, direction, useOuterPoints);
    }

    public PolygonShape getShape() {
        return ((PolygonShape) getOcc().bodyShape);
    }

    public VehicleBody getBody() {
        return vehicle;
    }

    public boolean isValid() {
        if (!(getOcc().bodyShape instanceof PolygonShape)) {
            return false;
        }
        return vehicle == getShape().getVehicleBody();
    }

    public double getStuckTime() {
        return stuckTime;
    }

    public boolean getFreePass() {
        return freePass;
    }

    public void setFreePass(boolean freepass) {
        freePass = freepass;
    }

    public boolean isStuckOrient(KB kb) {
        return !getOcc().waiting && isStuckOrientSafe(kb);
    }

    /**
     * The velocity test passes when the velocity line in the xy plane is nearly perpendicular to
     * the seek direction (over 89.999 degrees) or the agent is slow. The rotation test passes when
     * the orientation turned no more than 0.157 rad (9 degrees) since the last preUpdate. Both
     * tests use absolute cosines, so a reversed direction counts as aligned.
     */
    public boolean isStuckOrientSafe(KB kb) {
        if (agent.isDone()) {
            return false;
        }
        // seeking but not moving toward the seek direction (or slow), and barely rotating
        return agent.isBehaviorSeeking() &&
                (compareAngle2d(agent.getVel(), agent.getSeekDir(), Math.cos(Math.toRadians(89.999))) > 0 || agent.isSlow(kb, getOcc().vel.length(), 0.5)) &&
                compareAngle2d(prevOrient, getOcc().orient, Math.cos(0.15707963267948966)) <= 0; // be generous on rotate
    }

    /**
     * Returns a positive value when the xy-plane angle between the two lines is larger than the
     * angle whose cosine is given. A zero-length vector produces NaN, which Double.compare ranks
     * above all numbers, so the result is then negative.
     */
    private static int compareAngle2d(Vector3d v1, Vector3d v2, double cosAngle) {
        double ilen1 = 1.0 / len2d(v1);
        double ilen2 = 1.0 / len2d(v2);
        double dot2d = dot(v1.x * ilen1, v1.y * ilen1, v2.x * ilen2, v2.y * ilen2);
        return Double.compare(cosAngle, Math.abs(dot2d));
    }

    private static double len2d(Vector3d v) {
        return Math.sqrt(v.x * v.x + v.y * v.y);
    }

    private static double dot(double v1x, double v1y, double v2x, double v2y) {
        return v1x * v2x + v1y * v2y;
    }

    public boolean isStuckForAtLeast(KB kb, double time) {
        // Needs the accumulated stuck time to reach time, compared by theUtil.ge with 1e-9, and
        // the agent to be stuck right now.
        return theUtil.ge(stuckTime, time, 1e-9) && isStuckOrient(kb);
    }

    protected int getCorrespondingOccCount() {
        return correspondingOccCount;
    }

    protected OccAnim calcOccAnim(final TriPoint loc, final Vector3d vel, final Supplier<OccAnim> baseAnim) {
        // Beds always show the flat idle animation. A wheelchair with attached agents always shows
        // idle; without attached agents, it shows idle or moving according to the base animation.
        // The supplier is called only in that wheelchair case and for other body types.
        switch (getBody().animType) {
            case BED:
                return OccAnim.IDLEBEDFLAT;
            case WHEELCHAIR:
                if (agent.getAssistedEvacClientModule().isPresent() && ((AssistedEvacClientAgent) agent.getAssistedEvacClientModule().get()).getAttachedAgentsCount() > 0) {
                       return OccAnim.WHEELCHAIR_IDLE;
                } else {
                    OccAnim sanim = baseAnim.get();
                    return sanim.isIdle() ? OccAnim.WHEELCHAIR_IDLE : OccAnim.MOVE_WHEELCHAIR;
                }
            default:
                return baseAnim.get();
        }
    }

    protected List<Point3d> getStaticAttachedAgentsPositions() {
        return getBody().getStaticAttachedAgentsPositions();
    }
}
