/*
 * Checked exception that reports an agent has no route; a shared instance is also provided.
 */
package inferno.sim.steering;

public class LostException extends Exception
{
  public static final LostException INSTANCE = new LostException();
}
