package inferno.data2;

import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/** Interface which can return a time estimate - usually relative to the
 *  current simulation time
 */
public interface ITimeEstimate
{

  /** Singleton */
  public static final ITimeEstimate FOREVER = new Forever();

  /** Returns a time estimate (in sim seconds) for agent  - typically
   *  relative to kb.getCurrentSimTime()
   *
   *  @param agent required if this ITimeEstiamte dynamically calls another one
   *         or queries some function to get its result
   */
  public double getTime(KB kb, OccAgent agent);

  /** Returns true if the estimated time is in no way approximated such that a
   * practical door closed time can be extracted. If false, the door closing mechanism should
   * assume a door is never physically closed.
   */
  public boolean isPhysicallyClosed();


  /** A FutureFixed estimate  - adds a completion time estimate for
   *  an arbitrary dt relative to a possible previous time estimate
   */
  static class FutureFixed implements ITimeEstimate, Serializable
  {
    /** Serial version id */
    private static final long serialVersionUID = 6154327557142381406L;

    /** The preceding time estimate - may be null to indicate no wait */
    private ITimeEstimate d_beforeFixed;

    /** The time added after the preceding estimate */
    private double d_dtPlus;

    /** Creates a new FutureFixed
     *  @param beforeFixed - the preceding time estimate
     *  @param dtPlus - the added time after the preceding estimate
     */
    public FutureFixed(ITimeEstimate beforeFixed, double dtPlus)
    {
      d_beforeFixed = beforeFixed;
      d_dtPlus = dtPlus;
    }

    @Override
    public double getTime(KB kb, OccAgent agent)
    {
      // With no preceding estimate the wait starts now.
      double dtBefore = 0;
      if (d_beforeFixed != null)
        dtBefore = Math.max(0, d_beforeFixed.getTime(kb, agent) - kb.getCurrentSimTime());
      // Returns an absolute time. For example, now 100, a preceding estimate at 104 and dtPlus 3
      // give 107.
      return kb.getCurrentSimTime() + dtBefore + d_dtPlus;
    }

    @Override
    public boolean isPhysicallyClosed()
    {
      return true;
    }
  }

  /** A time estimate defined as a specific simulation time */
  static class Specific implements ITimeEstimate, Serializable
  {
    /** Serial version id */
    private static final long serialVersionUID = 852920724311182539L;

    /** The estimated simulation time */
    private double d_t;

    /** Creates a new specific estimate
     *  @param t - the estimated absolute simulation time
     */
    public Specific(double t)
    {
      d_t = t;
    }

    @Override
    public double getTime(KB kb, OccAgent agent)
    {
      // The time is absolute and does not change with the current sim time.
      return d_t;
    }

    @Override
    public boolean isPhysicallyClosed()
    {
      return true;
    }
  }

  /** A never going to be reached  (t0,infinity)  time estimate */
  static class Forever implements ITimeEstimate, Serializable
  {
    @Override
    public double getTime(KB kb, OccAgent agent)
    {
      return Double.POSITIVE_INFINITY;
    }

    @Override
    public boolean isPhysicallyClosed()
    {
      return true;
    }
  }




  /** An offset (from current time) time to arrival estimate */
  static class Offset implements ITimeEstimate, Serializable
  {
    /** The offset time from current sim time (positive for future, negative for past) */
    public final double tOffset;

    /**
     * Not clamped, so a negative offset returns a time in the past.
     */
    public Offset(double tOffset)
    {
      this.tOffset = tOffset;
    }

    @Override
    public double getTime(KB kb, OccAgent agent)
    {
      return kb.getCurrentSimTime() + tOffset;
    }

    @Override
    public boolean isPhysicallyClosed()
    {
      return true;
    }
  }

  /** An estimate that takes the occupant count into account. This is for
   *  estimating when agent may enter an elevator, comparing the agent's
   *  (or its formation's) occupant count against the nominal load, counting
   *  the already entered occupants.
   */
  static class VariableOccSize implements ITimeEstimate, Serializable
  {
    /** Serial Version*/
    private static final long serialVersionUID = 1L;

    /** This estimate's targeted pickup node */
    private ANode d_pickupNode;

    /** Nominal elevator load in corresponding occupants */
    private int d_nominalLoad;

    /** The door queue which this estimate is for */
    private DoorQueue d_doorQueue;

    /** Creates a new estimate using the specified parameters */
    public VariableOccSize(ANode pickupNode, int nominalLoad, DoorQueue doorQueue)
    {
      d_pickupNode = pickupNode;
      d_doorQueue = doorQueue;
      d_nominalLoad = nominalLoad;
    }

    @Override
    public double getTime(KB kb, OccAgent agent)
    {
      IFormationLeaderAgent formationLeader = agent.getOcc().formationLeader;
      // 1) If this occ has already been given permission to pass this door, allow passage
      if (formationLeader != null && formationLeader.isFreePassDoor(d_doorQueue)) return 0.0;

      // 2) If not in a formation and the agent corresponds to a single occupant, allow passage
      int correspondingOccCount = agent.getCorrespondingOccCount();
      if (formationLeader == null && correspondingOccCount == 1)
        return 0.0;

      // 3) If do not anticipate exceeding nominal load, go
      // Figure out how many occ corresponding agents may be inside elevator
      int curOccCount = d_pickupNode.getCorrespondingNumOccupants() + d_pickupNode.getEnteringCount();
      // Tabulate up how many entering agents are in formation with requesting agent and add their load to total inside
      int formationOccsInside = 0;
      // Without a leader, the agent alone forms a one-member formation.
      List<OccAgent> formation = formationLeader != null
          ? formationLeader.getFormation() : Collections.singletonList(agent);
      for (OccAgent a : formation)
        if (d_pickupNode.getEnteringAgents().contains(a))
          formationOccsInside += a.getCorrespondingOccCount();

      // For example, load 10 with 8 counted, 2 of them from this formation, leaves 2 places free.
      double maxAvailableOccCount = d_nominalLoad - curOccCount;

      int formationCorrespondingOccCount = (formationLeader != null)
          ? formationLeader.getFormationCorrespondingOccCount()
          : agent.getCorrespondingOccCount();

      // A group larger than the nominal load can never fit, so it waits forever.
      if (formationCorrespondingOccCount > d_nominalLoad)
        return Double.POSITIVE_INFINITY;
      else if (formationCorrespondingOccCount - formationOccsInside > maxAvailableOccCount)
        return kb.getCurrentSimTime() + 2e6;
      else
        return 0;
    }

    @Override
    public boolean isPhysicallyClosed()
    {
      // A door held by load is never treated as physically closed.
      return false;
    }
  }

}
