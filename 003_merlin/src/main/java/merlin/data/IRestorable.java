package merlin.data;

import java.io.Serializable;

/**
 * Supports undo by saving a snapshot and later copying it back into this object.
 */
public interface IRestorable extends Serializable{
  
  /**
   * Restore the state of this object from the passed saved state
   */
  public void restoreFrom(Object obj);
  
  /**
   * Create a local copy of the current state
   */
  public Object getRestoreObj();
 
}
