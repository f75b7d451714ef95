/*
 * Supplies a mesh location (triangle plus point) on demand, either fixed or following an agent.
 * Callers use isStatic to learn whether the result can change between calls, and getTriPoint to
 * read the current location. Agent-backed sources may hold only a knowledge base and an agent id,
 * and look the agent up on first use. The offset variant places the target a set distance from a
 * leader toward a follower. The backup variant falls back to a second source when the preferred
 * location has no triangle.
 */
package inferno.sim.steering;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathFilters;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;

public interface ITpSource
{
  public boolean isStatic();
  TriPoint getTriPoint();
  
  class AgentTpSource implements ITpSource,Serializable
  {
    private static final long serialVersionUID = 1L;
    
    /**
     * Either the agent is held directly, or the knowledge base and agent id are held until
     * getTriPoint looks the agent up; after that lookup the id and knowledge base are cleared and
     * only the agent is kept.
     */
    private OccAgent d_agent;
    private KB d_kb = null;
    private Integer d_agentId = null;

    public AgentTpSource(OccAgent agent) { d_agent = agent; }
    public AgentTpSource(KB kb, int agentId) { d_agent = null; d_kb = kb; d_agentId = agentId; }
    
    @Override public boolean isStatic() { return false; }
    
    @Override
    public TriPoint getTriPoint()
    {
      if (d_agent == null)
      {
        d_agent = (OccAgent) d_kb.getAgents().get(d_agentId);
        d_kb = null;
        d_agentId = null;
      }
      return d_agent.getLoc();
    }
    
    @Override
    public String toString() { return d_agent.toString(); }
  }
  
  /**
   * Targets a point d_distOffLeader away from the leader's location, in the direction of the
   * follower.
   */
  class OffsetTpSource extends AgentTpSource
  {
    private static final long serialVersionUID = 1L;

    private Mesh d_mesh;
    private OccAgent d_follower;
    private double d_distOffLeader;
    
    public OffsetTpSource(OccAgent leader, Mesh m, OccAgent follower, double distOffLeader)
    {
      super(leader);
      d_mesh = m;
      d_follower = follower;
      d_distOffLeader = distOffLeader;
    }
    
    @Override
    public TriPoint getTriPoint()
    {
      TriPoint ptLeader = super.getTriPoint();
      // Example: leader at (0,0), follower at (3,4), offset 2 gives the unit direction (0.6,0.8),
      // scaled to (1.2,1.6), so the candidate point is (1.2,1.6).
      Vector3d v = Util3D.vector(ptLeader.p, d_follower.getPos());
      v.normalize();
      v.scale(d_distOffLeader);
      Point3d ptOff = new Point3d(ptLeader.p);
      ptOff.add(v);
      // If the offset point stays inside the leader's triangle it is returned as is; otherwise the
      // mesh is walked from the leader along the offset vector with every exit edge rejected.
      if (ptLeader.tri.containsExact(ptOff))
        return new TriPoint(ptLeader.tri, ptOff);
      try
      {
        Mesh.EdgeCrossing ecross =
            d_mesh.getCrossedEdges(ptLeader.tri, ptLeader.p, v, PathFilters.filterEdges(EdgeFilters.rejectAllExits()), 1.0);
        // No crossing result means the leader's own location is used; a crossing gives the point
        // reached in the triangle that was entered.
        return ecross == null ? ptLeader : new TriPoint(ecross.enterLoc.tri, ecross.destPt);
      }
      catch (Mesh.CrossedEdgesException e)
      {
        // If the mesh walk fails, the follower's current location is returned instead.
        return d_follower.getLoc();
      }
    }
  }
  
  class ConstTpSource implements ITpSource,Serializable
  {
    private static final long serialVersionUID = 1L;

    private TriPoint d_tpoint;
    
    public ConstTpSource(TriPoint tpoint) { d_tpoint = tpoint; }
    
    @Override public boolean isStatic() { return true; }
    @Override public TriPoint getTriPoint() { return d_tpoint; }
    @Override public String toString() { return d_tpoint.toString(); }
  }
  
  class BackupTpSource implements ITpSource,Serializable
  {
    private static final long serialVersionUID = 1L;

    public final ITpSource desired;
    public final ITpSource backup;
    
    public BackupTpSource(ITpSource desired, ITpSource backup)
    {
      this.desired = desired;
      this.backup = backup;
    }
    
    /**
     * Static only when both sources are, since either one may supply the result.
     */
    @Override public boolean isStatic() { return desired.isStatic() && backup.isStatic(); }
    
    @Override
    public TriPoint getTriPoint()
    {
      TriPoint tp = desired.getTriPoint();
      // A location without a triangle from the preferred source makes the backup answer instead.
      if (tp.tri == null)
        return backup.getTriPoint();
      return tp;
    }
  }
}
