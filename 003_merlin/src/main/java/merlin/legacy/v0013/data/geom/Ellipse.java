/*
 * Ellipse whose shape field is transient and is instead written as four doubles: min X, min Y,
 * width and height. Reading rebuilds an Ellipse2D.Double from them in that same order, then raises
 * a change event.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Ellipse extends AOutlinedShape<Ellipse2D> {

	static final long serialVersionUID = 1L;
	
	public transient Ellipse2D.Double d_ellipse;

	@Override
	public Ellipse2D getShape() {
		return d_ellipse;
	}

	@Override
	protected void deserializeGeom(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		d_ellipse = new Ellipse2D.Double(ois.readDouble(), ois.readDouble(),
				ois.readDouble(), ois.readDouble());
		changedEvt();
	}

	@Override
	protected void serializeGeom(ObjectOutputStream oos) throws IOException {
		oos.writeDouble(d_ellipse.getMinX());
		oos.writeDouble(d_ellipse.getMinY());
		oos.writeDouble(d_ellipse.getWidth());
		oos.writeDouble(d_ellipse.getHeight());
	}
}
