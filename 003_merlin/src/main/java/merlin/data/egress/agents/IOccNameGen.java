package merlin.data.egress.agents;

import java.io.Serializable;

/**
 * Name generator for occupants.
 */
public interface IOccNameGen extends Serializable {

  /**
   * Returns the next name in the series. For proper functionality, the
   * name returned should be unique and not affected by names removed
   * from the occupant list.
   * @param commit This flag signifies that that this is a definitive get
   * of the next name in the sequence and the label should be ticked up.
   * Note that this does <em>not</em> mean that this name is automatically
   * added to an occupant.
   * @return the name
   */
  public String nextName(boolean commit);

  /**
   * Must reset the internal count of the number of
   * {@link #nextName(boolean) get next names that have taken place}
   */
  public void reset();
}
