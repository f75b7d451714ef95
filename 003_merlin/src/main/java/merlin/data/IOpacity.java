package merlin.data;

/**
 * An interface for metadata which needs a defined opacity for display
 */
public interface IOpacity {
  
  /** Returns an opacity value on [0, 1] */
  public float getValue();

}
