/*
 * Ellipse subtype adding nothing; it is stored and converted exactly like Ellipse.
 */
package merlin.legacy.v0013.data.geom;

public class Circle extends Ellipse {
	static final long serialVersionUID = 1L;
}
