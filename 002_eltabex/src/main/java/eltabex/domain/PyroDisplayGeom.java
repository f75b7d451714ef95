package eltabex.domain;

import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;

/**
 * The display geometry of an obstruction, with the properties of its inner (back) faces and its
 * display options (1: drawn as an outline).
 */
public class PyroDisplayGeom extends DisplayGeom {
	/** The properties of the back faces and wireframes. */
	public final IPrimProps innerProps;
	/** The display options (bit 1: outline). */
	public final int options;

	public PyroDisplayGeom(DisplayGeom disp, IPrimProps innerProps, int options) {
		// Node and props come from disp; innerProps and options are added on top.
		super(disp.node, disp.props);
		this.innerProps = innerProps;
		this.options = options;
	}
}
