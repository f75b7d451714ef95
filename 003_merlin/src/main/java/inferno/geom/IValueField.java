/*
 * Looks up a value of type T at a point on a mesh triangle.
 */
package inferno.geom;

import inferno.data2.TriPoint;

public interface IValueField<T> {
	public T getValue(TriPoint tp);
}
