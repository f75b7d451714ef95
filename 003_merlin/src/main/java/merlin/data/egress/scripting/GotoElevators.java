package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.util.MerlinUtil;

import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Sets;

/**
 * GotoElevators is an IDestinationAction that sends an egress subject to an
 * {@link Elevator}. If no name was set, getName() builds one from the
 * elevators; getSetName() returns the name that was actually set.
 */
public class GotoElevators extends NamedMerlinObj 
  implements IBehaviorAction, IDestinationAction 
{
  static final long serialVersionUID = -7706651152609813492L;
  
  /** The elevators to go to (none = any elevator allowed) **/
  private Collection<Elevator> d_elevators;
  
  /* Property definitions */
  public static final Object PROP_ELEVATORS = "GotoElevators.ELEVATORS";
  
  /** Properties that can be set for this object **/
  public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(
    NAME,
    PROP_ELEVATORS
  );
  
  /**
   * Creates a new GotoElevators
   * 
   * @param elevators this object's elevator(s); if empty, then any elevator allowed
   */
  public GotoElevators(Set<Elevator> elevators) {
    super(null);
    
    d_elevators = elevators;
  }
  
  /**
   * Deserializes the given stream. Collections read as List or
   * IdentityHashSet objects are replaced by a LinkedIdentityHashSet.
   * 
   * @param in the input stream
   * @throws IOException
   * @throws ClassNotFoundException
   */
  @SuppressWarnings("unchecked")
  private void readObject(ObjectInputStream in) 
    throws IOException, ClassNotFoundException 
  {
    in.defaultReadObject();
    // Elevators read as a List or IdentityHashSet are copied into a LinkedIdentityHashSet, so the
    // field is a Set, as getElevators and restoreFrom need for their casts.
    if (d_elevators instanceof List || d_elevators instanceof IdentityHashSet)
      d_elevators = new LinkedIdentityHashSet(d_elevators);
  }

  @Override
  public Object getRestoreObj() {
    try {
      return clone();
    } catch (Throwable ex) { throw sneakyThrow(ex); }
  }

  @SuppressWarnings("unchecked") 
  @Override
  public void restoreFrom(Object obj) {
    if (!(obj instanceof GotoElevators)) return;
    
    GotoElevators ge = (GotoElevators)obj;
    pauseUpdates();
    // The other object's collection is used as it is, not copied, so both objects then share one
    // elevator set.
    setElevators((Set<Elevator>)ge.d_elevators);
    // The set name is copied, not getName, so a name built from the elevators does not become a
    // fixed name.
    setName(ge.getSetName());
    resumeUpdates();
  }


  @Override
  public boolean isTerminal() {
    return false;
  }
  
  /**
   * Sets the elevators associated with this object
   * 
   * @param elevators the elevators for this object (empty for any elevator)
   */
  public void setElevators(Set<Elevator> elevators) {
    d_elevators = elevators;
    changedEvt();
  }

  /**
   * Returns the elevators associated with this object.
   * 
   * @return an unmodifiable view of the elevators (empty for any elevator)
   */
  @SuppressWarnings("unchecked")
  public Set<Elevator> getElevators() {
    // The view cannot be changed through this method, but changes made through the set passed to
    // setElevators still show in it.
    return Collections.unmodifiableSet((Set<Elevator>)d_elevators);
  }

  @Override
  public String getName() {
    String name = super.getName();
    // With no set name, one is built from the elevators: one elevator gives "Goto" plus its name,
    // none gives "Goto Any Elevator", and two or more give "Goto Elevators".
    if (name == null) {
      if (d_elevators.size() == 1) 
        name = String.format(
          Intl.intl("Goto %s"), 
          d_elevators.iterator().next().getName()
        );
      else if (d_elevators.isEmpty())
        name = Intl.intl("Goto Any Elevator");
      else
        name = String.format(Intl.intl("Goto Elevators"));
    }
    return name;
  }
  
  @Override
  public String getSetName() {
    return super.getName();
  }

  @Override public Set<Object> getPropTypes(int options) {return PROP_TYPES;}

  @Override
  public Object getProperty(Object property) {
    if (property == NAME)
      return getName();
    else if (property == PROP_ELEVATORS)
      return getElevators();
    return ICompElement.NOT_SUPPORTED;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> void setProperty(Object property, T value) {
    if (property == NAME)
      setName((String)value);
    else if (property == PROP_ELEVATORS)
      setElevators((Set<Elevator>)value);
  }
  
  @Override
  public IDestination getDestination() {
    return new Destination();
  }

  /**
   * Rethrows the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T)thrown;
  }
    
  //------------------------------------------
  //  Inner classes
  //------------------------------------------

  /**
   * Destination implements IDestination for a specific set of elevators
   */
  public class Destination implements IDestination {
    /** The IEgressConnectors that lead directly to the elevator **/
    private final Set<IEgressConnector> d_connectors;
    /** The IEgressConnectors that lead to the elevators' discharge rooms **/
    private final Set<IEgressConnector> d_dischargeDoors;

    /**
     * Creates a new Destination object
     */
    public Destination()
    {
      // No elevators given means all elevators in the model
      Collection<Elevator> elevators = d_elevators.isEmpty() 
          ? ((MerlinData)getDomain()).elevators.getDeepMembers(Elevator.class)
          : d_elevators;
      Set<IEgressConnector> connectors = new LinkedIdentityHashSet();
      Set<IEgressConnector> dischargeDoors = new LinkedIdentityHashSet();
      
      // Run through each elevator and collect connectors
      for (final Elevator elevator : elevators) {
        for (final ElevatorRoom er : 
             elevator.getDeepMembers(ElevatorRoom.class)) 
        {
          // Doors of the discharge room are kept apart from the other doors, because reaching an
          // elevator only from its discharge floor is reported as its own error.
          if (er == elevator.getDischargeRoom()) {
            dischargeDoors.addAll(er.getDoors());
          } else {
            connectors.addAll(er.getDoors());
          }
        }
      }
      
      d_connectors = connectors;
      d_dischargeDoors = dischargeDoors;
    }
    
    @Override
    public boolean equals(Object obj) {
      return obj == this 
          || obj instanceof Destination 
              && ((Destination)obj).getElevators().equals(d_elevators);
    }
    
    @Override
    public int hashCode() {
      return 0xFAEE8F ^ d_elevators.hashCode();
    }

    /**
     * Returns the elevators associated with this destination
     * 
     * @return the elevators
     */
    @SuppressWarnings("unchecked")
    protected Set<Elevator> getElevators() {
      return ((Set<Elevator>)d_elevators);
    }

    @Override public IUnreachable getUnreachable(IEgressComp source) {
      // A source connected to any non-discharge door can reach the elevator, so there is no error.
      if (MerlinUtil.isConnected(source, d_connectors)) return null;
      // If the source reaches only discharge-room doors, the error says it is on the discharge
      // floor.
      if (MerlinUtil.isConnected(source, d_dischargeDoors))
        return new IUnreachable() {
          @Override
          public SimError getError(IMerlinObj source) {
            final String name = MerlinUtil.getName(source);
            return new SimError(
              SimError.Level.CRITICAL,
              String.format(Intl.intl("\"%s\" cannot use the elevator from the discharge floor."), 
              name),
              String.format(Intl.intl("Move \"%s\", change the next destination, or change the elevator discharge floor."), 
              name),
              source
            );
          }
        };
      return new IUnreachable() {
        @Override
        public SimError getError(IMerlinObj source) {
          final String name = MerlinUtil.getName(source);
          return new SimError(
            SimError.Level.CRITICAL,
            String.format(Intl.intl("\"%s\" cannot reach the next elevator."), 
            name),
            String.format(Intl.intl("Move \"%s\" or change the next destination."), 
            name),
            source
          );
        }
      };
    }
    
    @Override public Collection<? extends IEgressComp> getExitComponents() {
      // Get the elevators
      Collection<Elevator> elevators = d_elevators.isEmpty() 
          ? ((MerlinData)getDomain()).elevators
              .getDeepMembers(Elevator.class)
          : d_elevators;
      
      // Collect the discharge rooms of all elevators that aren't disabled
      List<IEgressComp> exitComps = new ArrayList<>(elevators.size());
      for (Elevator elevator : elevators) {
        Object enabled = elevator.getProperty(MerlinData.ENABLED);
        // An elevator is skipped only when ENABLED is Boolean false; a missing or non-Boolean
        // value counts as enabled.
        if (enabled instanceof Boolean && !(Boolean)enabled) continue;
        exitComps.add(elevator.getDischargeRoom());
      }
      
      return exitComps;
    }
  }
}
