package inferno.data2;

import java.io.Serializable;

/**
 * One stop of an elevator, with its door timing, the pickup node and whether the level can be
 * served.
 */
public class ElevatorLevel implements Serializable
{
  /** Serialization version */
  private static final long serialVersionUID = -2153617070083430794L;

  /** Unique level ID */
  public final int levelId;

  /** Node at which occupants are picked up at this level */
  public final ANode pickupNode;

  /** Time it takes to open doors */
  public final double openTime;

  /** Time it takes to close doors */
  public final double closeTime;


  /** True if this is the discharge level */
  public boolean isDischargeLevel;
  /** Sim time at which this level is first available - infinite if the level is disabled */
  public final double tFirstAvailable;

  /** Occupant nominal time it takes to pickup at this level from doors opening to doors closing */
  private final double d_pickupTime;

  /** Occupant nominal time it takes to discharge to this level from doors opening to doors closing */
  private final double d_dischargeTime;

  /** True if elevator hall call applies at this level  */
  private boolean d_hallCallActive;

  /** True if this level is enabled - disabled levels are never available */
  private final boolean d_isEnabled;


  /** Creates a new ElevatorLevel
   * @param levelId - a unique (to the elevator) id for this level
   * @param pickupNode - node at which this elevator level becomes active for occupants
   * @param openTime - time to open doors at this level
   * @param closeTime - time to close doors at this level
   * @param pickupTimeTot - occupant nominal time it takes to pickup at this level from doors opening to doors closing
   * @param dischargeTimeTot - occupant nominal time it takes to discharge to this level from doors opening to doors closing
   * @param tFirstAvailable - sim time at which this level is first available for elevator pickup/dropoff
   * @param isEnabled - is this level enabled for service - disabled levels are never available
   */
  public ElevatorLevel(int levelId, ANode pickupNode, double openTime, double closeTime, double pickupTimeTot, double dischargeTimeTot,
                       double tFirstAvailable, boolean isEnabled)
  {
    this.levelId = levelId;
    this.openTime = openTime;
    this.closeTime = closeTime;
    this.pickupNode = pickupNode;
    d_pickupTime = pickupTimeTot;
    d_dischargeTime = dischargeTimeTot;
    // A disabled level gets an infinite first-available time so that time checks never treat it as
    // reachable.
    this.tFirstAvailable = isEnabled ? tFirstAvailable : Double.POSITIVE_INFINITY;
    // Registers this level on its pickup node during construction, so pickupNode must not be null
    // and each new level replaces the node's link.
    pickupNode.setElevatorLevel(this);
    d_isEnabled = isEnabled;
    isDischargeLevel = false;
  }

  public boolean isHallCallActive()
  {
    return d_hallCallActive;
  }

  public void call()
  {
    d_hallCallActive = true;
  }

  public void clearCall()
  {
    d_hallCallActive = false;
  }

  public double getDischargeTime()
  {
    return d_dischargeTime;
  }

  /**
   * Total time to discharge here: this level's door closing, then the occupant discharge time,
   * then the given level's door opening.
   */
  public double getDischargeTimeTot(ElevatorLevel elevatorDischargeLevel)
  {
    // For example, closeTime 3, discharge time 10 and an opening time of 2 on the other level give
    // 15.
    return closeTime + d_dischargeTime + elevatorDischargeLevel.openTime;
  }

  public double getPickupTime()
  {
    return d_pickupTime;
  }

  /**
   * Mirror of getDischargeTimeTot, with the close time taken from the given level and the open
   * time from this one.
   */
  public double getPickupTimeTot(ElevatorLevel elevatorDischargeLevel)
  {
    return elevatorDischargeLevel.closeTime + d_pickupTime + openTime;
  }

  public boolean isEnabled()
  {
    return d_isEnabled;
  }

  @Override
  public String toString()
  {
    return String.format("ElevatorLevel[id=%d]", levelId);
  }

}
