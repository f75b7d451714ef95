/*
 * Serializable holder for one element's color, read by Mesh face sets.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Color;
import java.io.Serializable;

public class FaceProp implements Serializable {

	static final long serialVersionUID = 1L;

	public Color color;

}
