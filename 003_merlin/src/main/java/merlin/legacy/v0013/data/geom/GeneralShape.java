/*
 * Planar shape with any outline, stored as a SerPathIterator object and rebuilt from it as a path
 * when read, followed by a change event.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import melvotra.geometry.SerPathIterator;

public class GeneralShape extends AOutlinedShape<Shape> {

	static final long serialVersionUID = 1L;

	public transient Shape d_shape;

	@Override
	public Shape getShape() {
		return d_shape;
	}

	@Override
	protected void serializeGeom(ObjectOutputStream oos) throws IOException {
		// A null transform makes the iterator walk the path in its own untransformed coordinates.
		SerPathIterator ser = new SerPathIterator(d_shape.getPathIterator(null));
		oos.writeObject(ser);
	}

	@Override
	protected void deserializeGeom(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		SerPathIterator ser = (SerPathIterator) ois.readObject();
		d_shape = ser.toPath();
		changedEvt();
	}
}
