/*
 * GeneralShape subtype adding nothing; it is stored and converted as a general path.
 */
package merlin.legacy.v0013.data.geom;

public class PolyLine2d extends GeneralShape {

	private static final long serialVersionUID = 1L;

}
