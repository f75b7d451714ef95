package merlin.data.egress.scripting;

import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.Sets;

/**
 * DetachAssistants is a behavior action that detaches assistants.
 */
public class DetachAssistants extends AMerlinObj implements IBehaviorAction {

  private static final long serialVersionUID = 1L;

  /** Properties that can be set on the model **/
  public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(
    NamedMerlinObj.NAME
  );
  /** Properties used to wait for assistance **/
  public static final List<IPropertySet.Prop<?>> ALL_PROPS =
    IPropertySet.getAllDeclaredPublicStaticProps(WaitForAssistance.class);
  
  private PropertySet d_props = new PropertySet();
  
  @Override
  public DetachAssistants clone() {
    try {
      // The clone gets its own property set, so changing one object's properties does not change
      // the other's.
      DetachAssistants clone = (DetachAssistants)super.clone();
      clone.d_props = d_props.clone();
      return clone;
    } catch (Throwable ex) { throw sneakyThrow(ex); }
  }

  
  @Override
  public DetachAssistants getRestoreObj() {
    return clone();
  }

  @Override
  public void restoreFrom(Object obj) {
    if (!(obj instanceof DetachAssistants)) return;
    
    DetachAssistants ao = (DetachAssistants)obj;
    // Updates are paused while the properties are copied and resumed afterwards.
    pauseUpdates();
    for (IPropertySet.Prop prop : ALL_PROPS) {
      // Values are copied through this object's get, which always returns null here, so whatever
      // setIfNotDefault does with null decides the result.
      d_props.setIfNotDefault(prop, ao.d_props.get(prop));
    }
    resumeUpdates();
  }


  @Override
  public boolean isTerminal() {
    return false;
  }

  @Override
  public String getName() {
    return Intl.intl("Detach assistants");
  }

  @Override
  public void setName(String name) { /* do nothing */}

  @Override public Set<Object> getPropTypes(int options) {return PROP_TYPES;}

  @Override
  public Object getProperty(Object property) {
    if (property instanceof IPropertySet.Prop<?>) 
      return get((IPropertySet.Prop<?>)property);
    else if (property == NamedMerlinObj.NAME)
      return getName();
    // Any key other than a Prop or NAME is answered with NOT_SUPPORTED.
    return ICompElement.NOT_SUPPORTED;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> void setProperty(Object property, T value) {
    if (property instanceof IPropertySet.Prop<?>)
      set((IPropertySet.Prop<T>)property, value);
    else if (property == NamedMerlinObj.NAME)
      setName((String)value);
  }
  
  /**
   * Returns null; this action keeps no property values.
   * 
   * @param prop the property
   * @return always null
   */
  public <T> T get(IPropertySet.Prop<T> prop) {
    return null;
  }
  
  /**
   * Ignores the given property value; this action keeps no property values.
   * 
   * @param prop the property to set
   * @param value the value to set
   */
  public <T> void set(IPropertySet.Prop<T> prop, T value) {
    return;
  }

  /**
   * Rethrows the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked, so any Throwable, checked or not, is thrown as it is; the declared
    // return type only lets callers write "throw sneakyThrow(ex)".
    throw (T)thrown;
  }

}
