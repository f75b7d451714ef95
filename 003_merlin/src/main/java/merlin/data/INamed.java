/*
 * Contract for objects whose name string can be read and replaced.
 */
package merlin.data;

public interface INamed {
  
  public String getName();
  
  public void setName(String name);
  
}
