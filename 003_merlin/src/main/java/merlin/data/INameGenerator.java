package merlin.data;

import java.io.Serializable;

/**
 * Serializable so the naming state is saved with the owning data.
 */
public interface INameGenerator extends Serializable{

  /** Returns the name which would be generated next*/
  public String getCurrentName();
  
  /** Generate and register a new name */
  public String nextName();
  
  /** Clear any remembered information from the name generator */
  public void reset();
  
}
