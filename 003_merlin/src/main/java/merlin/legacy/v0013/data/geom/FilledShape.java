/*
 * Planar area whose transient Area is written and read through ShapeUtil; reading casts the result
 * back to Area and raises a change event.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import melvotra.geometry.ShapeUtil;

public class FilledShape extends PlanarGeom<Area> {

	static final long serialVersionUID = 1L;
	
	public transient Area d_area;
	
	@Override
	public Area getShape() {
		return d_area;
	}
	
	@Override
	protected void serializeGeom(ObjectOutputStream oos) throws IOException {
		ShapeUtil.writeShape(oos, d_area);
	}
	
	@Override
	protected void deserializeGeom(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		d_area = (Area) ShapeUtil.readShape(ois);
		changedEvt();
	}
}
