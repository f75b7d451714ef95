/*
 * Wraps a wander seek so it steers only while the agent's current node is one of the given rooms;
 * anywhere else a Seek built on the backup path planner steers instead. The switch happens only in
 * generateSeekCurve, which creates the backup seek when the agent is outside the rooms and drops
 * it when the agent returns. Every other call is forwarded through getSeek to whichever seek is
 * active, so those calls follow the choice made at the last generateSeekCurve.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;

/**
 * Uses the wander seek as long as the agent is in one of the rooms.
 * <p>
 * While the agent is outside the rooms it delegates to a {@link Seek} built
 * with the backup path planner instead.
 */
public class WanderRoomSafe implements ISeekCalc, Serializable {

    static final long serialVersionUID = 1L;


    private final ISeekCalc d_wanderSeek;
    /**
     * Planner handed to each backup Seek; it is used only while the agent is outside the rooms.
     */
    private final IPathPlanner d_backupPathPlanner;
    private final Collection<ANode> d_rooms;
    /**
     * Non-null only while the agent was outside the rooms at the last generateSeekCurve call;
     * while set, it takes precedence over the wander seek.
     */
    private ISeekCalc d_backupSeek;

    /**
     * Creates a new {@link WanderRoomSafe}.
     * @param wanderSeek
     * @param rooms
     * @param backupPlanner
     */
    public WanderRoomSafe(ISeekCalc wanderSeek,Collection<ANode> rooms,IPathPlanner backupPlanner) {
        d_wanderSeek = wanderSeek;
        d_backupPathPlanner = backupPlanner;
        d_rooms = rooms;
    }

    @Override
    public double getTimeLimit(KB kb,OccAgent agent) {
        return getSeek().getTimeLimit(kb,agent);
    }

    private ISeekCalc getSeek() {
        // The backup wins whenever it exists, so the wander seek receives no calls until the agent
        // is back in a room.
        return (d_backupSeek != null) ? d_backupSeek : d_wanderSeek;
    }

    @Override
    public void doorCrossed(double t,OccAgent agent,DoorQueue queue) {
        getSeek().doorCrossed(t,agent,queue);
    }

    @Override
    public PathFollow getPathFollow(OccAgent agent) {
        return getSeek().getPathFollow(agent);
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb,OccAgent agent) throws LostException {
        // see where we are...
        final ANode currRoom = agent.getOcc().curNode;
        final boolean inTargetRoom = d_rooms.contains(currRoom);

        // The backup is created only on the first step outside; later steps outside reuse the same
        // Seek instance rather than building a new one.
        if(!inTargetRoom && d_backupSeek == null){
            // outside the rooms: fall back to a seek using the backup planner
            d_backupSeek = new Seek(kb,agent,d_backupPathPlanner,Double.NaN);
        }else if(inTargetRoom && d_backupSeek != null){
            // Returning to a room discards the backup, so leaving again builds a fresh Seek.
            d_backupSeek = null;
        }

        // Delegates after the switch so that the curve comes from the seek chosen for this step.
        return getSeek().generateSeekCurve(kb,agent);
    }

    @Override
    public void init(KB kb,OccInfo oi,IParametric3D seekCurve) {
        // Only the active seek is initialized; while the backup is active, the wander seek gets no
        // init.
        getSeek().init(kb,oi,seekCurve);
    }

    @Override
    public BehaviorWeights getWeights(KB kb,OccInfo oi,boolean isSocialDistancing) {
        return getSeek().getWeights(kb,oi,isSocialDistancing);
    }

    @Override
    public SeekInfo getSeekInfo(KB kb,OccInfo oi,SeekCurve seek) {
        return getSeek().getSeekInfo(kb,oi,seek);
    }

    @Override
    public IdleSeparation getSeparation(KB kb,OccInfo oi) {
        return getSeek().getSeparation(kb,oi);
    }

    @Override
    public double getSensingFOV(KB kb,OccInfo oi) {
        return getSeek().getSensingFOV(kb,oi);
    }

    @Override
    public Vector3d[] getSeekDirs(KB kb,OccInfo oi,SeekInfo seekInfo,IdleSeparation sep,int options) {
        return getSeek().getSeekDirs(kb,oi,seekInfo,sep,options);
    }

    @Override
    public boolean isDirectionAllowed(KB kb,OccAgent oa,Vector3d baseDir,Vector3d dir) {
        return getSeek().isDirectionAllowed(kb,oa,baseDir,dir);
    }

    @Override
    public double[] getCost(KB kb,OccInfo oi,Senses sense,SeekInfo seekInfo,Vector3d preferredDir,Vector3d dir) {
        return getSeek().getCost(kb,oi,sense,seekInfo,preferredDir,dir);
    }

}
