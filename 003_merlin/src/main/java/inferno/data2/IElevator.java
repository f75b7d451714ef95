package inferno.data2;

import inferno.sim.KB;

import java.util.Collection;
import java.util.List;

public interface IElevator
{


  /**
   * Lifecycle: init is called before setup and endInit after it.
   */
  public void init();

  void endInit();

  /** Performs an elevator update which depends upon its state */
  public void update(KB kb);

  /** The states an elevator can be in */
  enum ElevatorState { READY, MOVING_TO_FLOOR, AT_FLOOR }

  /**
   * Returns one of READY, MOVING_TO_FLOOR or AT_FLOOR.
   */
  public ElevatorState getState();

  /** Returns the name of the elevator */
  public String getName();

  /** Begins the specified state */
  void beginState(KB kb, ElevatorState state);

  void updateState(KB kb);

  /**
   * Starts a pickup trip toward the level with the given id.
   */
  void beginPickup(KB kb, int targetLevelId);


  /** Changes the pickup to the specified level at the given time */
  void changePickupTo(double time, int levelId);

  /** Returns the specified level */
  ElevatorLevel getLevel(int levelId);

  /** Returns a list of this elevator's levels */
  List<ElevatorLevel> getLevels();

  /** Returns a collection of enabled levels */
  Collection<ElevatorLevel> getInServiceLevels();

  /**
   * Counterpart of getInServiceLevels, holding the levels that are not enabled.
   */
  Collection<ElevatorLevel> getOutOfServiceLevels();

  /** Adds a new level to this elevator */
  void addLevel(ElevatorLevel level);

  /** Returns this elevators next target level */
  ElevatorLevel getTargetLevel();

  /**
   * With a double-deck system, the target level for the upper deck.
   */
  ElevatorLevel getUpperTargetLevel();

  ANode getTargetNode();

  /** Returns the pickup/discharge node for the specified level, which may be
   * the same for each level or (at least partially) unique to each level
   */
  ANode getTargetNodeFor(ElevatorLevel level);

  /**
   * With a double-deck system, the pickup/discharge node for the upper deck.
   */
  ANode getUpperTargetNode();

  /** Returns the elevator's initial depart node */
  ANode getInitNode();

  /** Returns this elevator's current level - that is, occupants can depart
   *  or enter the elevator at this level immediately
   */
  ElevatorLevel getCurrentLevel();

  /** Returns the IDs of the top priority floors */
  List<Integer> getTopPriorityFloors();

  /**
   * Takes level ids, the same ids that getLevel accepts.
   */
  void setTopPriorityFloors(List<Integer> topPriorityFloorIds);

  double getCallDistance();

  /** Boolean is true if the elevator is double lower/upper back-to-back deck system */
  boolean isDoubleDeck();

  double getOpenTime();

  double getCloseDelay();

  double getSizeFactor();

  /** Returns the max number of occupants per square meter that can fit inside this elevator */
  double getMaxDensity();

  /** Returns the nominal load of this elevator in occupants */
  int getNominalLoad();


}
