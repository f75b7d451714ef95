/*
 * EllipticalArc subtype adding nothing; it is stored and converted like its parent.
 */
package merlin.legacy.v0013.data.geom;

public class CircularArc extends EllipticalArc {

	static final long serialVersionUID = 1L;

}
