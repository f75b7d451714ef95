/*
 * Contract for objects that expose a single integer identifier through getId.
 */
package inferno.data2;

public interface IIdentifiable
{
  int getId();
}
