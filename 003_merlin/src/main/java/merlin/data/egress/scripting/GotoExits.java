package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.util.MerlinUtil;

import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.Sets;

/**
 * GotoExits is a terminal behavior action that sends an egress subject to a
 * set of exits (empty for any exit).
 */
public class GotoExits extends NamedMerlinObj 
  implements IBehaviorAction, IDestinationAction 
{
  /* Version ID */
  static final long serialVersionUID = 1L;
  
  /* Property definitions */

  /** The set of exits to go to (none = all exits allowed) **/
  public static final IPropertySet.Prop<Set<EgressDoor>> PROP_EXITS = 
    new IPropertySet.Prop<Set<EgressDoor>>("GotoExits.EXITS", Collections.<EgressDoor>emptySet());

  /** Currently used properties **/
  public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(
    NamedMerlinObj.NAME,
    PROP_EXITS
  );
  
  /** Property data */
  private PropertySet d_props = new PropertySet();

  /**
   * Creates a new GotoExits object that goes to any exit
   */
  public GotoExits() {this(Collections.<EgressDoor>emptySet());}

  /**
   * Creates a new GotoExits object with the specified exits (use an empty set
   * for goto any exit)
   */
  public GotoExits(Set<EgressDoor> exits) {
    super(null);
    
    set(PROP_EXITS, exits);
  }
  
  @Override
  public GotoExits clone() {
    try {
      GotoExits ge = (GotoExits)super.clone();
      
      ge.d_props = d_props.clone();
      return ge;
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  @Override
  public GotoExits getRestoreObj() {
    return clone();
  }

  @Override
  public void restoreFrom(Object obj) {
    if (!(obj instanceof GotoExits)) return;
    
    GotoExits ge = (GotoExits)obj;
    pauseUpdates();
    set(PROP_EXITS, ge.get(PROP_EXITS));
    // The set name is copied, not getName, so a name built from the exits does not become a fixed
    // name.
    setName(ge.getSetName());
    resumeUpdates();
  }


  @Override
  public boolean isTerminal() {
    return true;
  }

  /**
   * Returns true to indicate this is the goto any exit option.
   * 
   * @return true if any exit is ok
   */
  public boolean isGotoAny() {
    // An empty exit set means any exit is allowed.
    return get(PROP_EXITS).isEmpty();
  }
  
  /**
   * Returns the given property
   * 
   * @return the property
   */
  @SuppressWarnings("unchecked")
  public <T> T get(IPropertySet.Prop<T> prop) {
    return (T)d_props.get(prop);
  }
  
  /**
   * Sets the given property
   * 
   * @param prop the property
   * @param value the property value
   */
  public <T> void set(IPropertySet.Prop<T> prop, T value) {
    // An equal value is ignored, so no change event is sent.
    if (Objects.equals(get(prop), value)) return;
    
    // setIfNotDefault gets the value to store; the empty-set default of PROP_EXITS is compared
    // against it.
    d_props.setIfNotDefault(prop, value);
    changedEvt(prop);
  }

  @Override public Set<Object> getPropTypes(int options) {return PROP_TYPES;}

  @SuppressWarnings("unchecked")
  @Override
  public <T> void setProperty(Object property, T value) {
    if (property instanceof IPropertySet.Prop<?>)
      set((IPropertySet.Prop<T>)property, value);
    else if (property == NamedMerlinObj.NAME)
      setName((String)value);
  }

  @Override
  public Object getProperty(Object property) {
    if (property instanceof IPropertySet.Prop<?>)
      return get((IPropertySet.Prop<?>)property);
    else if (property == NamedMerlinObj.NAME)
      return getName();
    else
      return NOT_SUPPORTED;
  }

  @Override
  public String getName() {
    String name = super.getName();
    // With no set name, one is built from the exits: one exit gives "Exit <name>", none gives
    // "Exit <any>", and two or more give "Exit <door set>".
    if (name == null) {
      Set<EgressDoor> exits = get(PROP_EXITS);
      if (exits.size() == 1) 
        name = String.format(
          Intl.intl("Exit <%s>"), 
          exits.iterator().next().getName()
        );
      else if (exits.isEmpty())
        name = Intl.intl("Exit <any>");
      else
        name = String.format(Intl.intl("Exit <door set>"));
    }
    return name;
  }
  
  @Override
  public String getSetName() {
    return super.getName();
  }



  @Override
  public IDestination getDestination() {
    return new ExitDestination();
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
   * A destination for entering the exits.
   */
  private class ExitDestination implements IDestination {
    /** The exits to use as destinations **/
    private final Set<EgressDoor> d_exits;
    /** All exits from the data, used when no exits were given **/
    private final List<IEgressConnector> d_allExits;

    /**
     * Creates a new ExitDestination object.
     */
    private ExitDestination() {
      d_exits = get(GotoExits.PROP_EXITS);
      // All exits are looked up only when none were given; otherwise the list is left empty.
      d_allExits = d_exits.isEmpty() 
          ? ((MerlinData)getDomain()).getAllExits() 
          : Collections.<IEgressConnector>emptyList();
    }
    
    @Override
    public int hashCode() {
      // hashCode and equals use only the exit set, so two destinations with equal exit sets are
      // equal.
      return 0xF98AF3EE ^ d_exits.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      return obj == this 
          || obj instanceof ExitDestination && 
              ((ExitDestination)obj).getExits().equals(d_exits);
    }

    /**
     * Returns the destination's exits.
     * 
     * @return the exits
     */
    protected Set<EgressDoor> getExits() {
      return d_exits;
    }

    @Override public IUnreachable getUnreachable(IEgressComp source) {
      // This destination always returns null, so it never reports a source as unreachable.
      return null;
    }

    /**
     * Returns an unreachable object for the case where no exits can be
     * reached.
     * 
     * @return the error unreachable object
     */
    private IUnreachable allExitsUnreachable() {
      return new IUnreachable() {
        @Override
        public SimError getError(IMerlinObj source) {
          final String name = MerlinUtil.getName(source);
          return new SimError(
            SimError.Level.MODERATE,
            String.format(Intl.intl("\"%s\" cannot reach any exits."), name),
            String.format(Intl.intl("Move \"%s,\" move the exits, or connect their rooms."), name),
            source
          );
        }
      };
    }

    /**
     * Returns an unreachable object for the case where some but not all objects
     * are unreachable.
     * 
     * @param exits the unreachable exits
     * @return the error unreachable object
     */
    private IUnreachable someExitsUnreachable(final List<? extends IEgressConnector> exits) {
      return new IUnreachable() {
        @Override
        public SimError getError(IMerlinObj source) {
          // The array holds each unreachable exit and then the source last; for 2 exits it has 3
          // entries, with the source at index 2.
          IMerlinObj[] objs = new IMerlinObj[1 + exits.size()];
          // Each exit is cast to IMerlinObj, so an exit that is not one throws ClassCastException
          // when the error is built.
          for (int m=0; m<exits.size(); m++) objs[m] = (IMerlinObj)exits.get(m);
          objs[objs.length-1] = source;
          final String name = MerlinUtil.getName(source);
          return new SimError(
            SimError.Level.MODERATE,
            String.format(Intl.intl("\"%1$s\" cannot reach %2$d of its exits."), name, exits.size()),
            String.format(Intl.intl("Move \"%1$s,\" move the unreachable exits, or connect their rooms."), name),
            objs
          );
        }
      };
    }

    @Override
    public Collection<? extends IEgressComp> getExitComponents() {
      return Collections.EMPTY_LIST;
    }
    
  }
}
