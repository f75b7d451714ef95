/*
 * Planar line segment stored as four doubles (x1, y1, x2, y2) and read back in that order into a
 * Line2D.Double, followed by a change event. Unlike the other planar shapes, it converts to a 3D
 * segment lying at z = 0 rather than to a shape geometry.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.geom.Line2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.LineSeg;

public class LineSeg2d extends AOutlinedShape<Line2D> implements Serializable {

	private static final long serialVersionUID = 1L;

	public transient Line2D d_line;

	@Override
	protected melvotra.geometry.objs.IGeom convertGeom() {
		// d_line must be set here; a null line is not turned into empty geometry as PlanarGeom
		// would do.
		return new LineSeg(new Point3d(d_line.getP1().getX(), d_line.getP1()
				.getY(), 0),
				new Point3d(d_line.getP2().getX(), d_line.getP2().getY(), 0));
	}

	@Override
	public Line2D getShape() {
		return d_line;
	}
	
	@Override
	protected void serializeGeom(ObjectOutputStream oos) throws IOException {
		oos.writeDouble(d_line.getX1());
		oos.writeDouble(d_line.getY1());
		oos.writeDouble(d_line.getX2());
		oos.writeDouble(d_line.getY2());
	}
	
	@Override
	protected void deserializeGeom(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		d_line = new Line2D.Double(ois.readDouble(), ois.readDouble(), ois
				.readDouble(), ois.readDouble());
		changedEvt();
	}
}
