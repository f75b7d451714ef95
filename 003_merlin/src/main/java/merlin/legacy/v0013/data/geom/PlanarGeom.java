/*
 * Planar record whose shape fields are transient and stored by custom hooks: default fields are
 * written first, then the subclass's shape data, and reading undoes this in the same order.
 * Converting wraps the shape in a ShapeGeom with the identity transform, or gives the empty
 * geometry when no shape is set.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.ShapeGeom;

public abstract class PlanarGeom<ShapeT extends Shape> extends
		AGeom {

	static final long serialVersionUID = 1L;
	
	public abstract ShapeT getShape();
	
	protected abstract void serializeGeom(ObjectOutputStream oos) throws IOException;
	
	protected abstract void deserializeGeom(ObjectInputStream ois) throws IOException, ClassNotFoundException;
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		serializeGeom(oos);
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		deserializeGeom(ois);
	}
	
	@Override
	protected melvotra.geometry.objs.IGeom convertGeom() {
		Shape shape = getShape();
		if (shape == null)
			return EmptyGeom.INSTANCE;
		return new ShapeGeom(getShape(), GeomConstants.IDENTITY4d);
	}
}
