/*
 * Contract for records that convert themselves into a composition element using a shared props
 * pool.
 */
package merlin.legacy.v0013.data.geom;

import merlin.data.ICompElement;

import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.HashPool;

public interface IGeom {
	ICompElement fromLegacy(HashPool<IPrimProps> propsPool);
}
