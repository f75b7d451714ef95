package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPath;

import java.io.Serializable;
import java.util.function.Predicate;

/** Interface of route following. */
public interface IPathPlanner
{
  /** Update possible transient route. Return true if route was updated or planning failed. */
  boolean update(KB kb, OccAgent agent, boolean immediate);
  
  /** Return current desired route. */
  IPath getPath(KB kb, OccAgent agent, boolean immediate);
  
  /** Return route status */
  IStatus getStatus(KB kb, OccAgent agent);
  
  /** Callback for crossing door */
  void doorCrossed(double simTime, OccAgent agent, DoorQueue door);
  
  /** Get filter of edges that were excluded from planning */
  Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent);
  
  /** Called when agent enters a room */
  default void setRoom(ANode room, OccAgent agent) { }
  
  /** Interface for type-specific route status information */
  interface IStatus extends Serializable { }
}
