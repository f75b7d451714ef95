/*
 * Gives a property a display name through a single accessor.
 */
package merlin.data.property;

public interface INamedProp<T> {
  String getDisplayName();
}
