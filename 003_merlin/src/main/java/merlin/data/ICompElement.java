package merlin.data;

import java.util.Set;

/**
 * Interface for elements in a Composite
 * Defines methods used to expose properties 
 */
public interface ICompElement extends INamed, IMerlinObj{

  /**
   * Sentinel values compared by identity, returned when members disagree on a property or do not
   * support it.
   */
  public static final Object NON_UNIFORM = new Object();
  public static final Object NOT_SUPPORTED = melvotra.util.IPropertySet.NOT_SUPPORTED;

  /**
   * Bit flags for getPropTypes; they may be combined with bitwise or.
   */
  public static final int OPT_LOCAL_ONLY = 0x1;
  public static final int OPT_INTERSECTION = 0x2;
  
  /**
   * Returns the set of supported property types
   */
  public Set<Object> getPropTypes(int options);
  
  public <T> void setProperty(Object propType, T value);
  
  public Object getProperty(Object propType);
  
}
